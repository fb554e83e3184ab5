/*
 * Lets the user tune the audio effects held by MusicService: five equalizer bands, a preset list,
 * bass boost and virtualizer strength, and an on/off checkbox. Each change is saved to the "data"
 * preferences, and the screen is filled from them in onCreate and again on connection. onStart
 * starts the service if needed and binds to it. onServiceConnected then takes the service's
 * Equalizer, BassBoost and Virtualizer, fills the preset spinner and calls setupEq, which sizes
 * and fills the band sliders. The bound flag gates the checkbox, bass and virtualizer listeners
 * because the effect fields are null until the first connection, while the band listeners are only
 * attached by setupEq once connected.
 */
package com.dn.forefront2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class EqualizerSettings extends AppCompatActivity {

    /**
     * Keys kept here are equalizer_enabled, bass, virtualizer, equalizer (the preset index, -1 for
     * Custom) and eq1 to eq5 (band levels in millibels). One editor is reused and committed after
     * each change.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    CheckBox enableEqualizer;

    SeekBar eq1, eq2, eq3, eq4, eq5, bassBoostSlider, virtualizerSlider;
    Spinner presetChooser;

    /**
     * End labels for each band slider, showing the Equalizer's lowest and highest level in dB.
     */
    TextView eq1Low, eq2Low, eq3Low, eq4Low, eq5Low, eq1High, eq2High, eq3High, eq4High, eq5High;

    /**
     * These point to the service's own effect objects, so setting them here changes what the
     * service plays; they stay null until onServiceConnected.
     */
    Equalizer eq;
    BassBoost bassBoost;
    Virtualizer virtualizer;
    MusicService service;

    /**
     * True from onServiceConnected until onStop.
     */
    boolean bound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer_settings);

        sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = sp.edit();

        setTitle("Equalizer");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        eq1Low = (TextView) findViewById(R.id.eq1_low);
        eq2Low = (TextView) findViewById(R.id.eq2_low);
        eq3Low = (TextView) findViewById(R.id.eq3_low);
        eq4Low = (TextView) findViewById(R.id.eq4_low);
        eq5Low = (TextView) findViewById(R.id.eq5_low);

        eq1High = (TextView) findViewById(R.id.eq1_high);
        eq2High = (TextView) findViewById(R.id.eq2_high);
        eq3High = (TextView) findViewById(R.id.eq3_high);
        eq4High = (TextView) findViewById(R.id.eq4_high);
        eq5High = (TextView) findViewById(R.id.eq5_high);

        eq1 = (SeekBar) findViewById(R.id.eq1);
        eq2 = (SeekBar) findViewById(R.id.eq2);
        eq3 = (SeekBar) findViewById(R.id.eq3);
        eq4 = (SeekBar) findViewById(R.id.eq4);
        eq5 = (SeekBar) findViewById(R.id.eq5);

        presetChooser = (Spinner) findViewById(R.id.preset_chooser);

        bassBoostSlider = (SeekBar) findViewById(R.id.bass_boost);
        virtualizerSlider = (SeekBar) findViewById(R.id.virtualizer);

        // These values are shown before the service connects; setupEq sets them again after the
        // maximum becomes 1000.
        bassBoostSlider.setProgress(sp.getInt("bass", 0));
        virtualizerSlider.setProgress(sp.getInt("virtualizer", 0));

        enableEqualizer = (CheckBox) findViewById(R.id.enable_equalizer);

        // Defaults to off when nothing has been saved, so on first use every effect slider starts
        // disabled.
        boolean useEqualizer = sp.getBoolean("equalizer_enabled", false);

        if(useEqualizer) {
            enableEqualizer.setChecked(true);
        } else {
            enableEqualizer.setChecked(false);

            eq1.setEnabled(false);
            eq2.setEnabled(false);
            eq3.setEnabled(false);
            eq4.setEnabled(false);
            eq5.setEnabled(false);
            bassBoostSlider.setEnabled(false);
            virtualizerSlider.setEnabled(false);
        }

        enableEqualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                eq1.setEnabled(isChecked);
                eq2.setEnabled(isChecked);
                eq3.setEnabled(isChecked);
                eq4.setEnabled(isChecked);
                eq5.setEnabled(isChecked);
                bassBoostSlider.setEnabled(isChecked);
                virtualizerSlider.setEnabled(isChecked);

                // eq, bassBoost and virtualizer are assigned only when the service connects, which
                // then gives them the box's state.
                if (bound) {
                    eq.setEnabled(isChecked);
                    bassBoost.setEnabled(isChecked);
                    virtualizer.setEnabled(isChecked);
                }

                // commit writes the flag before returning, so the next onCreate reads back this
                // state.
                editor.putBoolean("equalizer_enabled", isChecked);
                editor.commit();
            }
        });

        bassBoostSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user-initiated changes are applied and saved. This keeps the setProgress
                // calls in onCreate and setupEq from writing back stored values. One before the
                // service connects is dropped, and setupEq then shows the stored value.
                if (b && bound) {
                    // The slider range is 0 to 1000, which matches the BassBoost strength scale,
                    // and the cast to short keeps the value intact.
                    bassBoost.setStrength((short) i);
                    editor.putInt("bass", i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        virtualizerSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This follows the same rule as the bass slider: only user moves made while bound
                // reach the virtualizer and the preferences.
                if (b && bound) {
                    virtualizer.setStrength((short) i);
                    editor.putInt("virtualizer", i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    public void onStart() {

        super.onStart();

        Intent musicServiceIntent = new Intent(this, MusicService.class);

        // Starting the service as well as binding to it keeps it alive after onStop unbinds; a
        // service that is only bound is destroyed when its last client unbinds.
        if(!Tool.isServiceRunning(EqualizerSettings.this, MusicService.class))
            startService(musicServiceIntent);

        bindService(musicServiceIntent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding pairs with the bind in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(conn);
        // Once this is cleared, the checkbox, bass and virtualizer listeners stop touching the
        // effects until the next connection sets it again.
        bound = false;
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            service = ((MusicService.MusicBinder) binder).getService();
            bound = true;

            eq = service.eq;
            bassBoost = service.bassBoost;
            virtualizer = service.virtualizer;
            // The effects take the checkbox state now, because toggles made while unbound only
            // changed the sliders and preferences.
            eq.setEnabled(enableEqualizer.isChecked());
            bassBoost.setEnabled(enableEqualizer.isChecked());
            virtualizer.setEnabled(enableEqualizer.isChecked());

            // The bass and virtualizer sliders map one-to-one onto the 0 to 1000 strength scale.
            bassBoostSlider.setMax(1000);
            virtualizerSlider.setMax(1000);

            // The stored preset index, with -1 meaning Custom; when nothing is saved it is 0,
            // which is the first preset.
            int equalizer = sp.getInt("equalizer", 0);

            setupEq(equalizer);

            int presetCount = eq.getNumberOfPresets();

            // Preset names are listed in index order and Custom is added last, so spinner position
            // equals preset index. With 5 presets, positions 0 to 4 are presets and position 5 is
            // Custom.
            String[] entries = new String[presetCount + 1];

            for(int i = 0; i < presetCount; i++) {
                entries[i] = eq.getPresetName((short) i);
            }

            entries[presetCount] = "Custom";

            ArrayAdapter<String> presetChooserAdapter = new ArrayAdapter<String>(EqualizerSettings.this, android.R.layout.simple_spinner_item, entries);
            presetChooserAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            presetChooser.setAdapter(presetChooserAdapter);

            // A stored -1 selects the Custom entry at the end.
            if(equalizer != -1)
                presetChooser.setSelection(equalizer);
            else
                presetChooser.setSelection(eq.getNumberOfPresets());

            presetChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                    // Choosing Custom saves -1 and leaves the bands as they are. Choosing a preset
                    // saves its index and applies it through setupEq.
                    if (position == eq.getNumberOfPresets()) {
                        position = -1;
                    }

                    editor.putInt("equalizer", position);
                    editor.commit();

                    if (position != -1) {
                        setupEq(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };

    /**
     * Applies preset equalizer, or restores the saved custom levels when it is -1, then matches
     * the five band sliders to the Equalizer, mapping bands 0 to 4 onto eq1 to eq5. It needs eq
     * assigned, so it runs only from the service connection and the spinner. Each slider shows an
     * offset from the lowest level: with a range of -1500 to 1500 millibels the maximum is 3000,
     * progress 1800 stands for 300 millibels, and the labels read -15 dB and 15 dB.
     */
    public void setupEq(int equalizer) {
        if (equalizer != -1) {
            eq.usePreset((short) equalizer);
        }

        int min = eq.getBandLevelRange()[0];
        int max = eq.getBandLevelRange()[1];
        int difference = max - min;

        eq1.setMax(difference);
        eq2.setMax(difference);
        eq3.setMax(difference);
        eq4.setMax(difference);
        eq5.setMax(difference);

        // Each band listener reacts only to user moves. It switches the spinner to Custom, sets
        // its band to the range minimum plus progress, and saves -1 along with the new level. Each
        // call to setupEq replaces the listeners.
        eq1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    // If the selection changes, the spinner listener receives the Custom position,
                    // saves -1 and skips setupEq, so the band set next is not overwritten by a
                    // preset.
                    presetChooser.setSelection(eq.getNumberOfPresets());
                    eq.setBandLevel((short) 0, (short) (eq.getBandLevelRange()[0] + i));
                    editor.putInt("equalizer", -1);
                    editor.putInt("eq1", eq.getBandLevelRange()[0] + i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // This is the same as the eq1 listener, but for band 1 and key eq2.
        eq2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    presetChooser.setSelection(eq.getNumberOfPresets());
                    eq.setBandLevel((short) 1, (short) (eq.getBandLevelRange()[0] + i));
                    editor.putInt("equalizer", -1);
                    editor.putInt("eq2", eq.getBandLevelRange()[0] + i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        eq3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    presetChooser.setSelection(eq.getNumberOfPresets());
                    eq.setBandLevel((short) 2, (short) (eq.getBandLevelRange()[0] + i));
                    editor.putInt("equalizer", -1);
                    editor.putInt("eq3", eq.getBandLevelRange()[0] + i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        eq4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    presetChooser.setSelection(eq.getNumberOfPresets());
                    eq.setBandLevel((short) 3, (short) (eq.getBandLevelRange()[0] + i));
                    editor.putInt("equalizer", -1);
                    editor.putInt("eq4", eq.getBandLevelRange()[0] + i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        eq5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    presetChooser.setSelection(eq.getNumberOfPresets());
                    eq.setBandLevel((short) 4, (short) (eq.getBandLevelRange()[0] + i));
                    editor.putInt("equalizer", -1);
                    editor.putInt("eq5", eq.getBandLevelRange()[0] + i);
                    editor.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // A preset was just applied, so the sliders read the levels back from the effect.
        if (equalizer != -1) {
            eq1.setProgress(eq.getBandLevel((short) 0) - eq.getBandLevelRange()[0]);
            eq2.setProgress(eq.getBandLevel((short) 1) - eq.getBandLevelRange()[0]);
            eq3.setProgress(eq.getBandLevel((short) 2) - eq.getBandLevelRange()[0]);
            eq4.setProgress(eq.getBandLevel((short) 3) - eq.getBandLevelRange()[0]);
            eq5.setProgress(eq.getBandLevel((short) 4) - eq.getBandLevelRange()[0]);
        } else {
            // For Custom, the saved levels go into the effect first and then into the sliders; a
            // band that was never saved falls back to 0 millibels.
            eq.setBandLevel((short) 0, (short) sp.getInt("eq1", 0));
            eq.setBandLevel((short) 1, (short) sp.getInt("eq2", 0));
            eq.setBandLevel((short) 2, (short) sp.getInt("eq3", 0));
            eq.setBandLevel((short) 3, (short) sp.getInt("eq4", 0));
            eq.setBandLevel((short) 4, (short) sp.getInt("eq5", 0));
            eq1.setProgress(sp.getInt("eq1", 0) - eq.getBandLevelRange()[0]);
            eq2.setProgress(sp.getInt("eq2", 0) - eq.getBandLevelRange()[0]);
            eq3.setProgress(sp.getInt("eq3", 0) - eq.getBandLevelRange()[0]);
            eq4.setProgress(sp.getInt("eq4", 0) - eq.getBandLevelRange()[0]);
            eq5.setProgress(sp.getInt("eq5", 0) - eq.getBandLevelRange()[0]);
        }

        // This runs after the maximum became 1000, and the listeners ignore it because it is not a
        // user move, so nothing is written back.
        bassBoostSlider.setProgress(sp.getInt("bass", 0));
        virtualizerSlider.setProgress(sp.getInt("virtualizer", 0));

        // Integer division drops the fraction, so -1450 millibels shows as -14 dB.
        eq1Low.setText(Integer.toString(min / 100) + " dB");
        eq2Low.setText(Integer.toString(min / 100) +  " dB");
        eq3Low.setText(Integer.toString(min / 100) +  " dB");
        eq4Low.setText(Integer.toString(min / 100) +  " dB");
        eq5Low.setText(Integer.toString(min / 100) +  " dB");

        eq1High.setText(Integer.toString(max / 100) + " dB");
        eq2High.setText(Integer.toString(max / 100) +  " dB");
        eq3High.setText(Integer.toString(max / 100) +  " dB");
        eq4High.setText(Integer.toString(max / 100) +  " dB");
        eq5High.setText(Integer.toString(max / 100) +  " dB");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is the up arrow enabled in onCreate, and choosing it closes this screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
