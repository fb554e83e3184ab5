/*
 * Robolectric tests of the video grid, the video player screen and its seek bar. The grid is
 * reached through the main screen's videos menu item and lists the store's videos. Tapping a row's
 * container01 raises a sing-or-listen dialog whose negative button opens VideoPlayer, while
 * container02 opens a menu with delete. The tests also check thumbnail loading, the player's
 * controls hiding after three seconds, and the seek bar no longer updating once the player is
 * destroyed.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dn.forefront2.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class VideoTest extends PhoneTestBase {

    @Test
    public void listsTheStoresVideosAndDeletesOne() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        File bravo = new File(clip.getParentFile(), "bravo.mp4");
        Files.copy(clip.toPath(), bravo.toPath());
        // A copy of the clip is added to the store as bravo, so the grid has two rows, with bravo
        // listed before clip.
        Phone.scan(bravo);
        MainActivity main = launchMain();
        RecyclerView grid = showVideos(main);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("bravo", text(grid, 0, R.id.title));
        assertEquals("clip", text(grid, 1, R.id.title));
        ImageView preview = (ImageView) row(grid, 1).findViewById(R.id.preview);
        // The placeholder gives way to a thumbnail as wide as the video; Picasso hands its results
        // on in batches after a delay, so the clock moves on.
        for (int i = 0; i < 100 && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() != 160; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        row(grid, 1).findViewById(R.id.container02).performClick();
        // Deleting must remove the row, the store row and the file, leaving only bravo.
        tapMenuItem(R.id.delete);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("bravo", text(grid, 0, R.id.title));
        try (Cursor c = grid.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(bravo.getPath(), c.getString(0));
        }
        assertFalse(clip.exists());

        VideoPlayer player = listen(grid, 0);
        // The player's label shows the file name with its extension, unlike the grid's title.
        assertEquals("bravo.mp4", player.videoName.getText().toString());
        assertEquals(bravo.getPath(), shadowOf(player.videoView).getVideoPath());
        assertTrue(player.videoView.isPlaying());

        shadowOf(main).clickMenuItem(R.id.folders);
        idle();
        // After the delete, the first folder row counts one item.
        assertEquals("1 item", text((RecyclerView) main.folderFragment.getView().findViewById(R.id.file_list), 0, R.id.desc));

        // The grid shown again loads its thumbnails on the same threads.
        long dispatchers = dispatchers();
        showVideos(main);
        // Counts live threads named Picasso-Dispatcher; showing the grid again must not add any.
        assertEquals(dispatchers, dispatchers());
    }

    @Test
    public void playerPausesPlaysAndHidesItsControlsTillATap() {
        VideoPlayer player = listen(showVideos(launchMain()), 0);
        ImageView play = (ImageView) player.findViewById(R.id.play_icon);
        play.performClick();
        assertFalse(player.videoView.isPlaying());
        assertEquals(R.drawable.play_white, image(play));
        play.performClick();
        assertTrue(player.videoView.isPlaying());
        assertEquals(R.drawable.pause_white, image(play));

        View toolbar = player.findViewById(R.id.toolbar), controls = player.findViewById(R.id.container01);
        // At 2900 ms the controls still show; 100 ms later, at 3000 ms, both toolbar and controls
        // hide, and a touch-down on the video container brings them back.
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        View container = player.findViewById(R.id.video_container);
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void seekBarFollowsThePlaybackTillThePlayerCloses() {
        MainActivity main = launchMain();
        row(showVideos(main), 0).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                shadowOf(main).getNextStartedActivity()).setup();
        VideoPlayer player = controller.get();
        // After a second of looper time the bar reads 40 for a position of 40; after destroy, a
        // seek to 70 must leave it at 40, so the updates end with the screen.
        player.videoView.seekTo(40);
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(40, player.videoProgress.getProgress());
        controller.pause().stop().destroy();
        player.videoView.seekTo(70);
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(40, player.videoProgress.getProgress());
    }

    static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /**
     * Taps a video and answers the sing-or-listen dialog with Listen.
     */
    static VideoPlayer listen(RecyclerView grid, int position) {
        row(grid, position).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The grid's context is cast to MainActivity, so the grid must belong to the main screen.
        return next((MainActivity) grid.getContext(), VideoPlayer.class);
    }

    /**
     * Selects the videos menu item, lets the main looper run so the grid is shown, then returns
     * it.
     */
    static RecyclerView showVideos(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.videos);
        idle();
        return (RecyclerView) main.findViewById(R.id.video_list);
    }
}
