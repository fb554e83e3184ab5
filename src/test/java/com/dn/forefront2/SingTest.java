/*
 * Drives the Sing screen, which plays a song's backing track from instrument.pcm while recording
 * into recording.pcm in the app's files folder, and checks those files, its AudioTrack and
 * AudioRecord states, its dialogs, its saved cover and its result. The session runs on background
 * threads, so the tests poll with waitFor until the recording grows or the recorder exists before
 * acting. Most tests start the screen with startSing, an intent built as InputLyrics builds one;
 * the first reaches it from the main screen. The helpers below also find a session's threads by
 * their stack frames and check that the media store holds no row under a folder.
 */
package com.dn.forefront2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingTest extends PhoneTestBase {

    @Test
    public void singsOverTheBackingTrackAndSavesTheCover() throws Exception {
        MainActivity main = launchMain();
        // Row 0 is Alpha; the positive button of the dialog its tap shows leads to InputLyrics,
        // where listen's negative one leads to the player.
        row(main.list, 0).findViewById(R.id.container01).performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        InputLyrics lyrics = next(main, InputLyrics.class);
        button(lyrics, "Sing").performClick();
        Sing sing = next(lyrics, Sing.class);
        assertEquals("Alpha Song", sing.title.getText().toString());

        // Either button of the key dialog Sing shows first starts the session, as this and the
        // next test show.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        File recording = new File(sing.getFilesDir(), "recording.pcm");
        // 44100 * 4 bytes is one second of 16-bit stereo at 44100 Hz, so this waits, up to 20
        // seconds, for over a second of recording.
        waitFor(() -> recording.length() > 44100 * 4, 20000);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sing.at.getPlayState());
        // Both channels of the song carry the same tone, as a voice in the middle would: removed.
        short[] instrument = samples(new File(sing.getFilesDir(), "instrument.pcm"));
        // 44100 * 2 samples is one second of interleaved stereo.
        assertTrue(instrument.length > 44100 * 2);
        for (short sample : instrument)
            assertEquals(0, sample);

        sing.playButton.performClick();
        assertEquals(R.drawable.play, image(sing.playButton));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, sing.at.getPlayState());
        // One buffered write may still land after the pause, so the file may grow by at most 8192
        // bytes while paused.
        long paused = recording.length();
        Thread.sleep(300);
        assertTrue(recording.length() <= paused + 8192);
        sing.playButton.performClick();
        assertEquals(R.drawable.pause, image(sing.playButton));
        // Waits for a second and a half of recording: 44100 * 4 * 3 / 2 bytes.
        waitFor(() -> recording.length() > 44100 * 4 * 3 / 2, 20000);

        shadowOf(sing).clickMenuItem(R.id.save);
        idle();
        File cover = new File(Environment.getExternalStorageDirectory(), "MyCovers/Ann - Alpha Song cover by Unknown.mp3");
        // Saving runs in the background, so the done message text46 is polled for up to 60
        // seconds.
        AlertDialog done = waitForDialog(R.string.text46, 60000);
        assertTrue(cover.length() > 0);
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{cover.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            // The cover is stored under a title made from the song's title and the song's artist.
            assertEquals("Alpha Song cover by Unknown", c.getString(0));
            assertEquals("Ann", c.getString(1));
            // A take shorter than the song: the cover lasts as long as the take recorded.
            assertEquals(recording.length() * 1000 / (44100 * 4), c.getLong(2), 150);
        }
        done.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());

        // The lyrics screen hands Sing's result on to the main screen's request.
        assertTrue((sing.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // Sing's result is handed to the main screen as the answer to the request that started the
        // lyrics screen, the route the forward flag sets up.
        shadowOf(main).receiveResult(lyrics.getIntent(), shadowOf(sing).getResultCode(), null);
        assertEquals(1, main.records.size());
        assertEquals(cover.getPath(), main.records.get(0).getPath());
    }

    @Test
    public void downLowersTheKeyAndBackEndsTheSession() throws Exception {
        Sing sing = startSing().get();
        AlertDialog keyDialog = dialog();
        // One tap of down moves the key to -1.
        keyDialog.findViewById(R.id.down_container).performClick();
        assertEquals("-1", ((TextView) keyDialog.findViewById(R.id.key)).getText().toString());
        keyDialog.getButton(BUTTON_NEGATIVE).performClick();
        waitFor(() -> sing.recorder != null, 20000);
        // The song's 440 Hz tone, a semitone lower.
        short[] instrument = samples(new File(sing.getFilesDir(), "instrument.pcm"));
        // A semitone down scales 440 Hz by 2^(-1/12), about 415.3 Hz; frequency counts the left
        // channel's rising zero crossings, with 10 Hz of slack.
        assertEquals(415.3, frequency(instrument, 0), 10);

        // Back finishes with RESULT_OK and releases both the track and the recorder.
        sing.onBackPressed();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, sing.at.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, sing.recorder.getState());
    }

    @Test
    public void upAsksBeforeLeaving() throws Exception {
        Sing sing = startSing().get();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> sing.recorder != null, 20000);

        // Up pauses playback and recording and asks with text43 before leaving.
        shadowOf(sing).clickMenuItem(android.R.id.home);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, sing.at.getPlayState());
        File recording = new File(sing.getFilesDir(), "recording.pcm");
        long paused = recording.length();
        Thread.sleep(300);
        assertTrue(recording.length() <= paused + 8192);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text43), message(dialog()));
        // The negative answer stays on the screen and resumes playback.
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sing.at.getPlayState());
        assertFalse(sing.isFinishing());

        shadowOf(sing).clickMenuItem(android.R.id.home);
        // The recorder is kept first, since after leaving sing.at is null and only this reference
        // can show the recorder was released.
        AudioRecord recorder = sing.recorder;
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
        assertNull(sing.at);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void cancelDuringTheRenderEndsTheScreen() throws Exception {
        // The render task waits until Cancel has been pressed, so Cancel lands during it.
        List<Runnable> render = new ArrayList<>();
        // Tasks are queued in render instead of run, so the render stays pending until Cancel has
        // been pressed and runs only then.
        ShadowPausedAsyncTask.overrideExecutor(render::add);
        Sing sing = startSing().get();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        render.forEach(Runnable::run);
        idle();
        assertTrue(sing.isFinishing());
        assertFalse(dialog().isShowing());
        assertNull(sing.recorder);
        // The track is not left playing, and no recorder was made.
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, sing.at.getPlayState());
    }

    @Test
    public void leavingThePausedScreenEndsTheSession() throws Exception {
        // Threads already running from earlier tests are removed below, so only this session's
        // count.
        Set<Thread> earlier = sessionThreads(Sing.class);
        ActivityController<Sing> screen = startSing();
        Sing sing = screen.get();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> sing.recorder != null, 20000);
        Set<Thread> session = sessionThreads(Sing.class);
        session.removeAll(earlier);
        assertFalse(session.isEmpty());

        // Paused, then the screen goes, as on a rotation.
        sing.playButton.performClick();
        // The screen is paused, stopped and destroyed in order, as the system ends a screen; its
        // session threads must all end within 5 seconds.
        screen.pause().stop().destroy();
        waitFor(() -> session.stream().noneMatch(Thread::isAlive), 5000);
        assertTrue(session.stream().noneMatch(Thread::isAlive));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, sing.recorder.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, sing.at.getState());
    }

    @Test
    public void aCoverThatCannotBeWrittenIsReportedNotRegistered() throws Exception {
        // A file where the covers' folder would be.
        File covers = new File(Environment.getExternalStorageDirectory(), "MyCovers");
        // A plain file named MyCovers takes the place of the covers' folder, so the save cannot
        // write the cover.
        covers.createNewFile();
        Sing sing = startSing().get();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        // Half a second of recording, 44100 * 4 / 2 bytes, is enough to save.
        waitFor(() -> new File(sing.getFilesDir(), "recording.pcm").length() > 44100 * 4 / 2, 20000);

        shadowOf(sing).clickMenuItem(R.id.save);
        idle();
        // The text_save_failed message is shown, and accepting it finishes the screen.
        waitForDialog(R.string.text_save_failed, 60000).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sing.isFinishing());
        // No cover is registered in the media store under the failed path.
        assertNoRowUnder(covers);
    }

    /**
     * Asserts that the media store holds no row for a file under that path.
     */
    static void assertNoRowUnder(File folder) {
        // DATA like "path%" matches the folder itself and every path that begins with it.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " like ?", new String[]{folder.getPath() + "%"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * The running threads in the code of a screen's session, such as its playback and recording
     * loops.
     */
    static Set<Thread> sessionThreads(Class<?> screen) {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A thread counts when any frame of its stack is in a nested or anonymous class of the
            // screen, whose class names begin with the screen's name and "$".
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(screen.getName() + "$"))
                    threads.add(thread);
        });
        return threads;
    }

    /**
     * Sing for the first song, with the intent InputLyrics builds.
     */
    ActivityController<Sing> startSing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sing.class);
        // Songs sorted by title, so the first is Alpha Song.
        intent.putExtra("song", SongListActivity.readSongs(RuntimeEnvironment.getApplication(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID, null, null, MediaStore.Audio.Media.TITLE).get(0));
        intent.putExtra("lyrics", "la la la");
        // setup takes the screen through create, start and resume; the controller is returned so a
        // test can end the screen later.
        ActivityController<Sing> sing = Robolectric.buildActivity(Sing.class, intent).setup();
        idle();
        return sing;
    }
}
