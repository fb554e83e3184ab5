/*
 * Runs the app's main screen: one RecyclerView whose adapter is swapped between songs, playlists
 * and recorded covers, or a fragment in the section container for folders and videos, as the
 * options menu picks. A player bar below shows the song read from the file latest_song and a play
 * or pause icon from the bound MusicService's player; updateUI refreshes both when the service
 * binds or another caller asks. Singing stops the service's player, opens the lyrics screen and
 * reloads the records when that screen returns. The static instance lets other classes reach the
 * activity through getInstance.
 */
package com.dn.forefront2;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dn.forefront2.fragments.FolderFragment;
import com.dn.forefront2.fragments.VideoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The main screen: the device's songs, or another section chosen from the options menu, above a
 * mini player bar that shows the last song played.
 */
public class MainActivity extends SongListActivity {

    /**
     * Set in onCreate and never cleared here, so it holds the most recently created main screen,
     * and stays null until one exists.
     */
    static MainActivity instance;

    /**
     * Static so code with no reference to the activity can reach the icon; onCreate replaces it
     * each time the screen is built.
     */
    public static ImageView playIcon;
    /**
     * Null when latest_song is missing or unreadable; the bar then keeps its layout text, and a
     * tap on it does nothing.
     */
    Song lastSong;
    /**
     * Kept as one instance, so returning to Folders shows the folder last browsed, while Videos
     * gets a new fragment each time.
     */
    public FolderFragment folderFragment = new FolderFragment();

    TextView lastTitle, lastArtist;
    /**
     * Filled in place by loadRecords; recordAdapter was given this same list, so it only needs
     * notifyDataSetChanged.
     */
    ArrayList<Song> records = new ArrayList<>();
    RecordListAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This screen builds its own layout instead of calling setUp, so list is looked up below
        // rather than by the base class.
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        installFfmpeg();

        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        recordAdapter = new RecordListAdapter(this, records);

        lastTitle = (TextView) findViewById(R.id.last_title);
        lastArtist = (TextView) findViewById(R.id.last_artist);
        playIcon = (ImageView) findViewById(R.id.play_icon);
        // The service's receiver pauses or resumes, as the notification's play button does.
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast(new Intent(MusicService.ACTION_PLAY_SONG));
            }
        });
        findViewById(R.id.player_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the player only once some song is known; the single extra just_open is
                // sent and no song is passed.
                if (lastSong != null) {
                    Intent i = new Intent(MainActivity.this, SongPlayer.class);
                    i.putExtra("just_open", true);
                    startActivity(i);
                }
            }
        });

        // readObject gives null when the file is missing or can't be read, and every use of
        // lastSong checks for that.
        lastSong = (Song) Tool.readObject(new File(getFilesDir(), "latest_song"));
        // The service is not bound yet at this point, so the icon shows play; serviceConnected
        // calls updateUI again once it is.
        updateUI();
        showSongs();
    }

    @Override
    void serviceConnected() {
        // Called by the base class once the binding connects, when the player's state can first be
        // read.
        updateUI();
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Shows the last song and the play or pause icon by the service's state.
     */
    public void updateUI() {
        // Posted to the main looper so callers on any thread may ask for a refresh, while the
        // views are only touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (lastSong != null) {
                    lastTitle.setText(lastSong.getTitle());
                    lastArtist.setText(lastSong.getArtist());
                }
                // service is null until bound and mp null before a song is loaded or after
                // release; either case shows the play icon.
                boolean playing = service != null && service.mp != null && service.mp.isPlaying();
                playIcon.setImageResource(playing ? R.drawable.pause_main : R.drawable.play_main);
            }
        });
    }

    /**
     * Stops and releases the service's player, as the song menu's sing does, then opens the lyrics
     * screen for request 1238.
     */
    public void startSinging(Song song) {
        // Any exception here, such as from service or mp still being null, is ignored, so the
        // lyrics screen opens in every case.
        try {
            if (service.mp.isPlaying())
                service.stopMusic();
            service.releaseMusic();
        } catch (Exception e) {
        }
        Intent i = new Intent(this, InputLyrics.class);
        i.putExtra("song", song);
        // 1238 is the request code that onActivityResult matches.
        startActivityForResult(i, 1238);
    }

    /**
     * Singing may have added a cover, so the records are read again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the records reload even when that screen ends without
        // a result.
        if (requestCode == 1238)
            loadRecords();
    }

    /**
     * Copies the ffmpeg program that Sing and SingWithVideo run from the app's assets, once.
     */
    private void installFfmpeg() {
        File ffmpeg = new File(getFilesDir(), "ffmpeg");
        // Only the file's existence is checked, so the copy runs on the first start and is skipped
        // afterwards.
        if (ffmpeg.exists())
            return;
        try (InputStream in = getAssets().open("ffmpeg"); FileOutputStream out = new FileOutputStream(ffmpeg)) {
            byte[] buffer = new byte[8192];
            int read;
            // read gives -1 at the end of the asset, which ends the loop; each pass writes only
            // the bytes just read.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (Exception e) {
            // A failed copy is only logged, and the screen opens anyway.
            Tool.log("Exception: " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.songs) {
            showSongs();
        } else if (id == R.id.playlists) {
            showPlaylists();
        } else if (id == R.id.records) {
            // Read again before showing, as covers may have been added since the last load.
            loadRecords();
            showList(recordAdapter);
        } else if (id == R.id.folders) {
            showFragment(folderFragment);
        } else if (id == R.id.videos) {
            showFragment(new VideoFragment());
        } else if (id == R.id.albums) {
            // These three branches open a dialog of names and then the matching song screen; the
            // section shown stays as it was.
            chooseAndOpen(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM, AlbumSongs.class);
        } else if (id == R.id.artists) {
            chooseAndOpen(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.ARTIST, ArtistSongs.class);
        } else if (id == R.id.genres) {
            chooseAndOpen(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.NAME, GenreSongs.class);
        }
        return super.onOptionsItemSelected(item);
    }

    void showSongs() {
        // Only rows whose IS_MUSIC flag is nonzero, sorted by title.
        showList(new SongAdapter(this, readSongs(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)));
    }

    void showPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor c = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        while (c != null && c.moveToNext()) {
            Playlist playlist = new Playlist();
            playlist.setId(c.getLong(0));
            playlist.setName(c.getString(1));
            // One extra query per playlist; projecting count(*) gives its number of members as a
            // single row, read at column 0.
            Cursor count = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()),
                    new String[]{"count(*)"}, null, null, null);
            count.moveToFirst();
            playlist.setNumberOfSongs(count.getInt(0));
            count.close();
            playlists.add(playlist);
        }
        if (c != null)
            c.close();
        showList(new PlaylistAdapter(this, playlists));
    }

    /**
     * Reads the covers in MyCovers, where Sing saves them, into the records list.
     */
    void loadRecords() {
        // MyCovers directly under the external storage root.
        String covers = new File(Environment.getExternalStorageDirectory(), "MyCovers").getPath();
        records.clear();
        // The pattern ends in /% so it matches every file under MyCovers, subfolders included: for
        // a root R it matches R/MyCovers/a.mp3 and R/MyCovers/x/b.mp3.
        records.addAll(readSongs(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{covers + "/%"}, MediaStore.Audio.Media.TITLE));
        recordAdapter.notifyDataSetChanged();
    }

    void showList(RecyclerView.Adapter adapter) {
        // A Folders or Videos fragment is removed first; otherwise it would stay over the list.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.section);
        if (shown != null)
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
        list.setVisibility(View.VISIBLE);
        list.setAdapter(adapter);
    }

    void showFragment(Fragment fragment) {
        // The list is hidden but keeps its adapter; replace drops any fragment already in the
        // section.
        list.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.section, fragment).commit();
    }

    /**
     * Lists the names of a media store table in a dialog, as the song menu's playlist chooser
     * does. A tap opens the screen of that name with the extras "id" and "name".
     */
    void chooseAndOpen(Uri uri, String nameColumn, final Class<?> screen) {
        final ArrayList<Long> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        // Albums, artists and genres each have an _id column; the names come sorted by the name
        // column.
        Cursor c = getContentResolver().query(uri, new String[]{BaseColumns._ID, nameColumn}, null, null, nameColumn);
        // ids and names are filled together, so one dialog position indexes both.
        while (c != null && c.moveToNext()) {
            ids.add(c.getLong(0));
            names.add(c.getString(1));
        }
        if (c != null)
            c.close();

        ListView choices = new ListView(this);
        choices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(choices).create();
        choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                Intent i = new Intent(MainActivity.this, screen);
                // Put as a long, which AlbumSongs, ArtistSongs and GenreSongs read back with
                // getLongExtra("id", 0).
                i.putExtra("id", ids.get(position));
                i.putExtra("name", names.get(position));
                startActivity(i);
            }
        });
        dialog.show();
    }
}
