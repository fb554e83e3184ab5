/*
 * Robolectric tests of the per-song menu on the main screen's list: adding to playlists and
 * favourites, deleting, editing tags, setting a ringtone and showing info. Each test opens the
 * menu with songMenu, answers any dialog and runs the main looper with idle. It then checks the
 * outcome in one of three places: the media store through the static query helpers at the bottom,
 * favorites.xml in the files dir, or the latest toast. The helper song is also used from
 * TagEditorTest to look up a listed song's store id.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class SongMenuTest extends PhoneTestBase {

    @Test
    public void addsToAnExistingAndANewPlaylist() {
        ContentValues road = new ContentValues();
        road.put(MediaStore.Audio.Playlists.NAME, "Road");
        // The playlist is inserted before the main screen starts; insert returns the new row's
        // URI, whose last path segment is the id read back by members below.
        long roadId = Long.parseLong(resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, road).getLastPathSegment());
        MainActivity main = launchMain();

        songMenu(main, 0, R.id.add_to_playlist);
        ListView chooser = find(dialog().getWindow().getDecorView(), ListView.class);
        // The chooser holds a new-playlist entry at position 0 followed by the existing playlists,
        // so with one playlist it has 2 entries and "Road" is at 1.
        assertEquals(2, chooser.getCount());
        assertEquals("Road", chooser.getItemAtPosition(1));
        chooser.performItemClick(null, 1, 1);
        idle();
        assertEquals(List.of(song(main, 0).getId()), members(roadId));

        songMenu(main, 1, R.id.add_to_playlist);
        // Position 0 opens the name dialog, which name() fills in with "Gym"; the new playlist is
        // then found by that name.
        find(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        idle();
        name("Gym");
        assertEquals(List.of(song(main, 1).getId()), members(playlist("Gym")));
    }

    @Test
    public void withNoPlaylistsTheChooserOffersOnlyANewOne() {
        MainActivity main = launchMain();
        songMenu(main, 2, R.id.add_to_playlist);
        ListView chooser = find(dialog().getWindow().getDecorView(), ListView.class);
        // With no playlist in the store, the chooser has only the new-playlist entry.
        assertEquals(1, chooser.getCount());
        assertEquals("New playlist", chooser.getItemAtPosition(0));
        chooser.performItemClick(null, 0, 0);
        idle();
        name("Mix");
        assertEquals(List.of(song(main, 2).getId()), members(playlist("Mix")));
    }

    @Test
    public void addsToFavouritesOncePerChoice() throws Exception {
        MainActivity main = launchMain();
        // Two songs added once each must give two track elements, in the order added, each with
        // the song's store id as its id attribute.
        songMenu(main, 0, R.id.add_to_favorite);
        songMenu(main, 1, R.id.add_to_favorite);
        File favorites = new File(main.getFilesDir(), "favorites.xml");
        NodeList tracks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(favorites)
                .getElementsByTagName("track");
        assertEquals(2, tracks.getLength());
        assertEquals(Long.toString(song(main, 0).getId()), ((Element) tracks.item(0)).getAttribute("id"));
        assertEquals(Long.toString(song(main, 1).getId()), ((Element) tracks.item(1)).getAttribute("id"));
    }

    @Test
    public void aFavouriteThatCannotBeSavedIsReported() throws Exception {
        MainActivity main = launchMain();
        // favorites.xml links into a folder that isn't there, so the file can't be written.
        File favorites = new File(main.getFilesDir(), "favorites.xml");
        Files.createSymbolicLink(favorites.toPath(), new File(main.getFilesDir(), "gone/favorites.xml").toPath());
        songMenu(main, 0, R.id.add_to_favorite);
        assertEquals("The song could not be added to favorites.", ShadowToast.getTextOfLatestToast());
        // exists() follows the link, so it stays false unless something was written to the missing
        // target.
        assertFalse(favorites.exists());
    }

    @Test
    public void deleteRemovesTheStoreRowAndTheFile() {
        MainActivity main = launchMain();
        String path = song(main, 1).getPath();
        songMenu(main, 1, R.id.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The list held four songs (positions 0 to 3); after the delete the adapter has three, no
        // store row has the path, and the file is gone.
        assertEquals(3, main.list.getAdapter().getItemCount());
        assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", path));
        assertFalse(new File(path).exists());
    }

    @Test
    public void afterEditTagsReleasedThePlayerListenPlaysTheSongAgain() {
        MainActivity main = launchMain();
        // The song is played and its player screen closed, then the tag editor is opened and
        // closed; by then the service's player must not be playing, and listening again must start
        // it on the same song.
        listen(main, 1).finish();
        songMenu(main, 1, R.id.edit_tag);
        next(main, TagEditor.class).finish();
        assertFalse(service.mp.isPlaying());
        listen(main, 1);
        assertEquals("Beta Song", service.currentSong.getTitle());
        assertTrue(service.mp.isPlaying());
    }

    @Test
    public void setAsRingtoneMakesItTheDefault() {
        MainActivity main = launchMain();
        String path = song(main, 1).getPath();
        songMenu(main, 1, R.id.set_as_ringtone);
        // The default ringtone URI must resolve to a row with this path flagged IS_RINGTONE, while
        // the external audio table still holds exactly one row for the path.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        assertEquals(1, count(ringtone, MediaStore.Audio.Media.DATA + "=? AND " + MediaStore.Audio.Media.IS_RINGTONE + "=1", path));
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", path));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsTheSongsFields() {
        MainActivity main = launchMain();
        songMenu(main, 0, R.id.info);
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        String path = song(main, 0).getPath();
        assertTrue(path.endsWith("/Music/alpha.mp3"));
        // The message is six "Label: value" lines, each ending in a newline; Size is the file's
        // length in bytes.
        assertEquals("Title: Alpha Song\nAlbum: First Album\nArtist: Ann\nSize: " + new File(path).length()
                + "\nDuration: " + song(main, 0).getDuration() + "\nPath: " + path + "\n", message.getText().toString());
    }

    static Song song(MainActivity main, int position) {
        // Read straight from the adapter's list, so a position is the row as shown.
        return ((SongAdapter) main.list.getAdapter()).songs.get(position);
    }

    /**
     * Types a new playlist's name into the name dialog and confirms it.
     */
    static void name(String name) {
        AlertDialog dialog = dialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        // Checking the hint makes sure the dialog being filled in is the playlist-name one.
        assertEquals("Playlist name", field.getHint().toString());
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the id of the first playlist with that name and fails the test if there is none.
     */
    static long playlist(String name) {
        try (Cursor c = resolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Audio ids of the playlist's members in the order the provider returns them; an empty list
     * when it has none.
     */
    static List<Long> members(long playlistId) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = resolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null)) {
            while (c.moveToNext())
                ids.add(c.getLong(0));
        }
        return ids;
    }

    /**
     * Counts rows at uri matching selection, with value as its one ? argument; no projection is
     * given since only the count is used.
     */
    static int count(Uri uri, String selection, String value) {
        try (Cursor c = resolver().query(uri, null, selection, new String[]{value}, null)) {
            return c.getCount();
        }
    }
}
