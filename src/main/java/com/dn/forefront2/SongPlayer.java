/*
 * Implements the full-screen player that drives a bound MusicService from the user's controls and
 * mirrors its MediaPlayer back onto the screen. onCreate restores the repeat and shuffle modes
 * from shared preferences and gets the song list and current song, either from the launching
 * intent or, when "just_open" is set, from two serialized files. It then writes both back to those
 * files and wires the buttons. onStart binds the service, and the ServiceConnection decides
 * whether playback must restart. A shared completion listener chooses the next track from the
 * repeat and shuffle modes, using the songIndex that the next, previous and random helpers move
 * through the list. A one-second Handler loop keeps the SeekBar in step with playback.
 */
package com.dn.forefront2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the playback screen state: the song list, the index into it, the current song and the
 * bound service. The service itself owns the MediaPlayer in service.mp.
 */
public class SongPlayer extends AppCompatActivity {

    ImageView albumArt;
    TextView title, artist;
    public ImageView playButton, prevButton, nextButton;
    SeekBar songProgress;
    /**
     * Assigned only in onServiceConnected. The play, next and previous buttons do nothing until it
     * is bound.
     */
    MusicService service;
    /**
     * True from onServiceConnected until onStop. The SeekBar listener and the progress loop check
     * it before touching the player.
     */
    boolean bound = false;
    Song currentSong;
    /**
     * Position of currentSong in songs. getNextSong, getPrevSong and getRandomSong move it and
     * return the song it then points at.
     */
    int songIndex = 0;
    String songPath;
    ArrayList<Song> songs;
    Handler songProgressUpdater;

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    ImageView repeatImage, shuffleImage;
    RelativeLayout repeatButton, shuffleButton;

    /**
     * Repeat modes are consecutive integers, so the repeat button can cycle them by incrementing.
     * They are stored under the "repeat" preference key.
     */
    private final int REPEAT_OFF = 1;
    private final int REPEAT_ONE = 2;
    private final int REPEAT_ALL = 3;

    /**
     * Shuffle modes are consecutive too, so the shuffle button toggles them by incrementing and
     * wrapping. They are stored under the "shuffle" preference key.
     */
    private final int SHUFFLE_OFF = 1;
    private final int SHUFFLE_ON = 2;

    int repeat = REPEAT_OFF;
    int shuffle = SHUFFLE_OFF;

    /**
     * When true, the song and list come from the saved files instead of the intent, and
     * onServiceConnected does not start or restart playback.
     */
    boolean justOpen = false;

    /**
     * Set in onCreate, so it refers to the most recently created player screen.
     */
    public static SongPlayer instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_song_player);

        setTitle("Forefront Music Player");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set up shared preferences
        sp = this.getSharedPreferences("data", MODE_PRIVATE);
        // One editor is kept and reused by the repeat and shuffle click handlers, which commit
        // after every change.
        editor = sp.edit();

        repeatImage = (ImageView) findViewById(R.id.repeat);
        shuffleImage = (ImageView) findViewById(R.id.shuffle);

        // Getting the repeat mode
        repeat = sp.getInt("repeat", REPEAT_OFF);
        if (repeat == REPEAT_OFF) {
            repeatImage.setImageResource(R.drawable.repeat_off);
        } else if (repeat == REPEAT_ONE) {
            repeatImage.setImageResource(R.drawable.repeat_one);
        } else if (repeat == REPEAT_ALL) {
            repeatImage.setImageResource(R.drawable.repeat_all);
        }

        repeatButton = (RelativeLayout) findViewById(R.id.repeat_button);
        shuffleButton = (RelativeLayout) findViewById(R.id.shuffle_button);

        // Getting the shuffle mode
        shuffle = sp.getInt("shuffle", SHUFFLE_OFF);
        if (shuffle == SHUFFLE_OFF) {
            shuffleImage.setImageResource(R.drawable.shuffle_off);
        } else if (shuffle == SHUFFLE_ON) {
            shuffleImage.setImageResource(R.drawable.shuffle_on);
        }

        // Getting the arguments passed in the intent
        justOpen = getIntent().getBooleanExtra("just_open", false);
        // Both files live in the app's private files directory. "latest_song" holds a single Song,
        // and "songs" holds the whole list.
        File latestSongFile = new File(getFilesDir(), "latest_song");
        File songsFile = new File(getFilesDir(), "songs");
        // Normal launch: the list and index come from the intent, and currentSong is the list
        // element at that index. For example, song_index 2 selects the third entry of songs.
        if (!justOpen) {
            songPath = getIntent().getStringExtra("path");
            songs = (ArrayList<Song>) getIntent().getSerializableExtra("songs");
            songIndex = getIntent().getIntExtra("song_index", 0);
            currentSong = songs.get(songIndex);
        } else {
            // Any failure to read, such as a missing file on a first launch, is swallowed and
            // leaves currentSong and the index fields at their previous values.
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(latestSongFile));
                currentSong = (Song) ois.readObject();
                songPath = currentSong.getPath();
                songIndex = currentSong.getIndex();
                ois.close();
            } catch (Exception e) {

            }

            // If this read fails, songs stays null, so anything that later indexes the list
            // depends on this file having been written earlier.
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(songsFile));
                songs = (ArrayList<Song>) ois.readObject();
                ois.close();
            } catch (Exception e) {

            }
        }


        // Both values are written back on every creation, whichever source they came from, so a
        // later "just_open" launch can restore the same song and list.
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(latestSongFile));
            oos.writeObject(currentSong);
            oos.flush();
            oos.close();
        } catch (Exception e) {

        }

        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(songsFile));
            oos.writeObject(songs);
            oos.flush();
            oos.close();
        } catch (Exception e) {

        }

        // Setup the Play, Next, Prev buttons, Title, Artist, SeekBar and the Album Art
        playButton = (ImageView) findViewById(R.id.play_button);
        nextButton = (ImageView) findViewById(R.id.next_button);
        prevButton = (ImageView) findViewById(R.id.prev_button);
        songProgress = (SeekBar) findViewById(R.id.progress);
        albumArt = (ImageView) findViewById(R.id.album_art);
        title = (TextView) findViewById(R.id.title);
        artist = (TextView) findViewById(R.id.artist);


        // When user changes song progress, played position of MediaPlayer should also change
        songProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last progress reported by the bar, in whole seconds, because the bar's max is set to
            // the duration divided by 1000.
            int position;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                position = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeking happens only when the finger is lifted, not on every progress change.
            // Seconds are converted back to milliseconds, so 75 becomes seekTo(75000).
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (bound)
                    service.mp.seekTo(position * 1000);
            }
        });

        // Add Touch Listener to the play button
        playButton.setOnTouchListener(new View.OnTouchListener() {
            // Only swaps between pressed and normal artwork for the current state. Returning false
            // lets the click listener still receive the tap.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (bound && service.mp != null) {
                    if (service.mp.isPlaying()) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                            playButton.setImageResource(R.drawable.pause_pressed);
                        else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                            playButton.setImageResource(R.drawable.pause);
                    } else {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                            playButton.setImageResource(R.drawable.play_pressed);
                        else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                            playButton.setImageResource(R.drawable.play);
                    }
                }

                return false;
            }
        });

        // Add Click Listener to the play button
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap inverts the playing state. It updates this screen's icon and the main
                // screen's icon before pausing or starting, then refreshes the notification and
                // the widget so they show the new state.
                if (bound && service.mp != null) {
                    if (service.mp.isPlaying()) {
                        playButton.setImageResource(R.drawable.play);
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().playIcon.setImageResource(R.drawable.play_main);
                        service.mp.pause();
                    } else {
                        playButton.setImageResource(R.drawable.pause);
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().playIcon.setImageResource(R.drawable.pause_main);
                        service.mp.start();
                    }
                    service.updateNotification(null, null, 0);
                    service.updateWidget();
                }
            }
        });

        // Add Touch Listener to the next button
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pressed feedback only. Returning false leaves the actual skip to the click
                // listener.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    nextButton.setImageResource(R.drawable.next_pressed);
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    nextButton.setImageResource(R.drawable.next);
                return false;
            }
        });

        // Add Click Listener to the next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bound)
                    playNextSong();
            }
        });

        // Add Touch Listener to the prev button
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pressed feedback for the previous button. The click listener does the skip.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    prevButton.setImageResource(R.drawable.prev_pressed);
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    prevButton.setImageResource(R.drawable.prev);
                return false;
            }
        });

        // Add Click Listener to the prev button
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bound)
                    playPrevSong();
            }
        });

        // Repeat button click listener
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles OFF(1) to ONE(2) to ALL(3) and back to OFF(1). The new mode is committed
                // at once, so the completion listener, which rereads preferences, sees it.
                if (repeat < REPEAT_ALL) {
                    repeat++;
                } else {
                    repeat = REPEAT_OFF;
                }
                editor.putInt("repeat", repeat);
                editor.commit();
                if (repeat == REPEAT_OFF) {
                    repeatImage.setImageResource(R.drawable.repeat_off);
                } else if (repeat == REPEAT_ONE) {
                    repeatImage.setImageResource(R.drawable.repeat_one);
                } else if (repeat == REPEAT_ALL) {
                    repeatImage.setImageResource(R.drawable.repeat_all);
                }
            }
        });

        // Shuffle button click listener
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles OFF(1) and ON(2) with the same increment-and-wrap scheme, and persists
                // the result immediately.
                if (shuffle < SHUFFLE_ON) {
                    shuffle++;
                } else {
                    shuffle = SHUFFLE_OFF;
                }
                editor.putInt("shuffle", shuffle);
                editor.commit();
                if (shuffle == SHUFFLE_OFF) {
                    shuffleImage.setImageResource(R.drawable.shuffle_off);
                } else if (shuffle == SHUFFLE_ON) {
                    shuffleImage.setImageResource(R.drawable.shuffle_on);
                }
            }
        });

        // Starts the progress loop. The first tick runs one second after creation.
        songProgressUpdater = new Handler();
        songProgressUpdater.postDelayed(songProgressRunnable, 1000);


    }

    /**
     * Reposts itself every second whether or not the service is bound, until onDestroy removes it.
     * It converts milliseconds to bar units, so a position of 93500 ms shows as 93.
     */
    private Runnable songProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (bound && service != null && service.mp != null) {
                songProgress.setProgress(service.mp.getCurrentPosition() / 1000);
            }
            songProgressUpdater.postDelayed(this, 1000);
        }
    };

    /**
     * Runs on every bind, which onStart repeats each time the screen becomes visible.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            service = ((MusicService.MusicBinder) binder).getService();
            bound = true;

            // The list and index are handed to the service before any playback decision, so the
            // service works from the same list as this screen.
            service.setSongs(songs);
            service.setSongIndex(songIndex);

            // Only an explicit song choice can change playback. The service restarts on the
            // requested song only if its current song has a different path. With the same path, it
            // starts only if its player is not playing (none yet, released or paused), and it starts
            // fresh if the service has no current song at all.
            if (!justOpen) {
                if (service.currentSong != null) {
                    Tool.log("This Line 1");
                    // If not null, then check if service.currentSong differs from the requested song
                    if (!service.currentSong.getPath().equals(songPath)) {
                        Tool.log("This Line 2");
                        // Stop and release mp
                        try {
                            // Stop and release are wrapped separately so that a failure in one,
                            // for example a player in an unexpected state, still lets the other
                            // run before a new player is created.
                            if (service.mp.isPlaying())
                                service.stopMusic();
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        try {
                            service.releaseMusic();
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        // Initialize mp
                        service.mp = new MediaPlayer();
                        // Start playing
                        Tool.log("Song path: " + currentSong.getPath());
                        // Duration is read right after playMusic, so the bar's max is taken from
                        // the player playMusic has just set up.
                        service.playMusic(currentSong);
                        // Set max song duration to seekbar
                        songProgress.setMax(service.mp.getDuration() / 1000);
                        songProgress.setProgress(0);
                        service.updateNotification(null, null, 0);
                    } else {
                        Tool.log("This Line 3");
                        if (service.mp == null || !service.mp.isPlaying()) {
                            Tool.log("This Line 4");
                            service.playMusic(currentSong);
                        }
                    }
                } else {
                    Tool.log("This Line 4");
                    // Start playing
                    service.playMusic(currentSong);
                    // Set max song duration to seekbar
                    songProgress.setMax(service.mp.getDuration() / 1000);
                    songProgress.setProgress(0);
                    service.updateNotification(null, null, 0);
                }
            }

            // Whichever branch ran, the screen is synced to the service's actual player: icon,
            // notification text, bar range and position, and song details.
            if (service.mp != null) {
                if (service.mp.isPlaying()) {
                    playButton.setImageResource(R.drawable.pause);
                } else {
                    playButton.setImageResource(R.drawable.play);
                }
                service.updateNotification(currentSong.getTitle(), currentSong.getArtist(), currentSong.getAlbumId());

                songProgress.setMax(service.mp.getDuration() / 1000);
                songProgress.setProgress(service.mp.getCurrentPosition() / 1000);
                updateUI();

                // Attaching the listener here means tracks started elsewhere in the service still
                // advance through this screen's repeat and shuffle logic when they finish.
                service.mp.setOnCompletionListener(completionListener);

                if (!justOpen) {
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Chooses what follows a finished track. The work is posted to the main looper because it
     * touches views.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            // The finished player is released for a new one, which gets this same listener
            final MediaPlayer.OnCompletionListener listener = this;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    songProgress.setProgress(0);

                    // Modes are reread from preferences rather than taken from the fields, so the
                    // values last committed by the buttons are always used.
                    shuffle = sp.getInt("shuffle", SHUFFLE_OFF);
                    repeat = sp.getInt("repeat", REPEAT_OFF);

                    // Shuffle off with repeat off loads the current song without starting it and
                    // resets the play icons. Repeat one replays the current song. Repeat all moves
                    // to the next song with wraparound. Shuffle on ignores the repeat mode and
                    // picks a random song.
                    if (shuffle == SHUFFLE_OFF) {
                        if (repeat == REPEAT_OFF) {
                            Tool.show(SongPlayer.this, "All is off");
                            playButton.setImageResource(R.drawable.play);
                            if (MainActivity.getInstance() != null)
                                MainActivity.getInstance().playIcon.setImageResource(R.drawable.play_main);
                            service.releaseMusic();
                            service.mp.setOnCompletionListener(listener);
                            service.prepareMusic(currentSong);
                        } else if (repeat == REPEAT_ONE) {
                            service.releaseMusic();
                            service.mp.setOnCompletionListener(listener);
                            service.playMusic(currentSong);
                        } else if (repeat == REPEAT_ALL) {
                            // Advances songIndex with wraparound. For example, at index 4 of a
                            // 5-song list it returns the song at index 0.
                            Song song = getNextSong();

                            service.releaseMusic();
                            service.mp.setOnCompletionListener(listener);
                            service.playMusic(song);

                            songProgress.setMax(service.mp.getDuration() / 1000);
                            songProgress.setProgress(0);

                            currentSong = song;
                            playButton.setImageResource(R.drawable.pause);
                            if (MainActivity.getInstance() != null)
                                MainActivity.getInstance().playIcon.setImageResource(R.drawable.pause_main);
                            updateUI();
                        }

                    } else if (shuffle == SHUFFLE_ON) {
                        // Random choice can pick the song that just finished, because
                        // getRandomSong does not exclude the current index.
                        Song song = getRandomSong();

                        service.releaseMusic();
                        service.mp.setOnCompletionListener(listener);
                        service.playMusic(song);

                        songProgress.setMax(service.mp.getDuration() / 1000);
                        songProgress.setProgress(0);

                        currentSong = song;
                        playButton.setImageResource(R.drawable.pause);
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().playIcon.setImageResource(R.drawable.pause_main);
                        updateUI();
                    }
                    service.updateWidget();
                    service.updateNotification(currentSong.getTitle(), currentSong.getArtist(), currentSong.getAlbumId());
                }
            });
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tool.log("onNewIntent() called");
    }


    // Plays next song
    public void playNextSong() {
        // Order matters here: advance the index, stop if playing, release, create a new player,
        // attach the listener, then play. After that the bar, the saved file, both screens and the
        // notification are updated.
        Song song = getNextSong();
        if (service.mp.isPlaying()) {
            service.stopMusic();
        }
        service.releaseMusic();
        service.mp = new MediaPlayer();
        service.mp.setOnCompletionListener(completionListener);
        service.playMusic(song);
        songProgress.setMax(service.mp.getDuration() / 1000);
        songProgress.setProgress(0);
        currentSong = song;
        // Keeps the main screen's notion of the last song in step with this screen.
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().lastSong = currentSong;

        // The skipped-to song is persisted so a later "just_open" launch resumes on it. Write
        // failures are ignored.
        try {
            File latestSongFile = new File(getFilesDir(), "latest_song");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(latestSongFile));
            oos.writeObject(currentSong);
            oos.flush();
            oos.close();
        } catch (Exception e) {

        }

        playButton.setImageResource(R.drawable.pause);
        updateUI();
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().updateUI();
        service.updateNotification(currentSong.getTitle(), currentSong.getArtist(), currentSong.getAlbumId());
    }

    /**
     * Mirrors playNextSong but moves backwards through the list. Here the completion listener is
     * attached after playMusic, on whatever player service.mp holds at that point.
     */
    public void playPrevSong() {
        Song song = getPrevSong();
        if (service.mp.isPlaying()) {
            service.stopMusic();
        }
        service.releaseMusic();
        service.playMusic(song);
        service.mp.setOnCompletionListener(completionListener);
        songProgress.setMax(service.mp.getDuration() / 1000);
        songProgress.setProgress(0);
        currentSong = song;
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().lastSong = currentSong;

        try {
            File latestSongFile = new File(getFilesDir(), "latest_song");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(latestSongFile));
            oos.writeObject(currentSong);
            oos.flush();
            oos.close();
        } catch (Exception e) {

        }

        playButton.setImageResource(R.drawable.pause);
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().updateUI();
        updateUI();
        service.updateNotification(currentSong.getTitle(), currentSong.getArtist(), currentSong.getAlbumId());
    }


    // Get next song
    private Song getNextSong() {
        // Wraps from the last index to 0. With an empty list, songs.get throws
        // IndexOutOfBoundsException.
        if (songIndex < songs.size() - 1) {
            songIndex++;
        } else {
            songIndex = 0;
        }
        return songs.get(songIndex);
    }

    // Get prev song
    private Song getPrevSong() {
        // Wraps from index 0 to the last index. For example, with 5 songs, index 0 becomes 4.
        if (songIndex > 0) {
            songIndex--;
        } else {
            songIndex = songs.size() - 1;
        }
        return songs.get(songIndex);
    }

    private Song getRandomSong() {
        Random random = new Random();
        // nextInt(size) yields 0 through size-1. An empty list makes nextInt throw
        // IllegalArgumentException.
        songIndex = random.nextInt(songs.size());
        return songs.get(songIndex);
    }

    /**
     * The service is started, not just bound, so playback can outlive the unbind in onStop. It is
     * started only if not already running, and then bound on every start.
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

    /**
     * Posts to the main looper so it can be called from any thread. currentSong is read when the
     * runnable runs, not when updateUI is called.
     */
    public void updateUI() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The placeholder cover shows while the album art loads.
                Picasso.with(SongPlayer.this).load(Tool.getAlbumArtUri(currentSong.getAlbumId())).placeholder(R.drawable.album_cover).into(albumArt);
                title.setText(currentSong.getTitle());
                artist.setText(currentSong.getArtist());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_song_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation simply finishes this screen. The equalizer item opens EqualizerSettings on top
     * of it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.equalizer) {
            Intent i = new Intent(this, EqualizerSettings.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbinding pairs with the bind in onStart. Clearing bound stops the progress loop and SeekBar
     * seeks from touching the service.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(conn);
        bound = false;
    }

    @Override
    protected void onDestroy() {
        songProgressUpdater.removeCallbacks(songProgressRunnable);
        super.onDestroy();
    }

    /**
     * Returns the most recent instance set in onCreate, or null if the screen has never been
     * created.
     */
    public static SongPlayer getInstance() {
        return instance;
    }
}
