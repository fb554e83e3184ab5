/*
 * Robolectric tests of the equalizer screen and the effects that MusicService keeps. Each test
 * opens the screen through the main screen and the player's menu, or builds it directly, then
 * checks the enable box, the preset chooser and the band sliders against the data preferences and
 * the service's equalizer, bass boost and virtualizer. The last test stores settings first and
 * checks that a newly started service applies them. launchMain, listen, next, idle and service
 * come from PhoneTestBase.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class EqualizerSettingsTest extends PhoneTestBase {

    /**
     * Main screen, tap a song, Listen, then the player's menu item Equalizer.
     */
    EqualizerSettings open() {
        SongPlayer player = listen(launchMain(), 0);
        shadowOf(player).clickMenuItem(R.id.equalizer);
        return next(player, EqualizerSettings.class);
    }

    static SharedPreferences data(EqualizerSettings settings) {
        // The data file in private mode (0), the same file the last test fills before it starts
        // the service.
        return settings.getSharedPreferences("data", 0);
    }

    @Test
    public void theEnableBoxStoresItAndEnablesTheSliders() {
        EqualizerSettings settings = open();
        // With fresh preferences the box starts unchecked and the band sliders disabled.
        assertFalse(settings.enableEqualizer.isChecked());
        assertFalse(settings.eq1.isEnabled());
        settings.enableEqualizer.performClick();
        assertTrue(data(settings).getBoolean("equalizer_enabled", false));
        for (SeekBar slider : new SeekBar[]{settings.eq1, settings.eq2, settings.eq3, settings.eq4, settings.eq5,
                settings.bassBoostSlider, settings.virtualizerSlider})
            assertTrue(slider.isEnabled());
        // The click must reach the bound service's effects, not only the stored flag.
        assertTrue(service.eq.getEnabled());
        assertTrue(service.bassBoost.getEnabled());
        assertTrue(service.virtualizer.getEnabled());
        // The player plays in the session that the service made its effects on.
        assertEquals(service.audioSessionId, service.mp.getAudioSessionId());
    }

    @Test
    public void pickingAPresetAndMovingABandStoreThem() {
        EqualizerSettings settings = open();
        settings.enableEqualizer.performClick();
        // idle runs pending main-thread work before the preset list is read.
        idle();
        assertEquals(6, settings.presetChooser.getCount());
        assertEquals("Jazz", settings.presetChooser.getItemAtPosition(2));
        settings.presetChooser.setSelection(2);
        idle();
        assertEquals(2, data(settings).getInt("equalizer", 0));
        assertEquals(2, service.eq.getCurrentPreset());

        assertEquals("-15 dB", settings.eq3Low.getText().toString());
        // The expected numbers fit a progress measured from the band's lowest level: progress 2100
        // plus the -1500 millibels of the -15 dB label gives the stored 600.
        shadowOf(settings.eq3).getOnSeekBarChangeListener().onProgressChanged(settings.eq3, 2100, true);
        assertEquals("Custom", settings.presetChooser.getSelectedItem());
        // Moving a band switches the chooser to Custom, which is stored as -1 under equalizer.
        assertEquals(-1, data(settings).getInt("equalizer", 0));
        // The default 99 makes a missing key fail rather than pass.
        assertEquals(600, data(settings).getInt("eq3", 99));
        // Band index 2 is the third slider, eq3, since bands count from 0.
        assertEquals(600, service.eq.getBandLevel((short) 2));
    }

    /**
     * The box and the bass slider take a touch before the service connects, which then gets the
     * box's state; the screen unbinds when it stops.
     */
    @Test
    public void touchesBeforeTheServiceConnectsAndTheUnbindAtStop() {
        // Only created, not started, so no service is bound yet when the box and the slider are
        // touched.
        ActivityController<EqualizerSettings> controller = Robolectric.buildActivity(EqualizerSettings.class).create();
        EqualizerSettings settings = controller.get();
        settings.enableEqualizer.performClick();
        shadowOf(settings.bassBoostSlider).getOnSeekBarChangeListener().onProgressChanged(settings.bassBoostSlider, 50, true);
        controller.start().resume();
        idle();
        assertTrue(service.eq.getEnabled());
        // One binding after start, which the stop below must remove.
        assertEquals(1, shadowOf(settings.getApplication()).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(settings.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void theServiceAppliesTheStoredSettingsWhenItStarts() {
        // commit writes synchronously, so the service created next sees these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putBoolean("equalizer_enabled", true).putInt("equalizer", -1)
                .putInt("eq1", 100).putInt("eq2", 200).putInt("eq3", 300).putInt("eq4", 400).putInt("eq5", 500)
                .putInt("bass", 600).putInt("virtualizer", 700).commit();
        MusicService started = Robolectric.setupService(MusicService.class);
        assertTrue(started.eq.getEnabled());
        // Band b expects 100 * (b + 1): band 0 gives 100 from eq1 and band 4 gives 500 from eq5.
        for (short band = 0; band < 5; band++)
            assertEquals(100 * (band + 1), started.eq.getBandLevel(band));
        assertTrue(started.bassBoost.getEnabled());
        // Bass boost and virtualizer strengths come back as stored, 600 and 700.
        assertEquals(600, started.bassBoost.getRoundedStrength());
        assertTrue(started.virtualizer.getEnabled());
        assertEquals(700, started.virtualizer.getRoundedStrength());
    }
}
