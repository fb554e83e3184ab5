/*
 * Records a singer over a video and mixes the voice with a backing track into an MP3. The video
 * plays muted. onCreate asks for a pitch offset and whether to remove vocals, then processSong
 * extracts the video's audio with a bundled ffmpeg binary and runs it through the native
 * open/decode pair; instrument.pcm is opened for writing before that and read back afterward. When
 * that work ends, init starts one thread that feeds instrument.pcm to the AudioTrack and another
 * that writes microphone PCM to recording.pcm, and save later turns both into a single cover file.
 * The canceled, finished and playing flags link the UI thread, the background task and the two
 * worker threads.
 */
package com.dn.forefront2;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingWithVideo extends AppCompatActivity {

    /**
     * Shows the chosen video; its own sound is muted once prepared, so only the picture plays.
     */
    VideoView videoView;
    /**
     * Passed in the launching Intent; its path feeds both the VideoView and ffmpeg, and its
     * display name becomes the cover title.
     */
    Video video;
    TextView lyricsView;
    String lyrics;
    /**
     * Stores the "pitch" and "speed" values init resets and the "name" read when naming the saved
     * cover.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    static {
        // Loads the native library that supplies open and decode below; without it the first call
        // to either fails.
        System.loadLibrary("music");
    }

    /**
     * Prepares the native decoder for the file at path and the given output rate; its return value
     * is used as the progress bar's maximum.
     */
    public native int open(String path, int sampleRate);
    /**
     * Advances the native decode by one step, applying the pitch offset and vocal removal, and
     * returns a progress position, or -1 once there is nothing left.
     */
    public native int decode(int currentPitch, boolean removeVocals);

    /**
     * Plays instrument.pcm as 16-bit stereo at the song's own sample rate; created on the
     * background task and released on save, back or destroy.
     */
    AudioTrack audioTrack;
    /**
     * Opened only after instrumentOutput is flushed and closed, so reads see every byte that was
     * written.
     */
    FileInputStream instrumentInput;
    FileOutputStream instrumentOutput;
    /**
     * Volatile because both worker threads started in init poll it while the UI thread sets it in
     * save, onBackPressed and onDestroy.
     */
    volatile boolean finished = false;
    AudioRecord recorder;
    /**
     * Set by the dialog's Yes or No button just before processSong and passed on each decode call.
     */
    boolean removeVocal = true;
    /**
     * Changed only by the dialog's up and down buttons, so it is fixed by the time decoding
     * starts; 0 means no shift.
     */
    int currentPitch = 0;
    /**
     * Set from the UI thread by the Cancel button and read by the background task between ffmpeg
     * output lines and decode steps.
     */
    AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Gates both worker threads: each spins until it becomes true, which happens only after
     * audioTrack.play().
     */
    AtomicBoolean playing = new AtomicBoolean(false);
    /**
     * Wall-clock start of recording in milliseconds; save subtracts it from the current time to
     * get recordDuration.
     */
    long firstTimeRecorded = 0;
    /**
     * The length, in milliseconds, used as the instrument's "-t" cut, so the backing track ends
     * where the singing stopped.
     */
    long recordDuration = 0;
    long totalDelayTime = 0;
    /**
     * Attached to audioTrack's session in init, so the effect applies to the instrument playback
     * only, not to the recording.
     */
    Virtualizer virtualizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_with_video);

        // The "data" preferences file is private to the app; editor is kept for the resets in
        // init.
        videoView = (VideoView) findViewById(R.id.video_view);
        preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = preferences.edit();
        video = (Video) getIntent().getSerializableExtra("video");
        videoView.setVideoPath(video.getPath());
        // Muting the player leaves the instrument rendered by the native code as the only music
        // heard while singing.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setVolume(0, 0);
            }
        });

        lyrics = getIntent().getStringExtra("lyrics");
        lyricsView = (TextView) findViewById(R.id.lyrics);
        // ScrollingMovementMethod lets long lyrics scroll inside the TextView on their own.
        lyricsView.setMovementMethod(new ScrollingMovementMethod());
        lyricsView.setTypeface(Typeface.createFromAsset(getAssets(), "RobotoLight.ttf"));
        lyricsView.setText(lyrics);

        // The pitch dialog's view; key shows currentPitch as a signed whole number such as "-2" or
        // "3".
        View v = LayoutInflater.from(this).inflate(R.layout.sing_dialog, null);
        final TextView key = (TextView) v.findViewById(R.id.key);
        RelativeLayout downContainer = (RelativeLayout) v.findViewById(R.id.down_container);
        RelativeLayout upContainer = (RelativeLayout) v.findViewById(R.id.up_container);
        final ImageView down = (ImageView) v.findViewById(R.id.down);
        final ImageView up = (ImageView) v.findViewById(R.id.up);
        // Returning false leaves the event unconsumed, so the click listener below still fires
        // after the icon swap.
        downContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    down.setImageResource(R.drawable.down_selected);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    down.setImageResource(R.drawable.down);
                }
                return false;
            }
        });
        // Each tap lowers the offset by one with no lower limit; three taps from 0 show "-3".
        downContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPitch--;
                key.setText(Integer.toString(currentPitch));
            }
        });

        // Same press highlight as the down button, again returning false so the click still
        // arrives.
        upContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    up.setImageResource(R.drawable.up_selected);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    up.setImageResource(R.drawable.up);
                }
                return false;
            }
        });
        // Each tap raises the offset by one with no upper limit.
        upContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPitch++;
                key.setText(Integer.toString(currentPitch));
            }
        });

        // Not cancelable, so the screen waits until Yes or No is chosen; both start processSong
        // and differ only in removeVocal.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeVocal = true;
                        processSong();
                    }
                })
                .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeVocal = false;
                        processSong();
                    }
                })
                .setView(v)
                .create();
        dialog.show();
    }

    public void processSong() {
        // Progress dialog shown for both the ffmpeg extraction and the native decode; its bar is
        // rescaled between the two phases.
        View v = LayoutInflater.from(this).inflate(R.layout.progressive_dialog, null);
        ((TextView) v.findViewById(R.id.message)).setText(R.string.text74);
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(false)
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        canceled.set(true);
                    }
                })
                .create();
        dialog.show();

        // Opened on the UI thread before the task starts, so the file exists while decoding runs;
        // a failure leaves the field null and is dropped.
        try {
            instrumentOutput = new FileOutputStream(new File(getFilesDir(), "instrument.pcm"));
        } catch (Exception e) {
        }

        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // ffmpeg picks the output encoder from the ".mp3" extension, so song.mp3 holds the
                // video's audio as MP3.
                File tmpSong = new File(getFilesDir(), "song.mp3");
                final File ffmpegFile = new File(getFilesDir(), "ffmpeg");
                // Both calls try to make the bundled binary executable before ProcessBuilder runs
                // it.
                ffmpegFile.setExecutable(true);
                Tool.chmod(ffmpegFile.getAbsolutePath());
                try {
                    // redirectErrorStream merges stderr into stdout, so the Duration and time=
                    // lines ffmpeg writes to stderr can be read here, and a single drained pipe
                    // keeps the process from blocking.
                    Process process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-y", "-i", video.getPath(), tmpSong.getAbsolutePath())
                            .redirectErrorStream(true)
                            .start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                        if (canceled.get()) {
                            process.destroy();
                            // finish() does not stop this thread; the return right after does, and
                            // onPostExecute then skips playback because canceled is set.
                            finish();
                            try {
                                instrumentOutput.flush();
                                instrumentOutput.close();
                            } catch (Exception e) {
                            }
                            return "";
                        }
                        // Assumes the line begins "  Duration: " (12 characters), so characters 12
                        // to 19 are HH:MM:SS; "  Duration: 00:03:25.12" gives 0*3600 + 3*60 + 25 =
                        // 205 seconds as the bar's maximum.
                        if (output.contains("Duration: ")) {
                            String duration = output.substring(12, 20);
                            int hour = Integer.parseInt(duration.substring(0, 2));
                            int minute = Integer.parseInt(duration.substring(3, 5));
                            int second = Integer.parseInt(duration.substring(6, 8));
                            final int totalDuration = hour * 60 * 60 + minute * 60 + second;
                            // ProgressBar must be changed on the main thread, so the new maximum
                            // is posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setMax(totalDuration);
                                }
                            });

                        } else if (output.contains("time=")) {
                            // Takes 13 characters after "time=" but reads only the first 8;
                            // "time=00:01:10.50 ..." gives 70 seconds. A shorter tail throws,
                            // which the outer catch takes, and the loop stops.
                            int index = output.indexOf("time=");
                            String time = output.substring(index + 5, index + 18);
                            int hour = Integer.parseInt(time.substring(0, 2));
                            int minute = Integer.parseInt(time.substring(3, 5));
                            int second = Integer.parseInt(time.substring(6, 8));
                            int currentTime = hour * 60 * 60 + minute * 60 + second;
                            publishProgress(currentTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();

                // Only the sample rate is needed from the extracted file, so the extractor is
                // released right after reading it.
                MediaExtractor mex = new MediaExtractor();
                try {
                    mex.setDataSource(tmpSong.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Audio that can't be read ends the screen, as Cancel does.
                    canceled.set(true);
                    finish();
                    return "";
                }

                // Track 0 is assumed to be the audio track, since song.mp3 was written by ffmpeg
                // from the video's audio alone.
                MediaFormat mf = mex.getTrackFormat(0);

                int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mex.release();
                // The minimum buffer for stereo 16-bit at this rate is enough for MODE_STREAM,
                // where data is written continuously from another thread.
                int buffSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        buffSize, AudioTrack.MODE_STREAM);

                // The maximum switches from seconds to the count open returns, so the bar restarts
                // for the decode phase.
                final int totalSamples = open(tmpSong.getPath(), sampleRate);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMax(totalSamples);
                    }
                });

                // Each decode call reads currentPitch and removeVocal afresh; the loop ends on -1
                // or on Cancel, which also closes the output so nothing more is written.
                int currentSample = decode(currentPitch, removeVocal);
                while (currentSample != -1) {
                    if (canceled.get()) {
                        finish();
                        try {
                            instrumentOutput.flush();
                            instrumentOutput.close();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    // Progress goes through publishProgress so onProgressUpdate applies it on the
                    // main thread.
                    publishProgress(currentSample);
                    currentSample = decode(currentPitch, removeVocal);
                }
                return "";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread after doInBackground; on cancel nothing starts, and the
                // screen is already finishing.
                if (!canceled.get()) {
                    videoView.start();
                    try {
                        // The flush and close come before instrumentInput is opened, so the reader
                        // sees the whole rendered file.
                        instrumentOutput.flush();
                        instrumentOutput.close();
                    } catch (Exception e) {
                    }

                    dialog.dismiss();
                    try {
                        instrumentInput = new FileInputStream(new File(getFilesDir(), "instrument.pcm"));
                    } catch (Exception e) {
                    }

                    // playing must become true after play(), since it releases the feeding thread
                    // that writes into this track.
                    audioTrack.play();
                    playing.set(true);
                    init();
                }
            }
        }.execute();
    }

    /**
     * Converts the samples to little-endian bytes and appends them to instrument.pcm; any failure,
     * including a null stream, is dropped.
     */
    public void writeAudioData(short[] data) {
        try {
            byte[] byteBuff = shortArrayToByteArray(data);
            instrumentOutput.write(byteBuff, 0, byteBuff.length);
        } catch (Exception e) {
        }
    }

    public void init() {
        if (!Tool.isPackageExist(this, "com.dn.forefront2pro")) {
        }
        // commit writes synchronously, so the reset pitch and speed are stored before recording
        // starts.
        editor.putInt("pitch", 0);
        editor.putFloat("speed", 1);
        editor.commit();

        // Priority 0 on the track's session ties the effect to instrument playback only.
        virtualizer = new Virtualizer(0, audioTrack.getAudioSessionId());
        virtualizer.setEnabled(true);
        virtualizer.setStrength((short) 800);

        // 44100 Hz stereo 16-bit here must match the "-ar 44100 -ac 2 -f s16le" that save uses to
        // read recording.pcm.
        int buffSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive size means the device rejects 44100 Hz stereo 16-bit. A dialog is shown,
        // and no recording starts.
        if (buffSize <= 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.text73)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // RESULT_OK is returned even here, so the caller handles a screen that
                            // could not record the same way as a finished one.
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .create();
            dialog.show();
            return;
        }

        // ini untuk menghilangkan suara bocor
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Passes a key=value string to the audio HAL; devices that do not know the key ignore it.
        audio.setParameters("noise_suppression=auto;");
        // The VOICE_RECOGNITION source is used with a buffer twice the minimum, giving the reading
        // thread room between its 8 KB reads.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffSize * 2);
        recorder.startRecording();


        // Playback thread: copies instrument.pcm to the track in 8 KB blocks until finished is
        // set; any exception ends it silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buff = new byte[1024 * 8];
                int len;
                try {
                    while (!finished) {
                        while (!playing.get()) {
                            // nothing
                        }
                        len = instrumentInput.read(buff, 0, buff.length);
                        // In MODE_STREAM, write blocks until the track has room, which keeps this
                        // loop at the track's playback rate.
                        audioTrack.write(buff, 0, len);
                    }
                } catch (Exception e) {
                }
            }
        }).start();

        // ini adalah proses recording.
        totalDelayTime = 0;
        // Taken after both threads start; save subtracts it and totalDelayTime from the time Save
        // is pressed.
        firstTimeRecorded = System.currentTimeMillis();

        // Recording thread: writes raw microphone PCM to recording.pcm until finished is set, then
        // flushes, with the close kept in finally.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File fileToSave = new File(getFilesDir(), "recording.pcm");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileToSave);
                    byte[] buff = new byte[1024 * 8];
                    int len;
                    while (!finished) {
                        while (!playing.get()) {
                            totalDelayTime++;
                        }
                        Tool.log("Recording...");
                        // read blocks until the buffer holds data, so this loop runs at the
                        // capture rate; len bytes are written as they come.
                        len = recorder.read(buff, 0, buff.length);
                        fos.write(buff, 0, len);
                    }
                    fos.flush();
                } catch (Exception e) {
                } finally {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }


    /**
     * Tries rates from low to high, 8-bit before 16-bit and mono before stereo, and returns the
     * first AudioRecord that reaches STATE_INITIALIZED, or null when none does; on a device that
     * supports everything it returns 8000 Hz 8-bit mono.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // A combination the device rejects gives ERROR_BAD_VALUE and is skipped; a
                        // constructor that throws is also skipped.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

                            if (record.getState() == AudioRecord.STATE_INITIALIZED)
                                return record;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * The rates findAudioRecord tries, in the order it tries them.
     */
    private static int[] mSampleRates = new int[]{8000, 11025, 22050, 44100};

    public void save(View v) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // Worked out before the flags change; 100000 ms since firstTimeRecorded less a
        // totalDelayTime of 4600 gives 95400, the "-t 95.400" cut used below.
        recordDuration = System.currentTimeMillis() - firstTimeRecorded - totalDelayTime;
        // Setting finished first lets both worker loops leave before the recorder and track are
        // stopped and released.
        finished = true;
        recorder.stop();
        recorder.release();
        if (playing.get()) {
            audioTrack.stop();
        }
        try {
            audioTrack.release();
        } catch (Exception e) { // kadang error melukan audioTrack.release() karena audiotrack blum ditemukan
        }
        // Save is a chain of ffmpeg steps, each draining its output before waitFor; the cover is
        // built in getFilesDir and only the final step writes to MyCovers.
        final File ffmpegFile = new File(getFilesDir(), "ffmpeg");
        ffmpegFile.setExecutable(true);
        Tool.chmod(ffmpegFile.getAbsolutePath());
        final File tmpRecordingFile = new File(getFilesDir(), "recording.pcm");
        final File recordingFile = new File(getFilesDir(), "recording.mp3");

        final File tmpInstrumentFile = new File(getFilesDir(), "instrument.pcm");
        final File instrumentFile = new File(getFilesDir(), "instrument.mp3");
        final AlertDialog dialog = new AlertDialog.Builder(SingWithVideo.this)
                .setCancelable(false)
                .setView(R.layout.save_dialog)
                .create();
        dialog.show();
        // A failed step clears saved; the cover is registered only when every step succeeded.
        new Thread(new Runnable() {
            // Kept on the Runnable so the result dialog posted at the end can read it.
            boolean saved = true;

            @Override
            public void run() {
                File tmpSongFile = new File(getFilesDir(), "song.mp3");
                // merubah suara recording yang berbentuk PCM menjadi MP3
                Tool.log("Mengubah suara rekaman dari PCM menjadi MP3");
                try {
                    Process process;
                    // recording.pcm has no header, so "-f s16le -ar 44100 -ac 2" must describe
                    // exactly what init captured.
                    process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-f", "s16le", "-y", "-ar", "44100", "-ac", "2", "-i", tmpRecordingFile.getAbsolutePath(), "-ar", "44100", "-ac", "2", recordingFile.getAbsolutePath())
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                    }
                    // waitFor comes after the output is drained; a non-zero exit code clears
                    // saved, while later steps still run.
                    saved &= process.waitFor() == 0;
                } catch (Exception e) {
                    saved = false;
                }
                System.gc();

                // merubah suara instrument yang berbentuk PCM menjadi MP3
                Tool.log("Mengubah suara instrumen dari PCM menjadi MP3");


                // Reads the sample rate again from song.mp3 because instrument.pcm was rendered at
                // that rate and holds no header.
                MediaExtractor mex = new MediaExtractor();
                try {
                    mex.setDataSource(tmpSongFile.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                MediaFormat mf = mex.getTrackFormat(0);

                int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mex.release();

                try {
                    // The instrument PCM is read at the song's own sample rate, because that is
                    // the rate it was decoded at. It is resampled to 44100 so it matches the
                    // recording. "-t" trims it to the seconds sung to the millisecond, so 95400 ms
                    // becomes "95.400".
                    Process process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-f", "s16le", "-y", "-ar", Integer.toString(sampleRate), "-ac", "2", "-i", tmpInstrumentFile.getAbsolutePath(), "-ar", "44100", "-ac", "2", "-t", String.format(Locale.US, "%.3f", recordDuration / 1000.0), instrumentFile.getAbsolutePath())
                            .redirectErrorStream(true)
                            .start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                    }
                    saved &= process.waitFor() == 0;
                } catch (Exception e) {
                    saved = false;
                }

                // simpan lagu di folder sdcard/MyCovers
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DATE);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);

                // Builds a digits-only timestamp with each field below 10 padded, so a month of 3
                // adds "03" and a second of 7 adds "07".
                String dateNowStr = "";
                dateNowStr = dateNowStr + year;

                if (month < 10) {
                    dateNowStr = dateNowStr + "0";
                }
                dateNowStr = dateNowStr + month;

                if (day < 10) {
                    dateNowStr = dateNowStr + "0";
                }
                dateNowStr = dateNowStr + day;

                if (hour < 10) {
                    dateNowStr = dateNowStr + "0";
                }
                dateNowStr = dateNowStr + hour;

                if (minute < 10) {
                    dateNowStr = dateNowStr + "0";
                }
                dateNowStr = dateNowStr + minute;

                if (second < 10) {
                    dateNowStr = dateNowStr + "0";
                }
                dateNowStr = dateNowStr + second;

                // mkdirs creates MyCovers and any missing parents; if it already exists nothing
                // changes.
                File finalSongDirectory = new File(Environment.getExternalStorageDirectory(), "MyCovers");
                if (!finalSongDirectory.exists()) {
                    finalSongDirectory.mkdirs();
                }
                String fullSongTitle;
                fullSongTitle = video.getDisplayName();
                // The extension, if any, is dropped from the display name.
                int dot = fullSongTitle.lastIndexOf(".");
                if (dot < 0)
                    dot = fullSongTitle.length();
                fullSongTitle = fullSongTitle.substring(0, dot);
                // Falls back to "Unknown" when no name is stored, giving for example "clip cover
                // by Unknown.mp3"; an existing file of that name is overwritten by the final
                // step's "-y".
                fullSongTitle = fullSongTitle + " cover by " + preferences.getString("name", "Unknown");
                File finalSong = new File(finalSongDirectory, fullSongTitle + ".mp3");

                Tool.log("Membuat suara sunyi selama 6 milidetik untuk mensinkronkan suara instrumental dengan suara rekaman");
                try {
                    // lavfi's anullsrc source generates silence; "-t 00:00:00.006" keeps 6 ms of
                    // it, encoded with libmp3lame.
                    Process process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-y", "-f", "lavfi", "-i", "anullsrc", "-t", "00:00:00.006", "-c:a", "libmp3lame", getFilesDir().getAbsolutePath() + "/silence.mp3")
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                    }
                    saved &= process.waitFor() == 0;
                } catch (Exception e) {
                    saved = false;
                }
                System.gc();

                Tool.log("Menggabungkan suara sunyi dengan suara rekaman");
                try {
                    // The concat protocol joins the two MP3 files byte-wise and "-codec copy"
                    // avoids re-encoding, so the voice starts after the silence.
                    Process process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-y", "-i", "concat:" + getFilesDir().getAbsolutePath() + "/silence.mp3" + "|" + getFilesDir().getAbsolutePath() + "/recording.mp3", "-codec", "copy", getFilesDir().getAbsolutePath() + "/recording2.mp3")
                            .redirectErrorStream(true)
                            .start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                    }
                    saved &= process.waitFor() == 0;
                } catch (Exception e) {
                    saved = false;
                }
                System.gc();

                // menggabungkan suara instrumen dan suara user menjadi final song
                Tool.log("Menggabungkan suara instrumental dengan suara rekaman");
                try {
                    // amerge joins the instrument's and the voice's channels into a single stream,
                    // so both play together in final.mp3.
                    Process process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-y", "-i", getFilesDir().getAbsolutePath() + "/instrument.mp3", "-i", getFilesDir().getAbsolutePath() + "/recording2.mp3", "-filter_complex", "amerge", getFilesDir().getAbsolutePath() + "/final.mp3")
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                    }
                    saved &= process.waitFor() == 0;
                } catch (Exception e) {
                    saved = false;
                }
                System.gc();

                // mengeraskan suara final song menjadi 4 kali suara normal
                Tool.log("Mengeraskan suara lagu final menjadi 4 kali lipat dari aslinya");
                try {
                    // volume=4 multiplies sample amplitude by four; this is the only step writing
                    // outside getFilesDir, into the MyCovers file.
                    Process process = new ProcessBuilder(ffmpegFile.getAbsolutePath(), "-y", "-i", getFilesDir().getAbsolutePath() + "/final.mp3", "-filter:a", "volume=4", finalSong.getAbsolutePath())
                            .redirectErrorStream(true)
                            .start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        Tool.log("Output: " + output);
                    }
                    saved &= process.waitFor() == 0;
                } catch (Exception e) {
                    saved = false;
                }

                System.gc();


                // Skipped when any step failed, so a partial cover is never added to the media
                // library.
                if (saved) {
                    // mendaftarkan file ke Android MediaScanner;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.TITLE, fullSongTitle);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fullSongTitle);
                    values.put(MediaStore.Audio.AudioColumns.ARTIST, "");
                    values.put(MediaStore.Audio.AudioColumns.ALBUM, "");
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
                    values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 0L);
                    values.put(MediaStore.Audio.AudioColumns.DATA, finalSong.getPath());
                    values.put(MediaStore.MediaColumns.DATE_ADDED, (new Date()).getTime() / 1000);

                    // The duration comes from preparing the finished file; if preparing fails the
                    // exception is dropped and getDuration still supplies the value stored.
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        mp.setDataSource(finalSong.getPath());
                        mp.prepare();
                    } catch (Exception e) {
                    }

                    long duration = mp.getDuration();
                    mp.release();
                    values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
                    // File.length() is a long and is cast to int for SIZE.
                    values.put(MediaStore.MediaColumns.SIZE, (int) finalSong.length());
                    values.put(MediaStore.Audio.AudioColumns.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                    // Inserts the row, then asks the media scanner to index the file so players
                    // can list it.
                    getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(finalSong)));
                }

                // Dialogs need the main thread, so the result is posted; saved selects the success
                // or failure message.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        AlertDialog d = new AlertDialog.Builder(SingWithVideo.this)
                                .setMessage(saved ? R.string.text46 : R.string.text_save_failed)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Both outcomes return RESULT_OK and close the screen once
                                        // OK is tapped.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                })
                                .create();
                        d.show();
                    }
                });
            }
        }).start();
    }


    /**
     * Reads little-endian 16-bit pairs, with the second byte high: bytes 0x34, 0x12 give 0x1234.
     * The input length must be even, as each step reads data[i + 1].
     */
    private short[] byteArrayToShortArray(byte[] data) {
        short[] retVal = new short[data.length / 2];

        for (int i = 0; i < data.length; i += 2) {
            // Masking with 0xff stops sign extension, so a low byte of 0x80 adds 128 rather than
            // -128.
            int a = data[i + 1] & 0xff;
            short s = (short) ((a << 8) | (data[i] & 0xff));
            retVal[i / 2] = s;
        }
        return retVal;
    }

    /**
     * Inverse of byteArrayToShortArray: the low byte is written first, so 0x1234 becomes 0x34,
     * 0x12 and -1 becomes 0xFF, 0xFF.
     */
    private byte[] shortArrayToByteArray(short[] data) {
        byte[] retVal = new byte[data.length * 2];

        for (int i = 0, c = 0; i < data.length; i++, c += 2) {
            retVal[c] = (byte) (data[i] & 0x00FF);
            retVal[c + 1] = (byte) ((data[i] >> 8) & 0x00FF);
        }

        return retVal;
    }

    /**
     * Converts the samples to little-endian bytes and copies them to final_song.pcm in 8 KB
     * blocks; any error is dropped.
     */
    private void saveShortArrayToFile(short[] data) {
        File fileToSave = new File("final_song.pcm");
        byte[] inputBuffer = shortArrayToByteArray(data);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(inputBuffer);
            FileOutputStream fos = new FileOutputStream(fileToSave);
            byte[] buff = new byte[1024 * 8];
            int len = 0;
            while ((len = (bais.read(buff))) > 0) {
                fos.write(buff, 0, len);
            }

            fos.flush();
            fos.close();

        } catch (Exception e) {
        }
    }

    /**
     * Loads the whole file into memory; returns null if opening or reading throws, and an empty
     * array for an empty file.
     */
    private byte[] copyFileToArray(File sourceFile) {
        byte[] outputBuffer = null;
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024 * 8];
            int len = 0;
            while ((len = (fis.read(buff))) > 0) {
                baos.write(buff, 0, len);
            }
            baos.flush();
            fis.close();
            outputBuffer = baos.toByteArray();
        } catch (Exception e) {
        }
        return outputBuffer;
    }

    @Override
    public void onBackPressed() {
        // Setting finished first lets both worker loops exit before the track and recorder they
        // use are released.
        finished = true;

        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        if (playing.get()) {
            audioTrack.stop();
        }
        audioTrack.release();

        // Wrapped because the recorder is still null if init never created it, such as when back
        // is pressed during processing.
        try {
            recorder.stop();
            recorder.release();
        } catch (Exception e) {
        }
        // Back also returns RESULT_OK, the same result as a saved or failed cover.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * However the screen goes (save, back or a rotation), the session goes with it: the loops and
     * the render stop, and the microphone, track, effect and stream are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finished = true;
        // Also stops processSong's background task at its next check, so a screen destroyed
        // mid-render writes no more instrument data.
        canceled.set(true);
        // Each release sits in its own try, so a field that is still null does not keep the later
        // ones from running.
        try {
            recorder.release();
        } catch (Exception e) {
        }
        try {
            audioTrack.release();
        } catch (Exception e) {
        }
        try {
            virtualizer.release();
        } catch (Exception e) {
        }
        try {
            instrumentInput.close();
        } catch (Exception e) {
        }
    }
}
