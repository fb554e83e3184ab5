package com.dn.forefront2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Base of the screens that list songs: the main screen and those of one playlist, album, artist or
 * genre. It holds the bound MusicService in service, which the song adapters' menus use.
 */
public class SongListActivity extends AppCompatActivity {

    MusicService service;
    RecyclerView list;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((MusicService.MusicBinder) binder).getService();
            serviceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Called once the service is bound.
     */
    void serviceConnected() {
    }

    /**
     * Shows the screen under the given title with an empty list.
     */
    void setUp(String title) {
        setContentView(R.layout.activity_song_list);
        setTitle(title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reads the songs of a media store uri, each with its index in the list. idColumn names the
     * column that holds the audio id: _id for the songs themselves, audio_id for the members of a
     * playlist or genre.
     */
    public static ArrayList<Song> readSongs(Context context, Uri uri, String idColumn, String selection,
                                     String[] selectionArgs, String sortOrder) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {idColumn, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION};
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        while (c != null && c.moveToNext()) {
            Song song = new Song();
            song.setId(c.getLong(0));
            song.setTitle(c.getString(1));
            song.setArtist(c.getString(2));
            song.setAlbum(c.getString(3));
            song.setAlbumId(c.getLong(4));
            song.setPath(c.getString(5));
            song.setSize(c.getLong(6));
            song.setDuration(c.getLong(7));
            song.setIndex(songs.size());
            songs.add(song);
        }
        if (c != null)
            c.close();
        return songs;
    }

    /**
     * Started if it is not running and bound, as SongPlayer does.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, MusicService.class);
        if (!Tool.isServiceRunning(this, MusicService.class)) {
            startService(serviceIntent);
        }
        bindService(serviceIntent, conn, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(conn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
