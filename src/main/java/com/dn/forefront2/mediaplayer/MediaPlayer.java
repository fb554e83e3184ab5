/*
 * Plays an audio file through an AudioTrack fed by native decoding code, with equalizer,
 * bass-boost and virtualizer effects configured from shared preferences. The caller sets a context
 * and a path, then prepare opens the file natively, creates and starts the track, and builds a
 * worker thread. start launches that thread, which calls decode in a loop with the current pitch,
 * speed and karaoke values. writeAudioData takes a block of 16-bit samples, appends it to a PCM
 * file and writes it to the track. The volatile started and playing flags are shared by the
 * caller, the audio-focus listener and the worker, and they drive pausing, stopping and
 * completion.
 */
package com.dn.forefront2.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import com.dn.forefront2.MainActivity;
import com.dn.forefront2.R;
import com.dn.forefront2.SongPlayer;
import com.dn.forefront2.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaPlayer
{
    static
    {
        System.loadLibrary("music");
    }

    /**
     * started means the worker has been launched and not stopped, and playing means it should keep
     * decoding. Both false tells the worker to exit, while started true with playing false holds
     * it paused.
     */
    public volatile boolean started = false;
    public volatile boolean playing = false;
    public volatile boolean prepared = false;
    private Context context;
    private String path;
    private FileOutputStream fos;
    private boolean threadClosedSuccessfully = false;
    private int numSamples = 0;
    private int pitch = 0;
    private float speed = 1.0f;
    private int duration = 0;
    private boolean karaokeMode = false;
    private Thread tr = null;
    private int currentSeconds = 0;
    private AudioTrack at = null;
    /**
     * The constructor attaches the effects to this session, and prepare asks the AudioTrack to use
     * it; prepare then overwrites it with the session the track actually got.
     */
    private int audioSessionId  = 1237;
    private MediaPlayer.OnCompletionListener completionListener = null;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    public Equalizer eq;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    private boolean decodeOnly = false;

    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // A loss, transient or permanent, pauses and full gain resumes; a duck leaves playback
            // running.
            if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                SongPlayer songPlayer = SongPlayer.getInstance();
                if(songPlayer != null) songPlayer.playButton.setImageResource(R.drawable.play);
                MainActivity main = MainActivity.getInstance();
                if(main != null) MainActivity.playIcon.setImageResource(R.drawable.play_main);
                MediaPlayer.this.pause();
            }
            else if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                SongPlayer songPlayer = SongPlayer.getInstance();
                if(songPlayer != null) songPlayer.playButton.setImageResource(R.drawable.pause);
                MainActivity main = MainActivity.getInstance();
                if(main != null) MainActivity.playIcon.setImageResource(R.drawable.pause_main);
                MediaPlayer.this.start();
            }
        }
    };

    private Runnable mediaPlayerThread = new Runnable()
    {
        @Override
        public void run()
        {
            // Each decode call receives the fields' current values, so setPitch, setSpeed and
            // setKaraokeMode take effect from the next call.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.e("MediaPlayer","thread started");
            while(true)
            {
                // A false return ends playback: the completion listener is called on this worker
                // thread, then both flags are cleared and the thread exits.
                if(decode(pitch,speed,karaokeMode) == false)
                {
                    Tool.log("Song complete");
                    playing = false;
                    threadClosedSuccessfully = true;
                    if(started == true && playing == true)
                    {
                        started = false;
                        playing = false;
                    }
                    if(completionListener != null)
                    {
                        completionListener.onCompletion(MediaPlayer.this);
                    }
                    started = false;
                    playing = false;
                    Log.e("MediaPlayer","Thread ended");
                    break;
                }
                else
                {
                    while (true)
                    {
                        // Busy-wait while paused
                        while (started == true && playing == false)
                        {

                        }
                        // Leaving through an interrupt or a stop returns without calling the
                        // completion listener, so only a decode that returns false reports
                        // completion.
                        if (tr.isInterrupted())
                        {
                            Tool.log("Thread is interrupted");
                            started = false;
                            playing = false;
                            return;
                        }
                        else if (started == false && playing == false)
                        {
                            Tool.log("Song is stopped");
                            return;
                        }
                        else break;
                    }
                }
            }
        }
    };

    public MediaPlayer()
    {
        // Requires a MainActivity instance to exist; every setting is read from its private "data"
        // preferences.
        sp = MainActivity.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
        editor = sp.edit();
        this.playing = false;
        // All three effects attach to the session held at this point, which is the initial value,
        // and one equalizer_enabled preference enables or disables all three.
        eq = new Equalizer(0,audioSessionId);
        boolean useEqualizer = sp.getBoolean("equalizer_enabled",false);
        eq.setEnabled(useEqualizer);
        bassBoost = new BassBoost(0,audioSessionId);
        bassBoost.setEnabled(useEqualizer);
        virtualizer = new Virtualizer(0,audioSessionId);
        virtualizer.setEnabled(useEqualizer);
        int selectedPreset = sp.getInt("equalizer",0);
        // A value of -1 means custom settings, so the five band levels eq1 to eq5 and the bass and
        // virtualizer strengths are applied. Any other value, default 0, selects that preset index
        // and leaves the bass and virtualizer strengths unchanged.
        if(selectedPreset != -1) eq.usePreset((short)selectedPreset);
        else
        {
            eq.setBandLevel((short)0,(short)sp.getInt("eq1",0));
            eq.setBandLevel((short)1,(short)sp.getInt("eq2",0));
            eq.setBandLevel((short)2,(short)sp.getInt("eq3",0));
            eq.setBandLevel((short)3,(short)sp.getInt("eq4",0));
            eq.setBandLevel((short)4,(short)sp.getInt("eq5",0));
            bassBoost.setStrength((short)sp.getInt("bass",0));
            virtualizer.setStrength((short)sp.getInt("virtualizer",0));
        }
    }

    public void setContext(Context ctx)
    {
        this.context = ctx;
        // Pitch and speed are reloaded from preferences here, replacing any earlier setPitch or
        // setSpeed values.
        this.pitch = sp.getInt("pitch",0);
        this.speed = sp.getFloat("speed",1.0f);
        try
        {
            // The output file is overwritten for each new context, the old one closed; if opening
            // fails, fos stays null and writes are silently skipped.
            if(fos != null) fos.close();
            fos = new FileOutputStream(new File(context.getFilesDir(), "instrument.pcm"));
        }
        catch (Exception ee){}
    }

    /**
     * Valid only after prepare has created the track; before that at is null.
     */
    public int getAudioSessionId()
    {
        return at.getAudioSessionId();
    }

    public void setAudioSessionId(int audioSessionId)
    {
        this.audioSessionId = audioSessionId;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        this.completionListener = listener;
    }

    public void setDataSource(String path) throws IOException
    {
        this.path = path;
    }

    public void prepare() throws IOException
    {
        this.prepared = true;
        // Takes the text after the last dot; a path with no dot gives lastIndexOf -1, so the whole
        // path is compared. Only an mp3 extension reads the rate from the file's first track, and
        // anything else is opened at 44100 Hz.
        String extension = path.substring(path.lastIndexOf(".") + 1,path.length());
        int sampleRate = 44100;
        if(extension.toLowerCase().equals("mp3"))
        {
            MediaExtractor mex = new MediaExtractor();
            // A file the extractor cannot open makes prepare throw.
            mex.setDataSource(path);
            sampleRate = mex.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mex.release();
        }
        // The buffer is the platform minimum for stereo 16-bit output at this rate, and the track
        // starts playing at once so samples written later sound immediately.
        int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        at = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,size,AudioTrack.MODE_STREAM,audioSessionId);
        at.play();
        audioSessionId = at.getAudioSessionId();
        Log.e("MediaPlayer","Audio session ID: " + audioSessionId);
        numSamples = open(path,sampleRate);
        Tool.log("Num samples: " + numSamples);
        duration = nativeGetDuration();
        Tool.log("Duration: " + duration);
        // The thread is only created here and launched by start, so prepare must run before start.
        tr = new Thread(mediaPlayerThread);
        tr.setPriority(Thread.MAX_PRIORITY);
        android.os.Process.setThreadPriority((int) tr.getId(),android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    public void start()
    {
        AudioManager mgr = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mgr.requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        System.gc();
        // The karaoke setting is reloaded on every start, replacing any setKaraokeMode value.
        karaokeMode = sp.getBoolean("karaoke",false);
        this.playing = true;
        // Only the first start after prepare launches the thread; later calls just set playing,
        // which releases the paused worker. A Thread can be started once, and the empty catch
        // absorbs the IllegalThreadStateException a second launch would raise.
        if(started == false)
        {
            try
            {
                tr.start();
            }
            catch (Exception e)
            {

            }
        }
        this.started = true;
    }

    public void pause()
    {
        this.playing = false;
    }

    public void stop()
    {
        // Clearing both flags makes the worker return after its current decode; each later step
        // has its own try, so one failure still lets the rest run.
        this.started = false;
        this.playing = false;
        try
        {
            ((AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        }
        catch (Exception e){}
        try
        {
            tr.interrupt();
        }
        catch (Exception e){}
        try
        {
            at.stop();
        }
        catch (Exception e){}
    }

    public void seekTo(int seekValue)
    {
        seek(seekValue);
    }

    public int getDuration()
    {
        // Returns the sample count reported by open, not a time; getDurationMillis returns the
        // value from nativeGetDuration.
        return numSamples;
    }

    public int getDurationMillis()
    {
        return duration;
    }

    public int getPitch()
    {
        return pitch;
    }

    public void setPitch(int pitch)
    {
        this.pitch = pitch;
    }

    public float getSpeed()
    {
        return speed;
    }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public void release()
    {
        try
        {
            // Track, native state, audio focus and output file are released in that order, and
            // each failure is ignored so later steps still run.
            at.release();
        }
        catch(Exception e){}
        try
        {
            nativeRelease();
        }
        catch (Exception e){}
        try
        {
            ((AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            fos.close();
        }
        catch (Exception e){}
    }

    public boolean isPlaying()
    {
        return this.playing;
    }

    public int getCurrentPosition()
    {
        return getCurrentSample();
    }

    public int getCurrentPositionMillis()
    {
        return (int)getCurrentMillis();
    }

    public void reset()
    {
    }

    public native boolean decode(int note, float speed, boolean karaoke);
    public native int open(String path, int sampleRate);
    public native void seek(int pos);
    public native int nativeGetDuration();
    public native int getCurrentSample();
    public native float getDurationPerSample();
    public native float getCurrentMillis();
    public native void nativeRelease();


    public boolean isKaraokeMode()
    {
        return karaokeMode;
    }

    public void setKaraokeMode(boolean karaokeMode)
    {
        this.karaokeMode = karaokeMode;
    }

    /**
     * Expects an even-length array of interleaved stereo pairs and replaces both samples of each
     * pair with the second minus the first, cancelling sound common to both channels. For 1000 and
     * 300, both become -700. The short cast wraps results beyond the 16-bit range.
     */
    private short[] removeVocal(short[] data)
    {
        for(int i = 0 ; i < data.length ; i+=2)
        {
            short track1 = data[i];
            short track2 = data[i+1];
            short track = (short)((short)-track1 + track2);
            data[i] = track;
            data[i+1] = track;
        }
        return data;
    }

    private byte[] shortArrayToByteArray(short[] shortData)
    {
        // Little-endian, low byte first: 0x1234 becomes 0x34 then 0x12, and -2 becomes 0xFE then
        // 0xFF.
        byte[] byteData = new byte[shortData.length * 2];
        for(int i = 0, j = 0 ; i < shortData.length ; i ++,j += 2)
        {
            byteData[j] = (byte)(shortData[i] & 0xff);
            byteData[j+1] = (byte)((shortData[i] >> 8) & (0xff));
        }
        return byteData;
    }

    public void writeAudioData(short[] data)
    {
        if(karaokeMode == true)
        {
        }
        // Each block is appended to instrument.pcm as little-endian bytes, and a failed write is
        // ignored. The block reaches the AudioTrack only while decode-only is off.
        byte[] byteData = shortArrayToByteArray(data);
        try
        {
            fos.write(byteData,0,byteData.length);
        }
        catch(Exception ee){}
        if(decodeOnly == false)
            at.write(data,0,data.length);
    }

    public boolean isDecodeOnly() {
        return decodeOnly;
    }

    public void setDecodeOnly(boolean decodeOnly) {
        this.decodeOnly = decodeOnly;
        // Turning decode-only on stops and releases the track; turning it off again does not
        // recreate it.
        if(decodeOnly == true)
        {
            at.stop();
            at.release();
        }
    }

    public boolean isPrepared()
    {
        return this.prepared;
    }

    public interface OnCompletionListener
    {
        void onCompletion(MediaPlayer mp);
    }
}
