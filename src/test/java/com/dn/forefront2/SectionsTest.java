/*
 * Exercises the main screen's sections (playlists, records, albums, artists, genres and folders)
 * against the media that PhoneTestBase scans in, checking the rows each list shows and the screens
 * its taps open. The playlist helper writes a playlist straight into the media store. The choose
 * helper picks a name in a section's chooser dialog, keeps the screen it opens in the opened field
 * and returns that screen's titles. A later test then taps song menus on the kept screen.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.ListView;

import com.dn.forefront2.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's sections and the screens they open.
 */
public class SectionsTest extends PhoneTestBase {

    /**
     * The song list screen that the last choose call opened; tests that tap its rows read it after
     * that call.
     */
    SongListActivity opened;

    @Test
    public void playlistsAndRecordsListWhatTheStoreHolds() throws Exception {
        // Beta is inserted before Alpha, so the play order (0, 1) differs from title order, which
        // the row asserts below rely on.
        long playlist = playlist("Road", "Beta Song", "Alpha Song");
        File covers = new File(Environment.getExternalStorageDirectory(), "MyCovers");
        covers.mkdirs();
        // A copy of Alpha is put in MyCovers under the name a saved cover gets in SingTest, and
        // scanned so the records section has one entry to list.
        Files.copy(stored("Music/alpha.mp3").toPath(), new File(covers, "Ann - Alpha Song cover by Unknown.mp3").toPath());
        Phone.scan(new File(covers, "Ann - Alpha Song cover by Unknown.mp3"));
        MainActivity main = launchMain();

        shadowOf(main).clickMenuItem(R.id.playlists);
        assertEquals("Road", text(main.list, 0, R.id.name));
        // "2 songs" counts the two members inserted above.
        assertEquals("2 songs", text(main.list, 0, R.id.total_songs));
        row(main.list, 0).findViewById(R.id.container01).performClick();
        PlaylistSongs songs = next(main, PlaylistSongs.class);
        assertEquals(playlist, songs.playlistId);
        assertEquals("Beta Song", text(songs.list, 0, R.id.title));
        assertEquals("Alpha Song", text(songs.list, 1, R.id.title));

        shadowOf(main).clickMenuItem(R.id.records);
        // Only the copied cover is listed, not the songs under Music.
        assertEquals(1, main.list.getAdapter().getItemCount());
        assertEquals(covers.getPath() + "/Ann - Alpha Song cover by Unknown.mp3", main.records.get(0).getPath());
    }

    @Test
    public void albumsArtistsAndGenresOpenTheirSongs() throws Exception {
        // An untagged file in Music/Live: the asserts below show it titled by its file name, put
        // under an album named after its folder and under the artist "<unknown>".
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", stored("Music/Live/untagged.mp3").getPath());
        Phone.scan(stored("Music/Live/untagged.mp3"));
        MainActivity main = launchMain();
        // Alpha and Gamma share First Album, and Beta and Delta are the two Pop songs.
        assertEquals(List.of("Alpha Song", "Gamma Song"), choose(main, R.id.albums, "First Album", AlbumSongs.class));
        assertEquals(List.of("untagged"), choose(main, R.id.albums, "Live", AlbumSongs.class));
        assertEquals(List.of("Beta Song"), choose(main, R.id.artists, "Ben", ArtistSongs.class));
        assertEquals(List.of("untagged"), choose(main, R.id.artists, "<unknown>", ArtistSongs.class));
        assertEquals(List.of("Beta Song", "Delta Song"), choose(main, R.id.genres, "Pop", GenreSongs.class));
    }

    /**
     * Before anything has played, an artist's song menu sings, edits the tags and deletes as the
     * main screen's does.
     */
    @Test
    public void aListsSongMenuWorksBeforeAnythingPlayed() {
        MainActivity main = launchMain();
        // Ann's songs are Alpha and Gamma, so row 0 is Alpha, the song each menu item below acts
        // on.
        choose(main, R.id.artists, "Ann", ArtistSongs.class);
        songMenu(opened, 0, R.id.sing);
        // Each menu item's screen is taken with next, which checks its class, before the next menu
        // is opened on the same list.
        next(opened, InputLyrics.class);
        songMenu(opened, 0, R.id.edit_tag);
        next(opened, TagEditor.class);
        songMenu(opened, 0, R.id.delete);
        // Confirming the delete removes Alpha from the list and from external storage.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Gamma Song", text(opened.list, 0, R.id.title));
        assertFalse(stored("Music/alpha.mp3").exists());
        // The service still has no player: none of these menu items needed one.
        assertNull(service.mp);
    }

    @Test
    public void playlistSongsReorderAndRemove() throws Exception {
        MainActivity main = launchMain();
        // Added as Gamma (id 4) to a new playlist, then Alpha (id 2) and Beta (id 3): listed so.
        songMenu(main, 3, R.id.add_to_playlist);
        // Entry 0 of the add-to-playlist chooser makes a new playlist, which SongMenuTest.name
        // then names Road.
        find(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        idle();
        SongMenuTest.name("Road");
        for (int position = 0; position < 2; position++) {
            songMenu(main, position, R.id.add_to_playlist);
            // Entry 1 is now Road, so rows 0 and 1 (Alpha, Beta) are appended after Gamma.
            find(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
            idle();
        }
        long playlist = SongMenuTest.playlist("Road");
        shadowOf(main).clickMenuItem(R.id.playlists);
        row(main.list, 0).findViewById(R.id.container01).performClick();
        PlaylistSongs screen = next(main, PlaylistSongs.class);
        RecyclerView list = screen.list;
        // Lays the list out so its view holders exist before the adapter's songs and the drag
        // callback are used.
        row(list, 0);
        assertEquals(List.of("Gamma Song", "Alpha Song", "Beta Song"), titles(((PlaylistSongsAdapter) list.getAdapter()).songs));
        // The ItemTouchHelper is the list's first item decoration, and its mCallback field holds
        // the callback whose onMove and onSwiped the test calls directly in place of a touch drag;
        // both private fields are reached by reflection.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(((List<?>) decorations.get(list)).get(0));

        // Moves row 0 (Gamma) to position 2, so the list reads Alpha, Beta, Gamma.
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        idle();
        assertEquals("Gamma Song", text(list, 2, R.id.title));
        // The members are read back from the store sorted by PLAY_ORDER, so this checks the stored
        // order and not only the adapter's.
        assertEquals(List.of("Alpha Song", "Beta Song", "Gamma Song"), titles(
                SongListActivity.readSongs(main, MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                        MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)));
        // The moved row, tapped, plays the song it shows.
        row(list, 2).findViewById(R.id.container01).performClick();
        assertEquals("Gamma Song", next(screen, SongPlayer.class).title.getText().toString());

        // A left swipe on row 0, now Alpha, removes it, leaving Beta and Gamma.
        drag.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Beta Song", text(list, 0, R.id.title));
        // Opening the playlist again from the main screen reads it anew, showing the removal
        // reached the store.
        row(main.list, 0).findViewById(R.id.container01).performClick();
        assertEquals(List.of("Beta Song", "Gamma Song"), titles(((PlaylistSongsAdapter) next(main, PlaylistSongs.class).list.getAdapter()).songs));
    }

    @Test
    public void foldersOpenGoUpAndPlayASong() {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.folders);
        idle();
        RecyclerView folders = (RecyclerView) main.folderFragment.getView().findViewById(R.id.file_list);
        // Movies sorts before Music; "4 items" counts alpha, beta, gamma and the Live folder.
        assertEquals("Movies", text(folders, 0, R.id.name));
        assertEquals("Music", text(folders, 1, R.id.name));
        assertEquals("4 items", text(folders, 1, R.id.desc));

        // Inside Music, ".." comes first, then the Live folder with its one file, then the songs.
        row(folders, 1).findViewById(R.id.container01).performClick();
        assertEquals("..", text(folders, 0, R.id.name));
        assertEquals("Live", text(folders, 1, R.id.name));
        assertEquals("1 item", text(folders, 1, R.id.desc));
        assertEquals("alpha.mp3", text(folders, 2, R.id.name));
        row(folders, 1).findViewById(R.id.container01).performClick();
        assertEquals("delta.mp3", text(folders, 1, R.id.name));
        // ".." goes back up to Music.
        row(folders, 0).findViewById(R.id.container01).performClick();
        assertEquals("Live", text(folders, 1, R.id.name));

        // Row 3 is beta.mp3, after "..", Live and alpha.mp3; the intent carries the folder's three
        // songs without Live's, and the player starts on the tapped one.
        row(folders, 3).findViewById(R.id.container01).performClick();
        Intent play = shadowOf(main).peekNextStartedActivity();
        assertEquals(List.of("Alpha Song", "Beta Song", "Gamma Song"), titles((ArrayList<Song>) play.getSerializableExtra("songs")));
        SongPlayer player = next(main, SongPlayer.class);
        assertEquals("Beta Song", player.title.getText().toString());
        assertTrue(service.mp.isPlaying());
    }

    /**
     * A playlist in the store with the given songs in that order.
     */
    private long playlist(String name, String... titles) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist's id is the last segment of the returned uri and addresses its members'
        // uri.
        long id = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        for (int i = 0; i < titles.length; i++) {
            // Each title is matched exactly to find its audio id, and its index in titles becomes
            // its PLAY_ORDER.
            Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.TITLE + "=?", new String[]{titles[i]}, null);
            c.moveToFirst();
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(0));
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            c.close();
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /**
     * Picks a name in the chooser that a section's menu item opens and gives the titles that the
     * opened screen lists.
     */
    private List<String> choose(MainActivity main, int section, String name, Class<? extends SongListActivity> screen) {
        // The section's menu item shows a chooser dialog whose ListView holds the names.
        shadowOf(main).clickMenuItem(section);
        ListView choices = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Every entry equal to name is clicked; if none matches, no screen is started and next
            // fails.
            if (name.equals(choices.getAdapter().getItem(i)))
                choices.performItemClick(null, i, i);
        }
        opened = next(main, screen);
        // The opened screen takes the chosen name as its title.
        assertEquals(name, opened.getTitle().toString());
        List<String> titles = new ArrayList<>();
        // Each row is laid out through text, so titles come back in the order the screen shows
        // them.
        for (int i = 0; i < opened.list.getAdapter().getItemCount(); i++)
            titles.add(text(opened.list, i, R.id.title));
        return titles;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return titles;
    }
}
