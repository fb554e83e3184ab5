/*
 * Robolectric tests of the song player screen and the music service behind it. They cover next and
 * previous wrapping around, and the repeat and shuffle modes kept in the "data" preferences. They
 * also cover what plays when a song ends, and reopening the player from the main screen's player
 * bar. listen(position) launches the main screen, keeps it in main and opens the player on that
 * row. plays then checks that the screen's title, the service's current song, its player's data
 * source and both play icons agree.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class SongPlayerTest extends PhoneTestBase {

    /**
     * Set by listen so tests can reach the main screen's views after opening the player.
     */
    MainActivity main;

    SongPlayer listen(int position) {
        main = launchMain();
        return listen(main, position);
    }

    /**
     * The service's player plays (or holds) the song of that title, and the player screen shows it.
     */
    void plays(SongPlayer player, String title, boolean playing) {
        assertEquals(title, player.title.getText().toString());
        assertEquals(title, service.currentSong.getTitle());
        assertEquals(DataSource.toDataSource(service.currentSong.getPath()), shadowOf(service.mp).getDataSource());
        assertEquals(playing, service.mp.isPlaying());
        assertEquals(playing ? R.drawable.pause : R.drawable.play, image(player.playButton));
        // The main screen's play icon is checked too, so both screens must show the same state.
        assertEquals(playing ? R.drawable.pause_main : R.drawable.play_main, image(MainActivity.playIcon));
    }

    static SharedPreferences data(Context context) {
        return context.getSharedPreferences("data", 0);
    }

    @Test
    public void nextAndPreviousWrapAround() {
        SongPlayer player = listen(3);
        plays(player, "Gamma Song", true);
        player.nextButton.performClick();
        idle();
        plays(player, "Alpha Song", true);
        assertEquals("Alpha Song", main.lastTitle.getText().toString());
        player.prevButton.performClick();
        idle();
        plays(player, "Gamma Song", true);
    }

    @Test
    public void repeatCyclesAndShuffleToggles() {
        SongPlayer player = listen(0);
        int[] images = {R.drawable.repeat_off, R.drawable.repeat_one, R.drawable.repeat_all};
        // Three clicks move repeat through 2, 3 and back to 1, so it starts at 1; each value n
        // shows images[n - 1], e.g. 3 shows repeat_all.
        for (int repeat : new int[]{2, 3, 1}) {
            player.findViewById(R.id.repeat_button).performClick();
            assertEquals(repeat, data(player).getInt("repeat", 0));
            assertEquals(images[repeat - 1], image(player.repeatImage));
        }
        player.findViewById(R.id.shuffle_button).performClick();
        // Shuffle is stored as 2 when on and 1 when off.
        assertEquals(2, data(player).getInt("shuffle", 0));
        assertEquals(R.drawable.shuffle_on, image(player.shuffleImage));
        player.findViewById(R.id.shuffle_button).performClick();
        assertEquals(1, data(player).getInt("shuffle", 0));
        assertEquals(R.drawable.shuffle_off, image(player.shuffleImage));
    }

    @Test
    public void withRepeatAllTheNextSongPlaysAtTheEnd() {
        SongPlayer player = listen(0);
        player.findViewById(R.id.repeat_button).performClick();
        player.findViewById(R.id.repeat_button).performClick();
        // Two clicks set repeat to 3, repeat all; moving the main looper on 2.5 seconds takes
        // playback past the first song's end, so the next song in the list, Beta, must be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        plays(player, "Beta Song", true);
    }

    @Test
    public void reopeningRestoresTheSavedSongAndList() {
        SongPlayer player = listen(1);
        player.nextButton.performClick();
        idle();
        player.finish();
        main.findViewById(R.id.player_bar).performClick();
        SongPlayer reopened = next(main, SongPlayer.class);
        // Opened from the player bar, the screen gets just_open and must show the song current
        // when the player closed: Delta, one past position 1. Next then gives Gamma, so the list
        // order is restored too.
        assertTrue(reopened.getIntent().getBooleanExtra("just_open", false));
        plays(reopened, "Delta Song", true);
        reopened.nextButton.performClick();
        idle();
        plays(reopened, "Gamma Song", true);
    }

    @Test
    public void completionRulesOfThePlayerScreen() {
        SongPlayer player = listen(3);
        modes(1, 2);
        complete();
        plays(player, "Gamma Song", true);
        modes(1, 3);
        complete();
        plays(player, "Alpha Song", true);
        MusicServiceTest.shows("Ann", "Alpha Song", service);
        modes(2, 1);
        complete();
        // The expected title is read from the screen's own list and index, so the service and
        // screen must agree on whatever song follows.
        plays(player, player.songs.get(player.songIndex).getTitle(), true);
        modes(1, 1);
        String title = service.currentSong.getTitle();
        complete();
        // With both modes at 1 nothing follows: the same song stays, stopped, and a toast says so.
        plays(player, title, false);
        assertEquals("All is off", ShadowToast.getTextOfLatestToast());
    }
}
