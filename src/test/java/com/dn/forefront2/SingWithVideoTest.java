/*
 * Robolectric tests of the sing-over-video screen. Each test reaches the screen in one of two
 * ways: from the main screen's video list through the lyrics screen, or straight from an intent
 * built by singOver. It then checks recording, playback and the muted video, and how the session
 * ends. The saving tests wait for recording.pcm in the files dir to pass a byte count, press Save
 * and wait for a result dialog. They then check the cover under MyCovers on external storage and
 * its media store row. The ending tests check that Back or destroying the screen leaves the
 * AudioTrack and AudioRecord uninitialized and stops the session's threads.
 */
package com.dn.forefront2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dn.forefront2.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Set;

public class SingWithVideoTest extends PhoneTestBase {

    @Test
    public void singsOverTheMutedVideoAndSavesTheCover() throws Exception {
        MainActivity main = launchMain();
        // The stored name "Zoe" is what the cover's file name and title end with below; the
        // extension-less test, which stores no name, expects "Unknown" instead.
        main.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("name", "Zoe").commit();
        shadowOf(main).clickMenuItem(R.id.videos);
        idle();
        row((RecyclerView) main.findViewById(R.id.video_list), 0).findViewById(R.id.container01).performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        InputLyrics lyrics = next(main, InputLyrics.class);
        ((EditText) lyrics.findViewById(R.id.lyrics)).setText("la la la");
        button(lyrics, "Sing").performClick();
        SingWithVideo sing = next(lyrics, SingWithVideo.class);
        assertEquals("la la la", sing.lyricsView.getText().toString());

        Phone.addTrack(new File(sing.getFilesDir(), "song.mp3").getPath(), 44100);
        dialog().getButton(BUTTON_POSITIVE).performClick();
        File recording = new File(sing.getFilesDir(), "recording.pcm");
        // 44100 * 4 bytes count as one second of recording (singOver waits for half of it), so
        // this waits for more than 176400 * 3 / 2 = 264600 bytes, one and a half seconds, polling
        // for up to 30 seconds.
        waitFor(() -> recording.length() > 44100 * 4 * 3 / 2, 30000);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sing.audioTrack.getPlayState());
        ShadowVideoView video = shadowOf(sing.videoView);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The test calls the video's prepared listener itself with a fresh MediaPlayer, so the
        // volumes the screen sets on it can be read back; both must be 0.
        MediaPlayer player = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(player);
        assertEquals(0, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0, shadowOf(player).getRightVolume(), 0);

        button(sing, "Save").performClick();
        // Saving may take up to 60 seconds; the dialog is kept because its positive button is what
        // closes the screen at the end.
        AlertDialog done = waitForDialog(R.string.text46, 60000);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        // The cover's name is the clip's name without its extension, then " cover by ", then the
        // singer's stored name.
        File cover = new File(Environment.getExternalStorageDirectory(), "MyCovers/clip cover by Zoe.mp3");
        assertTrue(cover.length() > 0);
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{cover.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clip cover by Zoe", c.getString(0));
            // The duration in milliseconds is only bounded loosely, between 500 and 5000, because
            // recording goes on for a varying time past the 1.5 seconds waited for before Save.
            assertTrue(c.getLong(1) > 500 && c.getLong(1) < 5000);
        }
        done.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
    }

    @Test
    public void backEndsTheSessionAndTheVideo() throws Exception {
        // Back is pressed while the session is recording, about half a second in.
        SingWithVideo sing = singOver("clip.mp4").get();
        sing.onBackPressed();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
        assertEquals(ShadowVideoView.STOP, shadowOf(sing.videoView).getCurrentVideoState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, sing.audioTrack.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, sing.recorder.getState());
    }

    @Test
    public void leavingTheScreenEndsTheSession() throws Exception {
        // Threads are taken before and after the session starts; removing the earlier set keeps
        // only those this session started, so threads left by other tests don't count.
        Set<Thread> earlier = SingTest.sessionThreads(SingWithVideo.class);
        ActivityController<SingWithVideo> screen = singOver("clip.mp4");
        Set<Thread> session = SingTest.sessionThreads(SingWithVideo.class);
        session.removeAll(earlier);
        assertFalse(session.isEmpty());

        // The screen goes, as on a rotation.
        screen.pause().stop().destroy();
        waitFor(() -> session.stream().noneMatch(Thread::isAlive), 5000);
        // Asserted again after the wait, so the test fails if any session thread outlived the 5
        // seconds.
        assertTrue(session.stream().noneMatch(Thread::isAlive));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, screen.get().recorder.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, screen.get().audioTrack.getState());
    }

    @Test
    public void aVideoNamedWithoutAnExtensionGivesItsNameToTheCover() throws Exception {
        // The display name has no extension, so the whole name "clip" goes into the cover's name.
        SingWithVideo sing = singOver("clip").get();
        button(sing, "Save").performClick();
        waitForDialog(R.string.text46, 60000);
        assertTrue(stored("MyCovers/clip cover by Unknown.mp3").length() > 0);
    }

    @Test
    public void aCoverThatCannotBeWrittenIsReportedNotRegistered() throws Exception {
        // A file where the covers' folder would be.
        File covers = stored("MyCovers");
        // createNewFile makes a plain file at the MyCovers path, so no cover can be written inside
        // it; the screen must show R.string.text_save_failed, finish after its button, and leave
        // no store row under that path.
        covers.createNewFile();
        SingWithVideo sing = singOver("clip.mp4").get();
        button(sing, "Save").performClick();
        waitForDialog(R.string.text_save_failed, 60000).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sing.isFinishing());
        SingTest.assertNoRowUnder(covers);
    }

    /**
     * A session over the clip under that display name, once half a second is recorded.
     */
    ActivityController<SingWithVideo> singOver(String name) throws Exception {
        launchMain();
        Video video = new Video();
        // The path is always the stored clip.mp4 and only the display name varies, so tests can
        // see how the cover's name is derived from it.
        video.setPath(stored("Movies/clip.mp4").getPath());
        video.setDisplayName(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingWithVideo.class)
                .putExtra("video", video).putExtra("lyrics", "");
        ActivityController<SingWithVideo> screen = Robolectric.buildActivity(SingWithVideo.class, intent).setup();
        idle();
        Phone.addTrack(new File(screen.get().getFilesDir(), "song.mp3").getPath(), 44100);
        dialog().getButton(BUTTON_POSITIVE).performClick();
        File recording = new File(screen.get().getFilesDir(), "recording.pcm");
        // 44100 * 4 / 2 = 88200 bytes, the half second the method's comment names.
        waitFor(() -> recording.length() > 44100 * 4 / 2, 30000);
        return screen;
    }
}
