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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SingTest extends PhoneTestBase {

    @Test
    public void singsOverTheBackingTrackAndSavesTheCover() throws Exception {
        MainActivity main = launchMain();
        row(main.list, 0).findViewById(R.id.container01).performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        InputLyrics lyrics = next(main, InputLyrics.class);
        button(lyrics, "Sing").performClick();
        Sing sing = next(lyrics, Sing.class);
        assertEquals("Alpha Song", sing.title.getText().toString());

        dialog().getButton(BUTTON_POSITIVE).performClick();
        File recording = new File(sing.getFilesDir(), "recording.pcm");
        waitFor(() -> recording.length() > 44100 * 4, 20000);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sing.at.getPlayState());
        // Both channels of the song carry the same tone, as a voice in the middle would: removed.
        short[] instrument = pcm(new File(sing.getFilesDir(), "instrument.pcm"));
        assertTrue(instrument.length > 44100 * 2);
        assertEquals(0, loudest(instrument));

        sing.playButton.performClick();
        assertEquals(R.drawable.play, shadowOf(sing.playButton.getDrawable()).getCreatedFromResId());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, sing.at.getPlayState());
        long paused = recording.length();
        Thread.sleep(300);
        assertTrue(recording.length() <= paused + 8192);
        sing.playButton.performClick();
        assertEquals(R.drawable.pause, shadowOf(sing.playButton.getDrawable()).getCreatedFromResId());
        waitFor(() -> recording.length() > 44100 * 4 * 2, 20000);

        shadowOf(sing).clickMenuItem(R.id.save);
        idle();
        File cover = new File(Environment.getExternalStorageDirectory(), "MyCovers/Ann - Alpha Song cover by Unknown.mp3");
        AlertDialog done = waitForDialog(R.string.text46, 60000);
        assertTrue(cover.length() > 0);
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{cover.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Alpha Song cover by Unknown", c.getString(0));
            assertEquals("Ann", c.getString(1));
            assertTrue(c.getLong(2) > 500 && c.getLong(2) < 5000);
        }
        done.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());

        shadowOf(main).receiveResult(lyrics.getIntent(), shadowOf(lyrics).getResultCode(), null);
        assertEquals(1, main.records.size());
        assertEquals(cover.getPath(), main.records.get(0).getPath());
    }

    @Test
    public void theKeyGoesToTheRenderNoKeepsTheVocalsAndBackEndsTheSession() throws Exception {
        Sing sing = startSing();
        AlertDialog keyDialog = dialog();
        keyDialog.findViewById(R.id.up_container).performClick();
        keyDialog.findViewById(R.id.up_container).performClick();
        keyDialog.findViewById(R.id.down_container).performClick();
        assertEquals("1", ((TextView) keyDialog.findViewById(R.id.key)).getText().toString());
        keyDialog.getButton(BUTTON_NEGATIVE).performClick();
        waitFor(() -> sing.recorder != null, 20000);
        // The song's 440 Hz tone, kept, a semitone higher.
        assertEquals(466.2, frequency(pcm(new File(sing.getFilesDir(), "instrument.pcm"))), 10);

        sing.onBackPressed();
        assertTrue(sing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, sing.at.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, sing.recorder.getState());
    }

    @Test
    public void upAsksBeforeLeaving() throws Exception {
        Sing sing = startSing();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> sing.recorder != null, 20000);

        shadowOf(sing).clickMenuItem(android.R.id.home);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, sing.at.getPlayState());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text43), message(dialog()));
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sing.at.getPlayState());
        assertFalse(sing.isFinishing());

        shadowOf(sing).clickMenuItem(android.R.id.home);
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
        List<Runnable> render = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(render::add);
        Sing sing = startSing();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        render.forEach(Runnable::run);
        idle();
        assertTrue(sing.isFinishing());
        assertFalse(dialog().isShowing());
        assertNull(sing.recorder);
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, sing.at.getPlayState());
    }

    /**
     * Sing for the first song, with the intent InputLyrics builds.
     */
    Sing startSing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sing.class);
        intent.putExtra("song", SongListActivity.readSongs(RuntimeEnvironment.getApplication(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID, null, null, MediaStore.Audio.Media.TITLE).get(0));
        intent.putExtra("lyrics", "la la la");
        Sing sing = Robolectric.buildActivity(Sing.class, intent).setup().get();
        idle();
        return sing;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the latest dialog shows the message, and returns it.
     */
    static AlertDialog waitForDialog(int message, long millis) throws InterruptedException {
        waitFor(() -> message(dialog()).equals(RuntimeEnvironment.getApplication().getString(message)), millis);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), message(dialog()));
        return dialog();
    }

    static String message(AlertDialog dialog) {
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * The button of a screen that shows the text.
     */
    static View button(Activity activity, String text) {
        return button(activity.getWindow().getDecorView(), text);
    }

    static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static short[] pcm(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * The pitch of the left channel, from its first to its last upward zero crossing.
     */
    static double frequency(short[] stereo) {
        int first = -1, last = -1, crossings = 0;
        for (int i = 2; i < stereo.length; i += 2)
            if (stereo[i - 2] < 0 && stereo[i] >= 0) {
                if (first < 0)
                    first = i;
                last = i;
                crossings++;
            }
        return (crossings - 1) * 44100.0 * 2 / (last - first);
    }

    static int loudest(short[] samples) {
        int loudest = 0;
        for (short sample : samples)
            loudest = Math.max(loudest, Math.abs(sample));
        return loudest;
    }
}
