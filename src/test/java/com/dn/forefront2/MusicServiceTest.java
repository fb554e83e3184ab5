/*
 * Tests MusicService, which plays songs in the background and posts notification 1 with shuffle,
 * previous, play, next and repeat actions. It also applies the completion rules with no screen
 * open. listen opens SongPlayer from the main list, shows checks the notification's text and that
 * each action reaches the given service's receiver, and press sends an action's PendingIntent. A
 * process restart is simulated by destroying the service and clearing static instance and icon
 * fields. Notifications are also cancelled before a new service is started.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dn.forefront2.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

public class MusicServiceTest extends PhoneTestBase {

    /**
     * Set by listen so that plays can read the main screen's last-title bar.
     */
    MainActivity main;

    /**
     * Main screen, tap the song at that position of the list (Alpha, Beta, Delta, Gamma), Listen.
     */
    ActivityController<SongPlayer> listen(int position) {
        main = launchMain();
        row(main.list, position).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The intent the main screen started is built into a real SongPlayer. The controller is
        // returned so callers can drive its lifecycle down to destroy.
        ActivityController<SongPlayer> player = Robolectric.buildActivity(SongPlayer.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return player;
    }

    static Notification notification() {
        Application app = RuntimeEnvironment.getApplication();
        // Only notification id 1 is read; the service's notification is expected there.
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
        // The order matches the notification's action indices: press(0) is shuffle, 1 previous, 2
        // play, 3 next and 4 repeat.
        String[] actions = {MusicService.ACTION_SHUFFLE_SONG, MusicService.ACTION_PREV_SONG,
                MusicService.ACTION_PLAY_SONG, MusicService.ACTION_NEXT_SONG, MusicService.ACTION_REPEAT_SONG};
        assertEquals(5, notification.actions.length);
        for (int i = 0; i < 5; i++) {
            Intent intent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(actions[i], intent.getAction());
            // The receiver checked belongs to the given service instance, so after a restart the
            // new service handles the buttons.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)
                    .contains(service.notificationReceiver));
        }
    }

    @Test
    public void theNotificationShowsTheCurrentSongWithItsButtons() {
        SongPlayer player = listen(1).get();
        shows("Ben", "Beta Song", service);
        // While a song plays, action 2 shows the pause icon.
        assertEquals(R.drawable.ic_stat_pause, notification().actions[2].getIcon().getResId());
        player.nextButton.performClick();
        idle();
        shows("Dan", "Delta Song", service);
    }

    /**
     * The play icon does nothing before any song has played. Beta Song is then played from the
     * main list, and the app's process ends: a new one starts the service alone, which restores
     * the song, and each button works without a screen, as does the player that the notification
     * opens.
     */
    @Test
    public void aNewServiceRestoresTheLatestSongAndItsButtonsWorkWithoutAScreen() throws Exception {
        launchMain();
        MainActivity.playIcon.performClick();
        idle();
        // With no song played yet, the play icon leaves the service without a player.
        assertNull(service.mp);
        // The player screen is destroyed and the static fields are cleared, as a fresh process
        // would start with them null.
        listen(1).pause().stop().destroy();
        service.onDestroy();
        MainActivity.instance = null;
        MainActivity.playIcon = null;
        SongPlayer.instance = null;
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        service = Phone.startMusicService();
        // The new service has read back the latest song, Beta, with no screen involved.
        assertEquals("Beta Song", service.currentSong.getTitle());
        shows("Ben", "Beta Song", service);
        // Shuffle and repeat are each pressed twice, and the play action keeps its play-arrow
        // icon, so neither button starts playback.
        press(0);
        assertEquals(R.drawable.ic_stat_play_arrow, notification().actions[2].getIcon().getResId());
        press(0);
        press(4);
        press(4);
        assertEquals(R.drawable.ic_stat_play_arrow, notification().actions[2].getIcon().getResId());
        // Play starts the restored song from its file.
        press(2);
        assertTrue(service.mp.isPlaying());
        assertEquals(DataSource.toDataSource(stored("Music/beta.mp3").getPath()), shadowOf(service.mp).getDataSource());
        // On completion, playback moves to the next song in list order (Alpha, Beta, Delta,
        // Gamma): here Delta.
        complete();
        assertEquals("Delta Song", service.currentSong.getTitle());
        assertTrue(service.mp.isPlaying());
        press(2);
        assertFalse(service.mp.isPlaying());
        // Next from Delta gives Gamma; previous then returns to Delta, and playback is running
        // again.
        press(3);
        shows("Ann", "Gamma Song", service);
        press(1);
        shows("Dan", "Delta Song", service);
        assertTrue(service.mp.isPlaying());

        // The content intent carries just_open. A player built from it shows the service's current
        // song, Delta, and its buttons drive that playback.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("just_open", false));
        SongPlayer player = Robolectric.buildActivity(SongPlayer.class, open).setup().get();
        idle();
        assertEquals("Delta Song", player.title.getText().toString());
        assertEquals("Dan", player.artist.getText().toString());
        player.playButton.performClick();
        assertFalse(service.mp.isPlaying());
        player.nextButton.performClick();
        idle();
        assertEquals("Gamma Song", player.title.getText().toString());
        player.prevButton.performClick();
        idle();
        assertEquals("Delta Song", player.title.getText().toString());
        assertTrue(service.mp.isPlaying());
    }

    /**
     * Next in the notification, with no screen, to a song whose file is gone: the notification shows
     * it, and nothing plays.
     */
    @Test
    public void aSongThatCannotBeReadIsNotStarted() throws Exception {
        // Alpha is played from the list, then its screen is closed.
        listen(0).pause().stop().destroy();
        SongPlayer.instance = null;
        // Beta follows Alpha, so deleting it makes the next song unreadable.
        assertTrue(stored("Music/beta.mp3").delete());
        press(3);
        shows("Ben", "Beta Song", service);
        // The notification still moves to Beta, but the player does not start.
        assertFalse(service.mp.isPlaying());
    }

    /**
     * Taps a button of the notification.
     */
    static void press(int button) throws Exception {
        // Sending fires the action's broadcast; idle lets it be delivered.
        notification().actions[button].actionIntent.send();
        idle();
    }

    /**
     * Checks that the service's song, the player's data source, the main play icon and the
     * last-title bar all agree.
     */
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
        SongPlayer closed = listen(3).pause().stop().destroy().get();
        // Destroying the player screen must leave its progress updater with no pending messages or
        // callbacks.
        assertFalse(closed.songProgressUpdater.hasMessagesOrCallbacks());
        SongPlayer.instance = null;
        // From Gamma, position 3, previous gives Delta.
        service.playPrevSong();
        idle();
        plays("Delta Song", true);
        // The player must report to the service's own completion listener even with no screen.
        assertSame(service.completionListener, shadowOf(service.mp).getOnCompletionListener());
        modes(1, 2);
        complete();
        // Under the first modes set, completion replays the same song.
        plays("Delta Song", true);
        modes(1, 3);
        complete();
        // Under the next modes, completion advances, and from Gamma it wraps round to Alpha.
        plays("Gamma Song", true);
        shows("Ann", "Gamma Song", service);
        complete();
        plays("Alpha Song", true);
        modes(2, 1);
        complete();
        // Here the next song is a pick the test cannot predict. It only checks that the song is in
        // the list and sits at songIndex.
        assertTrue(service.songs.contains(service.currentSong));
        plays(service.songs.get(service.songIndex).getTitle(), true);
        modes(1, 1);
        String title = service.currentSong.getTitle();
        complete();
        // Under the last modes, completion keeps the same song and stops playing.
        plays(title, false);
    }
}
