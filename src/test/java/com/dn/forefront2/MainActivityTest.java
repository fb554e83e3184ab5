/*
 * Launches the main screen and checks that it lists the store's four songs. It then follows both
 * answers of the dialog a song tap opens. The negative answer opens SongPlayer, with the service
 * playing and the last-title bar updated. The positive answer stops playback and starts an
 * activity for result with request code 1238.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends PhoneTestBase {

    @Test
    public void listsTheStoresSongsAndAsksToSingOrListen() {
        MainActivity main = launchMain();
        assertEquals(4, main.list.getAdapter().getItemCount());
        TextView title = (TextView) row(main.list, 0).findViewById(R.id.title);
        assertEquals("Alpha Song", title.getText().toString());

        // Row 1 is Beta Song; the negative button is the Listen answer.
        row(main.list, 1).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        SongPlayer player = next(main, SongPlayer.class);
        assertEquals("Beta Song", player.title.getText().toString());
        assertTrue(service.mp.isPlaying());
        // The main screen's bar shows the title now playing.
        assertEquals("Beta Song", main.lastTitle.getText().toString());

        row(main.list, 0).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Choosing Sing must stop the service's playback before the next screen opens.
        assertFalse(service.mp.isPlaying());
        assertEquals(1238, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
