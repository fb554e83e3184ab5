/*
 * Runs a karaoke session for the Song passed in the launching intent, then mixes the singer's take
 * with the backing track into an MP3. A start dialog picks a pitch offset and whether to strip
 * vocals. processSong then has the native open/decode pair render the track into instrument.pcm
 * behind a progress dialog. init then plays that file through an AudioTrack on one thread while
 * another thread records the microphone into recording.pcm, both gated by the shared flags
 * finished and playing. save stops both threads and runs a chain of ffmpeg processes that turn the
 * two raw files into a single MP3 under MyCovers, which it then registers in the media store.
 */
package com.dn.forefront2;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;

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

public class Sing extends  AppCompatActivity {

    /**
     * Candidate capture rates that findAudioRecord tries in ascending order, so the lowest rate
     * that initializes is the one returned.
     */
    private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };

    TextView title;
    TextView artist;

    /**
     * fos receives the rendered backing track during processSong; once rendering ends, fis reopens
     * that same file for the playback thread, so fos must be closed before fis is created.
     */
    FileInputStream fis;
    FileOutputStream fos;

    Song song;
    /**
     * Created on the background thread in processSong with the source's sample rate, then started,
     * paused and released from the UI thread and fed from the playback thread.
     */
    AudioTrack at;
    TextView lyricsView;
    ImageView playButton;

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    AudioRecord recorder;

    /**
     * Volatile because the playback and recording loops run on their own threads and poll this
     * flag; setting it to true is how save, the exit dialog and onBackPressed end those loops.
     */
    volatile boolean finished = false;

    boolean removeVocal = true;
    /**
     * Semitone-style offset chosen in the start dialog and handed to every decode call; it starts
     * at 0 and has no bounds here.
     */
    int currentPitch = 0;

    /**
     * Atomic because they are written on the UI thread and read by worker threads: canceled stops
     * the render loop, and playing tells the playback and recording threads whether to move data
     * or spin.
     */
    AtomicBoolean canceled = new AtomicBoolean(false);
    AtomicBoolean playing = new AtomicBoolean(false);

    /**
     * firstTimeRecorded marks when the recording thread was started, and recordDuration is derived
     * from it in save to trim the instrument MP3.
     */
    long firstTimeRecorded = 0L;
    long recordDuration = 0L;
    /**
     * The milliseconds the recording thread spent waiting while playback was paused, subtracted
     * in save when computing recordDuration.
     */
    long totalDelayTime = 0L;

    Virtualizer virtualizer;

    static {
        // Loads the native library that backs open and decode when the class is initialized, so
        // both are bound before onCreate can reach processSong.
        System.loadLibrary("music");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing);

        title = (TextView) findViewById(R.id.title);
        artist = (TextView) findViewById(R.id.artist);

        sp = getSharedPreferences("data", MODE_PRIVATE);
        editor = sp.edit();

        // The Song must be present in the intent; its path, title, artist and album fields are
        // used throughout rendering and saving.
        song = (Song) getIntent().getSerializableExtra("song");
        title.setText(song.getTitle());
        artist.setText(song.getArtist());

        View v = LayoutInflater.from(this).inflate(R.layout.sing_dialog, null);
        final TextView key = (TextView) v.findViewById(R.id.key);
        RelativeLayout downContainer = (RelativeLayout) v.findViewById(R.id.down_container);
        RelativeLayout upContainer = (RelativeLayout) v.findViewById(R.id.up_container);
        final ImageView down = (ImageView) v.findViewById(R.id.down);
        final ImageView up = (ImageView) v.findViewById(R.id.up);
        // Returning false lets the event continue to the click listener, so the image swaps on
        // press and release while the click still changes the pitch.
        downContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    down.setImageResource(R.drawable.down_selected);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    down.setImageResource(R.drawable.down);
                }
                return false;
            }
        });
        downContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No lower limit: three taps down from 0 give -3, which is shown in the key label
                // and passed to every later decode call.
                currentPitch--;
                key.setText(Integer.toString(currentPitch));
            }
        });
        upContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    up.setImageResource(R.drawable.up_selected);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    up.setImageResource(R.drawable.up);
                }
                return false;
            }
        });
        upContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPitch++;
                key.setText(Integer.toString(currentPitch));
            }
        });

        // Not cancelable, so the dialog can only close through Yes or No, and both paths set
        // removeVocal before starting processSong.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeVocal = true;
                        processSong();
                    }
                }).setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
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

    /**
     * Shows a cancelable progress dialog, then renders the whole backing track to instrument.pcm
     * on an AsyncTask and starts playback and recording through init once rendering returns.
     */
    public void processSong(){

        View v = LayoutInflater.from(this).inflate(R.layout.progressive_dialog, null);
        ((TextView)v.findViewById(R.id.message)).setText(R.string.text74);
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(false)
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only raises the flag; the render loop checks it before each decode call
                        // and then finishes the activity.
                        canceled.set(true);
                    }
                })
                .create();
        dialog.show();

        try {
            // Opened before the task starts and truncates any earlier instrument.pcm. A failure is
            // swallowed, which leaves fos unset.
            fos = new FileOutputStream(new File(getFilesDir(), "instrument.pcm"));
        } catch (Exception e) {

        }

        new AsyncTask<String, Integer, String>(){

            @Override
            public String doInBackground(String... param){

                MediaExtractor mex = new MediaExtractor();
                try {
                    mex.setDataSource(song.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    // A song that can't be read ends the screen, as Cancel does.
                    canceled.set(true);
                    finish();
                    return "";
                }

                // read the sample rate of the source track
                MediaFormat mf = mex.getTrackFormat(0);
                // Track 0 is assumed to be the audio track; its rate drives both the AudioTrack
                // and the raw-input rate given to ffmpeg in save.
                int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mex.release();

                // Minimum stream buffer for 16-bit stereo at the source rate; playback data is
                // pushed in 8192-byte chunks by the playback thread, independent of this size.
                int buffSize = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);

                at = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        buffSize,
                        AudioTrack.MODE_STREAM);

                // The returned count becomes the progress bar maximum, so decode's return values
                // must be measured in the same units.
                final int totalSamples = open(song.getPath(), sampleRate);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                // doInBackground is not on the UI thread, so the progress maximum is set through a
                // handler on the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMax(totalSamples);
                    }
                });

                // Each decode call advances rendering and returns the current sample position, or
                // -1 when the track is done. currentPitch and removeVocal are reread on every
                // call.
                int currentSample = decode(currentPitch, removeVocal);
                while(currentSample != -1) {
                    if(canceled.get() == false){
                        publishProgress(currentSample);
                        currentSample = decode(currentPitch, removeVocal);
                    }else{
                        // On cancel the activity is finished and fos is closed here.
                        // doInBackground still returns, so onPostExecute runs afterwards as well.
                        finish();
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {

                        }
                        break;
                    }
                }
                return "";
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progress.setProgress(values[0]);
            }

            // Runs on the UI thread after the loop ends, whether it reached -1 or broke on cancel;
            // after a cancel it only closes the file and the dialog.
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);

                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {

                }
                dialog.dismiss();
                if (canceled.get())
                    return;
                try {
                    // The just-closed render output is reopened for reading; the playback thread
                    // reads from this stream from its start.
                    fis = new FileInputStream(new File(getFilesDir(), "instrument.pcm"));
                } catch (Exception e) {}
                at.play();
                playing.set(true);
                // at.play and playing=true come before init, so the playback and recording threads
                // it starts move data at once instead of spinning.
                init();
            }

        }.execute();
    }

    /**
     * Converts the samples to little-endian bytes and appends them to the instrument.pcm stream.
     * It is only meaningful between the opening of fos in processSong and its close in
     * onPostExecute. Any write error is ignored.
     */
    public void writeAudioData(short[] data){
        try {
            byte[] byteData = shortArrayToByteArray(data);
            fos.write(byteData, 0, byteData.length);
        } catch (Exception e) {

        }
    }

    /**
     * Sets up the toolbar, lyrics and play button, attaches a Virtualizer, opens the microphone,
     * then starts the playback and recording threads that run until finished becomes true.
     */
    public void init(){
        if(Tool.isPackageExist(this, "com.dn.forefront2pro") == false){

        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Karaoke");

        // set lyrics
        lyricsView = (TextView) findViewById(R.id.lyrics);
        lyricsView.setMovementMethod(new ScrollingMovementMethod());
        playButton = (ImageView) findViewById(R.id.play_button);

        lyricsView.setText(getIntent().getStringExtra("lyrics"));

        // Resets the stored pitch and speed values to 0 and 1 and commits them synchronously.
        editor.putInt("pitch", 0);
        editor.putFloat("speed", 1);
        editor.commit();

        // initialize virtualizer
        virtualizer = new Virtualizer(0, at.getAudioSessionId());
        virtualizer.setEnabled(true);
        virtualizer.setStrength((short) 800);

        // initialize play button
        playButton.setImageResource(R.drawable.pause);
        // The image depends on the current playing state: while playing, the pause image is shown
        // and pressed; while paused, the play image is.
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(playing.get()){
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        playButton.setImageResource(R.drawable.pause_pressed);
                    else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                        playButton.setImageResource(R.drawable.pause);
                }else{
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        playButton.setImageResource(R.drawable.play_pressed);
                    else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                        playButton.setImageResource(R.drawable.play);
                }
                return false;
            }
        });
        // Toggles both the AudioTrack and the playing flag. Clearing the flag also makes the
        // playback and recording threads spin, so the recording pauses together with the music.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(playing.get()){
                    at.pause();
                    playButton.setImageResource(R.drawable.play);
                }else{
                    at.play();
                    playButton.setImageResource(R.drawable.pause);
                }
                playing.set(!playing.get());
            }
        });

        // The minimum capture buffer for 44100 Hz 16-bit stereo, the same format the first ffmpeg
        // step in save assumes for recording.pcm.
        int buffSizeRecording = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        // A non-positive size means the device rejected these capture parameters; no recording
        // starts, and the dialog's OK button ends the activity.
        if(buffSizeRecording <= 0){
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.text73)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).create();
            dialog.show();
            return;
        }

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setParameters("noise_suppression=auto;");

        // Uses the voice-recognition source at a fixed 44100 Hz stereo, independent of the backing
        // track's rate.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffSizeRecording * 2
        );

        recorder.startRecording();

        // start playback thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Playback thread: copies instrument.pcm to the AudioTrack in 8192-byte chunks. It
                // busy-waits while playing is false and stops when finished is set, paused or not,
                // or any exception is thrown.
                byte[] buffer = new byte[8192];
                int readSize = 0;
                try{
                    while(finished == false){
                        while(playing.get() == false && finished == false);
                        readSize = fis.read(buffer, 0, buffer.length);
                        // In stream mode the write call blocks until the track accepts the data,
                        // which paces this loop at the playback rate.
                        at.write(buffer, 0, readSize);
                    }
                }catch (Exception e){
                }
            }
        }).start();

        // Both values feed recordDuration in save, so they are reset right before the recording
        // thread starts.
        totalDelayTime = 0L;
        firstTimeRecorded = System.currentTimeMillis();

        // start recording thread

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Recording thread: appends raw microphone PCM to recording.pcm, recreated empty
                // on each run, until finished is set. The stream is closed in finally even after
                // an error.
                int readSize = 0;
                byte[] buffer = new byte[8192];
                FileOutputStream fos = null;
                try{
                    File file = new File(getFilesDir(), "recording.pcm");
                    fos = new FileOutputStream(file);
                    while(finished == false){
                        // While paused no audio is read, so the silence is not written to the
                        // file; the time spent waiting is added to totalDelayTime.
                        long pausedAt = System.currentTimeMillis();
                        while(playing.get() == false && finished == false){
                        }
                        totalDelayTime += System.currentTimeMillis() - pausedAt;
                        // Reads up to 8192 bytes of interleaved 16-bit stereo and writes exactly
                        // the count returned.
                        readSize = recorder.read(buffer, 0, buffer.length);
                        fos.write(buffer, 0, readSize);
                    }
                    fos.flush();
                }catch(Exception e){

                }finally {
                    if(fos != null){
                        try {
                            fos.close();
                        } catch (Exception e2) {

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Probes every combination of rate, 8- then 16-bit encoding, and mono then stereo. It returns
     * the first AudioRecord that reaches STATE_INITIALIZED, using the DEFAULT source and the
     * minimum buffer for that combination.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

                            // A recorder that is built but not initialized is skipped, and
                            // exceptions from the constructor are swallowed so the probing
                            // continues.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // No combination initialized.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_sing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation asks for confirmation only while a session is active. Once finished is
        // true, it exits at once.
        if (id == android.R.id.home) {
            if(finished == false){
                final boolean wasPlaying = playing.get();
                if(wasPlaying)
                    playButton.performClick();
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.text43)
                        .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Set first so both worker loops stop before the recorder and
                                // track are released under them.
                                finished = true;
                                recorder.stop();
                                recorder.release();
                                at.stop();
                                at.release();
                                at = null;
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The play button resumes what it paused above, the
                                // recording with the music.
                                if(wasPlaying)
                                    playButton.performClick();
                            }
                        }).create();
                dialog.show();
            }else{
                setResult(RESULT_OK);
                finish();
            }
        }else if(id == R.id.save){
            // Posted to the main looper so save runs after this menu callback returns.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    save();
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the session and builds the mixed MP3 on a background thread behind a non-cancelable
     * dialog. It then shows a completion dialog whose OK button finishes the activity.
     */
    public void save(){

        // Elapsed wall time since recording started, minus the time paused; the instrument
        // MP3 is cut to this length.
        recordDuration = System.currentTimeMillis() - firstTimeRecorded - totalDelayTime;

        // Stops both worker loops; the recorder and track are then stopped and released, with
        // exceptions swallowed.
        finished = true;
        try {
            recorder.stop();
            recorder.release();
        } catch (Exception e) {

        }

        if(playing.get())
            at.stop();
        try {
            at.release();
        } catch (Exception e) { }

        final File ffmpegFile = new File(getFilesDir(), "ffmpeg");
        final File tmpRecordingFile = new File(getFilesDir(), "recording.pcm");
        final File recordingFile = new File(getFilesDir(), "recording.mp3");
        final File recording2File = new File(getFilesDir(), "recording2.mp3");
        final File tmpInstrumentFile = new File(getFilesDir(), "instrument.pcm");
        final File instrumentFile = new File(getFilesDir(), "instrument.mp3");

        // The bundled ffmpeg binary in the files directory must be executable before
        // ProcessBuilder can start it.
        ffmpegFile.setExecutable(true);
        Tool.chmod(ffmpegFile.getAbsolutePath());

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(R.layout.save_dialog)
                .create();
        dialog.show();

        // Each ffmpeg step reads the previous step's output file, so the steps must run in this
        // order. A failed step clears saved and the chain carries on with whatever files exist;
        // the cover is registered only when every step succeeded.
        new Thread(new Runnable() {
            boolean saved = true;

            @Override
            public void run() {
                Tool.log("Mengubah suara rekaman dari PCM menjadi MP3");
                try{
                    // Step one decodes recording.pcm as raw signed 16-bit little-endian stereo at
                    // 44100 Hz and encodes recording.mp3; -y overwrites earlier output.
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(),
                            "-f", "s16le",
                            "-y", "-ar", "44100", "-ac", "2",
                            "-i", tmpRecordingFile.getAbsolutePath(),
                            "-ar", "44100", "-ac", "2",
                            recordingFile.getAbsolutePath());
                    // stderr is merged into stdout so one reader drains all of ffmpeg's output.
                    // Reading until end of stream also keeps this thread waiting until the process
                    // closes its output before the next step.
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }
                System.gc();

                Tool.log("Mengeraskan suara rekaman menjadi 4 kali lipat dari aslinya");
                try{
                    // Step two multiplies the recording's volume by 8 into recording2.mp3.
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(),
                            "-y", "-i",
                            recordingFile.getAbsolutePath(),
                            "-filter:a", "volume=8",
                            recording2File.getAbsolutePath());
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }
                System.gc();

                Tool.log("Mengubah suara instrumen dari PCM menjadi MP3");
                // The source rate is read again because the raw instrument file has no header and
                // ffmpeg must be told its input rate.
                MediaExtractor mex = new MediaExtractor();
                try {
                    mex.setDataSource(song.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // read the sample rate of the source track
                MediaFormat mf = mex.getTrackFormat(0);
                int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mex.release();

                try{
                    // Step three resamples instrument.pcm to 44100 Hz stereo and trims it with -t
                    // to recordDuration in seconds to the millisecond. For example, 95500 ms
                    // becomes "95.500".
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(),
                            "-f", "s16le",
                            "-y", "-ar", Integer.toString(sampleRate), "-ac", "2",
                            "-i", tmpInstrumentFile.getAbsolutePath(),
                            "-ar", "44100", "-ac", "2",
                            "-t", String.format(Locale.US, "%.3f", recordDuration / 1000.0),
                            instrumentFile.getAbsolutePath());
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }

                // get date now
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);
                String dateNowStr = "";
                dateNowStr += year;
                if(month < 10)
                    dateNowStr += "0";
                dateNowStr += month;
                if(day < 10)
                    dateNowStr += "0";
                dateNowStr += day;
                if(hour < 10)
                    dateNowStr += "0";
                dateNowStr += hour;
                if(minute < 10)
                    dateNowStr += "0";
                dateNowStr += minute;
                if(second < 10)
                    dateNowStr += "0";
                dateNowStr += second;

                // Output goes to a MyCovers directory on external storage, created when absent.
                File finalSongDirectory = new File(Environment.getExternalStorageDirectory(), "MyCovers");
                if(finalSongDirectory.exists() == false)
                    finalSongDirectory.mkdirs();
                // With no stored name, artist "A" and title "T" give "A - T cover by Unknown.mp3";
                // the same title strings are used for the media store entry. A slash, which a file
                // name can't hold, becomes "_" in the file name.
                String songTitle = song.getTitle() + " cover by " + sp.getString("name", "Unknown");
                String fullSongTitle = song.getArtist() + " - " + songTitle;
                final File finalSong = new File(finalSongDirectory, fullSongTitle.replace("/", "_") + ".mp3");

                Tool.log("Membuat suara sunyi selama 6 milidetik untuk mensinkronkan suara instrumental dengan suara rekaman");
                try{
                    // Step four produces a 6 ms silent MP3 from the lavfi anullsrc source, so the
                    // recording can be shifted slightly later relative to the instrument.
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(), "-y",
                            "-f", "lavfi",
                            "-i", "anullsrc",
                            "-t", "00:00:00.006",
                            "-c:a", "libmp3lame",
                            getFilesDir().getAbsolutePath() + "/silence.mp3"
                    );
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }
                System.gc();

                Tool.log("Menggabungkan suara sunyi dengan suara rekaman");
                try{
                    // Step five joins silence.mp3 and recording2.mp3 with the concat protocol,
                    // copying streams without re-encoding, into recording3.mp3.
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(), "-y",
                            "-i", "concat:" + getFilesDir().getAbsolutePath() + "/silence.mp3|" + getFilesDir().getAbsolutePath() + "/recording2.mp3",
                            "-codec", "copy",
                            getFilesDir().getAbsolutePath() + "/recording3.mp3"
                    );
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }
                System.gc();

                Tool.log("Menggabungkan suara instrumental dengan suara rekaman");
                try{
                    // Step six combines instrument.mp3 and recording3.mp3 with the amerge filter
                    // into final.mp3.
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(), "-y",
                            "-i", getFilesDir().getAbsolutePath() + "/instrument.mp3",
                            "-i", getFilesDir().getAbsolutePath() + "/recording3.mp3",
                            "-filter_complex", "amerge",
                            getFilesDir().getAbsolutePath() + "/final.mp3");
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }
                System.gc();

                Tool.log("Mengeraskan suara lagu final menjadi 4 kali lipat dari aslinya");
                try{
                    // The last step multiplies the volume by 4 and writes the result to the public
                    // MyCovers file.
                    ProcessBuilder pb = new ProcessBuilder(
                            ffmpegFile.getAbsolutePath(), "-y",
                            "-i", getFilesDir().getAbsolutePath() + "/final.mp3",
                            "-filter:a", "volume=4",
                            finalSong.getAbsolutePath());
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        Tool.log("Output: " + line);
                    }
                    saved &= process.waitFor() == 0;
                }catch (Exception e){
                    saved = false;
                }
                System.gc();

                if (saved) {
                    // register the final song in the media store
                    ContentValues values = new ContentValues();
                    // The media store row uses the song's artist, album and album id together with the
                    // cover title and the output path.
                    values.put(MediaStore.Audio.Media.TITLE, songTitle);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fullSongTitle);
                    values.put(MediaStore.Audio.AudioColumns.ARTIST, song.getArtist());
                    values.put(MediaStore.Audio.AudioColumns.ALBUM, song.getAlbum());
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
                    values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, song.getAlbumId());
                    values.put(MediaStore.MediaColumns.DATA, finalSong.getPath());
                    values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, new Date().getTime() / 1000);

                    // Duration is read by preparing the final file. A prepare failure is swallowed and
                    // the player is released either way.
                    MediaPlayer mp = new MediaPlayer();
                    try{
                        mp.setDataSource(finalSong.getPath());
                        mp.prepare();
                    }catch(Exception e){
                    }
                    long duration = mp.getDuration();
                    mp.release();
                    values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
                    // The file length is stored as an int.
                    values.put(MediaStore.MediaColumns.SIZE, (int)finalSong.length());
                    values.put(MediaStore.Audio.AudioColumns.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                    // Inserts the row under the external audio URI, then also asks the media scanner
                    // to index the file.
                    Sing.this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // broadcast a notification to the media scanner
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",Uri.fromFile(finalSong)));
                }

                // The dialogs must be changed on the UI thread, so dismissing and showing are
                // posted to the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        AlertDialog resultDialog = new AlertDialog.Builder(Sing.this)
                                .setMessage(saved ? R.string.text46 : R.string.text_save_failed)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // OK shows a StartAppAd interstitial before returning
                                        // RESULT_OK and closing the activity.
                                        StartAppAd.showAd(Sing.this);
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }).create();
                        resultDialog.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Implemented in the loaded native library. processSong calls open once per render and then
     * calls decode until it returns -1.
     */
    public native int open(String filePath, int sampleRate);
    public native int decode(int pitch, boolean removeVocal);

    /**
     * Expects an even byte count, two little-endian bytes per sample: bytes 0xFE, 0xFF give
     * 0xFFFE, which casts to -2.
     */
    private short[] byteArrayToShortArray(byte[] byteData){
        short[] shortData = new short[byteData.length / 2];
        for(int i = 0, j = 0; i < byteData.length; i += 2, j++){
            shortData[j] = (short)((byteData[i+1] & 0xFF) << 8 | (byteData[i] & 0xFF));
        }
        return shortData;
    }

    /**
     * Inverse of byteArrayToShortArray: -2 (0xFFFE) becomes bytes 0xFE then 0xFF, low byte first.
     */
    private byte[] shortArrayToByteArray(short[] shortData){
        byte[] byteData = new byte[shortData.length * 2];
        for(int i = 0, j = 0; i < shortData.length; i++, j += 2){
            short a = shortData[i];
            byteData[j] = (byte)(a & 0xff);
            byteData[j + 1] = (byte)((a >> 8) & 0xff);
        }
        return byteData;
    }

    /**
     * Converts the samples to little-endian bytes and streams them in 8 KiB chunks into
     * final_song.pcm. Any error is swallowed.
     */
    private void saveShortArrayToFile(short[] shortBuffer){
        File finalSong = new File("final_song.pcm");
        byte[] buffer = shortArrayToByteArray(shortBuffer);
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            FileOutputStream fos = new FileOutputStream(finalSong);
            byte[] buff = new byte[8192];
            int read = 0;
            while((read = bais.read(buff)) > 0){
                fos.write(buff, 0, read);
            }
            fos.flush();
            fos.close();
        }catch(Exception e){

        }
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks and returns null on any exception.
     */
    private byte[] copyFileToArray(File file){
        try{
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read = 0;
            while((read = fis.read(buffer)) > 0){
                baos.write(buffer, 0, read);
            }
            baos.flush();
            fis.close();
            return baos.toByteArray();
        }catch(Exception e){

        }
        return null;
    }

    /**
     * Ends the session the same way as the exit dialog does: it stops the loops, stops and
     * releases the track and recorder, and returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finished = true;
        if(playing.get())
            at.stop();
        at.release();
        try {
            recorder.stop();
            recorder.release();
        } catch (Exception e) {

        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * However the screen goes (save, back, Up or a rotation), the session goes with it: the loops
     * and the render stop, and the microphone, track, effect and stream are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finished = true;
        canceled.set(true);
        try {
            recorder.release();
        } catch (Exception e) { }
        try {
            at.release();
        } catch (Exception e) { }
        try {
            virtualizer.release();
        } catch (Exception e) { }
        try {
            fis.close();
        } catch (Exception e) { }
    }
}
