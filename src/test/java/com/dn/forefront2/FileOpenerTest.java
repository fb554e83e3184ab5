/*
 * Tests FileOpener, the screen that plays an audio file handed to the app through an ACTION_VIEW
 * intent. The open helper first checks that the package manager resolves that intent to
 * FileOpener, then builds and sets up the activity and lets posted work run. One test reads a
 * song's id and duration from the media store. It opens the song once by store id and once by file
 * path, then checks play, pause, seeking and closing. The other test checks that links that cannot
 * be played finish the screen.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class FileOpenerTest extends PhoneTestBase {

    @Test
    public void opensAPathOrAStoreIdAndPlaysPausesSeeksAndCloses() {
        File alpha = new File(Environment.getExternalStorageDirectory(), "Music/alpha.mp3");
        File beta = new File(Environment.getExternalStorageDirectory(), "Music/beta.mp3");
        long betaId;
        int alphaDuration;
        // Ordering by the DATA path puts alpha before beta. So the first row gives alpha's
        // duration and the second gives beta's id.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.DATA + " IN (?, ?)",
                new String[]{alpha.getPath(), beta.getPath()}, MediaStore.Audio.Media.DATA)) {
            c.moveToFirst();
            alphaDuration = c.getInt(1);
            c.moveToNext();
            betaId = c.getLong(0);
        }
        // A content link ending in beta's store id; the opener must map it back to beta's file,
        // which the data source check proves.
        FileOpener byId = open(Uri.parse("content://media/external/audio/media/" + betaId));
        assertEquals(DataSource.toDataSource(beta.getPath()), shadowOf(byId.mp).getDataSource());
        assertTrue(byId.mp.isPlaying());
        assertEquals("Beta Song", byId.title.getText().toString());
        // Leaving the screen must also remove the progress updater from the handler, or it would
        // keep running for a closed screen.
        byId.onBackPressed();
        assertFalse(byId.handler.hasCallbacks(byId.songUpdaterRunnable));

        FileOpener opener = open(Uri.fromFile(alpha));
        assertEquals("Alpha Song", opener.title.getText().toString());
        assertEquals("Ann", opener.artist.getText().toString());
        assertTrue(opener.mp.isPlaying());
        // The seek bar's maximum must equal the duration the store holds for the file.
        assertEquals(alphaDuration, opener.songProgress.getMax());
        ImageView play = (ImageView) opener.findViewById(R.id.play_icon);
        // Each click toggles playback and swaps the icon between the play and pause drawables.
        play.performClick();
        assertFalse(opener.mp.isPlaying());
        assertEquals(R.drawable.play_notification, image(play));
        play.performClick();
        assertTrue(opener.mp.isPlaying());
        assertEquals(R.drawable.pause_notification, image(play));

        // Setting the progress alone does not seek. The seek happens in onStopTrackingTouch,
        // called here as when a finger lifts off the bar.
        opener.songProgress.setProgress(1500);
        shadowOf(opener.songProgress).getOnSeekBarChangeListener().onStopTrackingTouch(opener.songProgress);
        idle();
        assertEquals(1500, opener.mp.getCurrentPosition());

        ((ViewGroup) play.getParent()).getChildAt(2).performClick();
        // The preceding click on the third child of the play icon's parent closes the screen: the
        // activity finishes and the player ends in the END state.
        assertTrue(opener.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(opener.mp).getState());
    }

    /**
     * A missing file, an id that the store doesn't know and a link without an id close the screen.
     */
    @Test
    public void aFileItCannotPlayClosesIt() {
        // The three cases are a path to a file that does not exist, a numeric id the store does
        // not hold, and a last segment that is not a number.
        for (Uri uri : new Uri[]{Uri.fromFile(stored("Music/none.mp3")),
                Uri.parse("content://media/external/audio/media/999"), Uri.parse("content://media/external/audio/media/none")})
            assertTrue(open(uri).isFinishing());
    }

    /**
     * Sends the file to the app as another app would, to the screen the system picks for it.
     */
    static FileOpener open(Uri uri) {
        // The type is set with the data so resolution matches an outside app's intent.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
        // This assertion makes the check cover the activity's intent filter, not only the class.
        assertEquals(FileOpener.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        FileOpener opener = Robolectric.buildActivity(FileOpener.class, view).setup().get();
        // Lets posted work run before the caller asserts.
        idle();
        return opener;
    }
}
