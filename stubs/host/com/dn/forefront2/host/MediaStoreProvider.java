/*
 * Stand-in for the phone's media store, which Robolectric does not have: a ContentProvider for the
 * authority "media" backed by SQLite. It holds what is inserted (an untagged song's artist and
 * album filled in as a phone's store does) and serves the uris the app uses: audio and video
 * media, playlists and their members, albums, artists, genres and genre members, albums' art. The
 * volume part of a uri (external, internal) is ignored. The start and the tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.dn.forefront2.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, PLAYLISTS = 3, PLAYLIST = 4, MEMBERS = 5, MEMBER = 6,
            ALBUMS = 7, ARTISTS = 8, GENRES = 9, GENRE_MEMBERS = 10, VIDEO = 11, VIDEO_ID = 12, ALBUM_ART = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", MEMBER);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " _display_name TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                + " duration INTEGER, _size INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1,"
                + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, date_added INTEGER,"
                + " year TEXT, track TEXT, composer TEXT)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " _display_name TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " _size INTEGER, width INTEGER, height INTEGER, resolution TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER,"
                + " audio_id INTEGER)");
        // A deleted song leaves its playlists and genres, as on a phone.
        db.execSQL("CREATE TRIGGER audio_delete DELETE ON audio BEGIN"
                + " DELETE FROM playlist_members WHERE audio_id = old._id;"
                + " DELETE FROM genre_members WHERE audio_id = old._id; END");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist,"
                + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT audio.*, playlist_id, audio_id, play_order"
                + " FROM playlist_members JOIN audio ON audio._id = audio_id");
        // Deleting a playlist's songs takes them out of the playlist, as on a phone.
        db.execSQL("CREATE TRIGGER playlist_audio_delete INSTEAD OF DELETE ON playlist_audio BEGIN"
                + " DELETE FROM playlist_members WHERE playlist_id = old.playlist_id AND audio_id = old.audio_id; END");
        db.execSQL("CREATE VIEW genre_audio AS SELECT audio.*, genre_id, audio_id"
                + " FROM genre_members JOIN audio ON audio._id = audio_id");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /**
     * The table of a uri and the selection that its ids add, with their values appended to args. A
     * uri of one row falls through to the table of its collection.
     */
    private String table(Uri uri, StringBuilder selection, ArrayList<String> args) {
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                where(selection, args, "_id", uri.getPathSegments().get(3));
            case AUDIO:
                return "audio";
            case VIDEO_ID:
                where(selection, args, "_id", uri.getPathSegments().get(3));
            case VIDEO:
                return "video";
            case PLAYLIST:
                where(selection, args, "_id", uri.getPathSegments().get(3));
            case PLAYLISTS:
                return "playlists";
            case MEMBERS:
                where(selection, args, "playlist_id", uri.getPathSegments().get(3));
                return "playlist_audio";
            case ALBUMS:
                return "albums";
            case ARTISTS:
                return "artists";
            case GENRES:
                return "genres";
            case GENRE_MEMBERS:
                where(selection, args, "genre_id", uri.getPathSegments().get(3));
                return "genre_audio";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static void where(StringBuilder selection, ArrayList<String> args, String column, String value) {
        selection.append(selection.length() == 0 ? "" : " AND ").append(column).append("=?");
        args.add(value);
    }

    /**
     * The caller's selection, with its arguments, joined to the one the uri adds.
     */
    private static String[] merge(StringBuilder uriSelection, ArrayList<String> uriArgs, String selection, String[] args) {
        if (selection != null) {
            if (uriSelection.length() > 0)
                uriSelection.insert(0, "(" + selection + ") AND ");
            else
                uriSelection.append(selection);
        }
        ArrayList<String> all = new ArrayList<>();
        if (args != null)
            Collections.addAll(all, args);
        all.addAll(uriArgs);
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        String table = table(uri, where, args);
        String[] allArgs = merge(where, args, selection, selectionArgs);
        return db.query(table, projection, where.length() == 0 ? null : where.toString(), allArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) == ALBUM_ART)
            return "image/jpeg";
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        String type = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return type;
    }

    /**
     * An album's art (albumart/<id>): the picture in the tag of the first of its songs that has one,
     * as a phone's store serves it.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("audio", new String[]{"_data"}, "album_id=?", new String[]{uri.getLastPathSegment()},
                null, null, null)) {
            while (c.moveToNext()) {
                try {
                    byte[] picture = AudioFileIO.read(new File(c.getString(0))).getTag().getFirstArtwork().getBinaryData();
                    File file = File.createTempFile("albumart", null);
                    Files.write(file.toPath(), picture);
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    file.delete();
                    return descriptor;
                } catch (Exception noPicture) {
                    // an untagged song or one without a picture
                }
            }
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case AUDIO:
                // An untagged song's artist is unknown and its album is its folder's name, as on a phone.
                if (values.getAsString("artist") == null)
                    values.put("artist", MediaStore.UNKNOWN_STRING);
                if (values.getAsString("album") == null)
                    values.put("album", new File(values.getAsString("_data")).getParentFile().getName());
                // The store gives each album and artist name one id, as a phone's scanner does.
                if (!values.containsKey("album_id"))
                    values.put("album_id", idOf("album", values.getAsString("album")));
                if (!values.containsKey("artist_id"))
                    values.put("artist_id", idOf("artist", values.getAsString("artist")));
                return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
            case VIDEO:
                return ContentUris.withAppendedId(uri, db.insert("video", null, values));
            case PLAYLISTS:
                return ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
            case GENRES:
                return ContentUris.withAppendedId(uri, db.insert("genres", null, values));
            case PLAYLIST:
            case MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, db.insert("playlist_members", null, values));
            case GENRE_MEMBERS:
                values.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, db.insert("genre_members", null, values));
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * The id that the songs with this album or artist name have, or a new one.
     */
    private long idOf(String column, String name) {
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE IFNULL(" + column + ", '') = ?",
                new String[]{name == null ? "" : name});
        if (!c.moveToFirst()) {
            c.close();
            c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null);
            c.moveToFirst();
        }
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == MEMBER && "true".equals(uri.getQueryParameter("move")))
            return move(Long.parseLong(uri.getPathSegments().get(3)), Integer.parseInt(uri.getPathSegments().get(5)),
                    values.getAsInteger("play_order"));
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        String table = table(uri, where, args);
        String[] allArgs = merge(where, args, selection, selectionArgs);
        return db.update(table, values, where.length() == 0 ? null : where.toString(), allArgs);
    }

    /**
     * Moves the member at position from of a playlist to position to; the play orders become the
     * members' positions.
     */
    private int move(long playlistId, int from, int to) {
        ArrayList<Long> members = new ArrayList<>();
        Cursor c = db.query("playlist_members", new String[]{"_id"}, "playlist_id=?",
                new String[]{Long.toString(playlistId)}, null, null, "play_order");
        while (c.moveToNext())
            members.add(c.getLong(0));
        c.close();
        members.add(to, members.remove(from));
        for (int i = 0; i < members.size(); i++) {
            ContentValues order = new ContentValues();
            order.put("play_order", i);
            db.update("playlist_members", order, "_id=?", new String[]{Long.toString(members.get(i))});
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        String table = table(uri, where, args);
        String[] allArgs = merge(where, args, selection, selectionArgs);
        // A video's file goes with its row, as on the phones the app was written for; a song's
        // file those left to the app, which deletes it itself.
        if (table.equals("video")) {
            try (Cursor c = db.query(table, new String[]{"_data"}, where.length() == 0 ? null : where.toString(), allArgs,
                    null, null, null)) {
                while (c.moveToNext())
                    new File(c.getString(0)).delete();
            }
        }
        return db.delete(table, where.length() == 0 ? null : where.toString(), allArgs);
    }
}
