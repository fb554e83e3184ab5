/*
 * Tests the native "music" library through the Java code that calls it. AudioDecoder turns an MP3
 * file into a PCM file. Sing renders a backing track in a chosen key and can remove the vocals.
 * The app's own MediaPlayer seeks, handles audio focus and reports completion. Output is read as
 * interleaved stereo 16-bit samples and its tone measured with frequency. Frame counts are
 * compared with a tolerance.
 */
package com.dn.forefront2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dn.forefront2.host.Phone;
import com.dn.forefront2.mediaplayer.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The native library "music" as AudioDecoder, Sing and mediaplayer.MediaPlayer use it, on the
 * 2 s 440 Hz songs of the phone (the same tone on both channels).
 */
public class NativeLibraryTest extends PhoneTestBase {

    /**
     * 2 s at 44100 frames per second, which is 88200 frames.
     */
    static final int FRAMES = 2 * 44100;

    @Test
    public void audioDecoderTurnsAnMp3IntoPcm() throws Exception {
        File pcm = new File(files(), "alpha.pcm");
        new AudioDecoder(stored("Music/alpha.mp3").getPath(), pcm.getPath());
        short[] samples = samples(pcm);
        // Stereo gives two samples per frame, so frames are length / 2, within 2000 frames.
        assertEquals(FRAMES, samples.length / 2, 2000);
        assertEquals(440, frequency(samples, 0), 10);
        assertEquals(440, frequency(samples, 1), 10);
        // No open descriptor of this process may still point at the output, so the decoder must
        // have closed it.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(pcm.getCanonicalPath(), fd.getCanonicalPath());
    }

    @Test
    public void audioDecoderThrowsWhenItCannotWriteItsOutput() {
        String mp3 = stored("Music/alpha.mp3").getPath();
        // A missing parent folder makes opening fail. /dev/full opens but fails every write, which
        // must surface as an IOException.
        assertThrows(FileNotFoundException.class, () -> new AudioDecoder(mp3, new File(files(), "no/alpha.pcm").getPath()));
        assertThrows(IOException.class, () -> new AudioDecoder(mp3, "/dev/full"));
    }

    @Test
    public void singRendersTheBackingTrackInTheChosenKey() throws Exception {
        // The key is raised twelve steps, which is expected to double the 440 Hz tone to 880 Hz.
        Sing sing = sing(launchMain(), 12, BUTTON_NEGATIVE);
        ProgressBar progress = (ProgressBar) dialog().findViewById(R.id.progress);
        assertEquals(FRAMES, progress.getMax(), 2000);
        assertEquals(progress.getMax(), progress.getProgress());
        short[] samples = samples(new File(sing.getFilesDir(), "instrument.pcm"));
        // The samples are read before the screen is left.
        sing.onBackPressed();
        assertEquals(FRAMES, samples.length / 2, 4000);
        assertEquals(880, frequency(samples, 0), 20);
    }

    @Test
    public void removeVocalCancelsWhatBothChannelsShare() throws Exception {
        // Both channels carry the same tone, so vocal removal must leave near silence: every
        // sample under 50 in size.
        short[] same = render(stored("Music/alpha.mp3"), true);
        assertEquals(FRAMES, same.length / 2, 2000);
        for (short sample : same)
            assertTrue(Math.abs(sample) < 50);

        File leftOnly = new File(files(), "left.mp3");
        // ffmpeg makes a 2 s tone on the left channel only, with silence on the right. Nothing is
        // shared, so removal keeps the tone, and it comes out on both channels.
        ffmpeg("-f", "lavfi", "-i", "aevalsrc=0.3*sin(440*2*PI*t)|0:s=44100:d=2", leftOnly.getPath());
        short[] left = render(leftOnly, true);
        assertEquals(440, frequency(left, 0), 10);
        assertEquals(440, frequency(left, 1), 10);
    }

    @Test
    public void nativePlayerSeeksAndPlaysToTheEndAfterASingingSession() throws Exception {
        MainActivity main = launchMain();
        // A singing session leaves its pitch and speed in the settings the player reads.
        sing(main, 0, BUTTON_NEGATIVE).onBackPressed();
        MediaPlayer player = player(main, stored("Music/alpha.mp3"));
        // The speed must read exactly 1.0 after the session.
        assertEquals(1.0f, player.getSpeed(), 0);
        // getDurationMillis is in milliseconds, while getDuration and the position calls count
        // frames.
        assertEquals(2000, player.getDurationMillis(), 60);
        assertEquals(FRAMES, player.getDuration(), 2000);

        // 44100 frames is 1000 ms, half the song.
        player.seekTo(44100);
        assertEquals(44100, player.getCurrentPosition());
        assertEquals(1000, player.getCurrentPositionMillis());
        short[] samples = play(main, player);
        // Playing from the middle writes about the remaining frames, the duration minus 44100.
        assertEquals(player.getDuration() - 44100, samples.length / 2, 2000);
        assertEquals(440, frequency(samples, 0), 10);
        player.release();
    }

    @Test
    public void nativePlayerPausesWhenAnotherAppTakesTheSoundForGood() throws Exception {
        MainActivity main = launchMain();
        MediaPlayer player = player(main, stored("Music/alpha.mp3"));
        player.start();
        // Permanent focus loss must pause the player. play starts it again, and the whole song's
        // frames still reach the output.
        shadowOf(main.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        assertEquals(FRAMES, play(main, player).length / 2, 2000);
        player.release();
    }

    @Test
    public void anUnreadableFileGivesNoSound() throws Exception {
        MainActivity main = launchMain();
        File broken = new File(Environment.getExternalStorageDirectory(), "Music/broken.mp3");
        Files.write(broken.toPath(), "not a song".getBytes());
        Phone.addTrack(broken.getPath(), 44100);

        File pcm = new File(files(), "broken.pcm");
        new AudioDecoder(broken.getPath(), pcm.getPath());
        // An unreadable file gives an empty output file rather than an exception.
        assertEquals(0, pcm.length());
        assertEquals(0, render(broken, false).length);
        MediaPlayer player = player(main, broken);
        assertEquals(0, player.getDuration());
        assertEquals(0, player.getDurationMillis());
        assertEquals(0, play(main, player).length);
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Opens Sing with the intent InputLyrics builds for the first song, raises the key, answers
     * the vocals question and waits until the backing track is rendered and playing.
     */
    static Sing sing(MainActivity main, int keyUp, int vocalsAnswer) throws Exception {
        // The first song of the main list.
        Song song = ((SongAdapter) main.list.getAdapter()).songs.get(0);
        Intent intent = new Intent(main, Sing.class).putExtra("song", song).putExtra("lyrics", "La la");
        Sing sing = Robolectric.buildActivity(Sing.class, intent).setup().get();
        AlertDialog start = dialog();
        for (int i = 0; i < keyUp; i++)
            start.findViewById(R.id.up_container).performClick();
        assertEquals(Integer.toString(keyUp), ((TextView) start.findViewById(R.id.key)).getText().toString());
        start.getButton(vocalsAnswer).performClick();
        // Rendering does not finish at once; this waits up to 60 s for the playing flag.
        waitFor(() -> sing.playing.get(), 60000);
        assertTrue(sing.playing.get());
        return sing;
    }

    /**
     * Renders a file through Sing's open and decode as processSong does, at key 0; returns the
     * samples written.
     */
    static short[] render(File source, boolean removeVocal) throws Exception {
        // The activity is built without setup, so no lifecycle runs; only open and decode are
        // used.
        Sing sing = Robolectric.buildActivity(Sing.class).get();
        File out = new File(files(), "render.pcm");
        sing.fos = new FileOutputStream(out);
        // open returns the total frame count. Each decode returns the frame reached, or -1 at the
        // end, so the last value must equal that total.
        int total = sing.open(source.getPath(), 44100);
        int frame, reached = 0;
        while ((frame = sing.decode(0, removeVocal)) != -1)
            reached = frame;
        sing.fos.close();
        assertEquals(total, reached);
        return samples(out);
    }

    static MediaPlayer player(MainActivity main, File file) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setContext(main);
        player.setDataSource(file.getPath());
        player.prepare();
        return player;
    }

    /**
     * Plays to the completion listener; returns what the player wrote to instrument.pcm.
     */
    static short[] play(MainActivity main, MediaPlayer player) throws Exception {
        AtomicBoolean completed = new AtomicBoolean();
        // The listener may run on another thread; AtomicBoolean makes the flag visible to the
        // polling loop.
        player.setOnCompletionListener(mp -> completed.set(true));
        player.start();
        waitFor(completed::get, 60000);
        assertTrue(completed.get());
        return samples(new File(main.getFilesDir(), "instrument.pcm"));
    }
}
