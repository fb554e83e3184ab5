package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

public class MusicServiceTest extends PhoneTestBase {

    MainActivity main;

    /**
     * Main screen, tap the song at that position of the list (Alpha, Beta, Delta, Gamma), Listen.
     */
    ActivityController<SongPlayer> listen(int position) {
        main = launchMain();
        row(main.list, position).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ActivityController<SongPlayer> player = Robolectric.buildActivity(SongPlayer.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return player;
    }

    static Notification notification() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * The notification shows the song's artist and title, with the five buttons, whose broadcasts
     * reach the given service.
     */
    static void shows(String artist, String title, MusicService service) {
        Notification notification = notification();
        assertEquals(artist, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String[] actions = {MusicService.ACTION_SHUFFLE_SONG, MusicService.ACTION_PREV_SONG,
                MusicService.ACTION_PLAY_SONG, MusicService.ACTION_NEXT_SONG, MusicService.ACTION_REPEAT_SONG};
        assertEquals(5, notification.actions.length);
        for (int i = 0; i < 5; i++) {
            Intent intent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(actions[i], intent.getAction());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)
                    .contains(service.notificationReceiver));
        }
    }

    @Test
    public void theNotificationShowsTheCurrentSongWithItsButtons() {
        SongPlayer player = listen(1).get();
        shows("Ben", "Beta Song", service);
        assertEquals(R.drawable.ic_stat_pause, notification().actions[2].getIcon().getResId());
        player.nextButton.performClick();
        idle();
        shows("Dan", "Delta Song", service);
    }

    @Test
    public void aNewServiceRestoresTheLatestSong() {
        listen(1);
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        MusicService restarted = Robolectric.setupService(MusicService.class);
        assertEquals("Beta Song", restarted.currentSong.getTitle());
        shows("Ben", "Beta Song", restarted);
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SongPlayer.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("just_open", false));
    }

    void complete() {
        shadowOf(service.mp).invokeCompletionListener();
        idle();
    }

    void modes(int shuffle, int repeat) {
        main.getSharedPreferences("data", 0).edit().putInt("shuffle", shuffle).putInt("repeat", repeat).commit();
    }

    void plays(String title, boolean playing) {
        assertEquals(title, service.currentSong.getTitle());
        assertEquals(DataSource.toDataSource(service.currentSong.getPath()), shadowOf(service.mp).getDataSource());
        assertEquals(playing, service.mp.isPlaying());
        assertEquals(playing ? R.drawable.pause_main : R.drawable.play_main,
                image(MainActivity.playIcon));
        assertEquals(title, main.lastTitle.getText().toString());
    }

    @Test
    public void completionRulesWithoutThePlayerScreen() {
        listen(3).pause().stop().destroy();
        SongPlayer.instance = null;
        service.playPrevSong();
        idle();
        plays("Delta Song", true);
        assertSame(service.completionListener, shadowOf(service.mp).getOnCompletionListener());
        modes(1, 2);
        complete();
        plays("Delta Song", true);
        modes(1, 3);
        complete();
        plays("Gamma Song", true);
        complete();
        plays("Alpha Song", true);
        modes(2, 1);
        complete();
        assertTrue(service.songs.contains(service.currentSong));
        plays(service.songs.get(service.songIndex).getTitle(), true);
        modes(1, 1);
        String title = service.currentSong.getTitle();
        complete();
        plays(title, false);
    }
}
