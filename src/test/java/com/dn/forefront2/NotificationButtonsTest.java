/*
 * Starts Beta Song from the main screen, then presses the media notification's actions by index, 0
 * to 4, and checks the service's stored shuffle and repeat modes, its current song, whether its
 * player plays, and the icons on the notification and the main screen.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static com.dn.forefront2.MusicServiceTest.notification;
import static com.dn.forefront2.MusicServiceTest.press;

import org.junit.Test;

/**
 * The media notification's five buttons reach the service through its receiver.
 */
public class NotificationButtonsTest extends PhoneTestBase {

    @Test
    public void eachButtonChangesTheServicesState() throws Exception {
        MainActivity main = launchMain();
        listen(main, 1);
        assertEquals("Beta Song", service.currentSong.getTitle());

        press(0);
        assertEquals(2, service.sp.getInt("shuffle", 1));
        assertEquals(R.drawable.shuffle_on_main, notification().actions[0].icon);
        // Two presses of action 4 leave the stored repeat mode at 3.
        press(4);
        press(4);
        assertEquals(3, service.sp.getInt("repeat", 1));
        press(1);
        assertEquals("Alpha Song", service.currentSong.getTitle());
        // From Alpha, two presses of action 3 reach Delta.
        press(3);
        press(3);
        assertEquals("Delta Song", service.currentSong.getTitle());
        press(2);
        assertFalse(service.mp.isPlaying());
        assertEquals(R.drawable.ic_stat_play_arrow, notification().actions[2].icon);
        press(2);
        assertTrue(service.mp.isPlaying());
        assertEquals(R.drawable.pause_main, image(MainActivity.playIcon));
    }
}
