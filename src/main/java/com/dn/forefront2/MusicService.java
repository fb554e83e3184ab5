/*
 * Plays music outside any screen. One MediaPlayer at a time plays songs from a list, and onCreate
 * takes one audio session id that the equalizer, bass boost and virtualizer attach to; playMusic
 * and prepareMusic give that id to each player. A bound client reaches the service through
 * MusicBinder, hands it the list and index with setSongs and setSongIndex, then calls playMusic or
 * prepareMusic. The notification's five buttons broadcast back to notificationReceiver, which
 * skips, toggles play, or steps the repeat and shuffle modes kept in the "data" preferences; the
 * completion listener reads those same modes to choose what plays next. Changes are pushed to the
 * notification, the widget and, when they have instances, the SongPlayer and MainActivity screens,
 * and the current song is saved to "latest_song" so onCreate can restore it.
 */
package com.dn.forefront2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service {

    /**
     * Broadcast actions sent by the notification's buttons; onCreate registers
     * notificationReceiver for all five, and each is wrapped in a PendingIntent with its own
     * request code, 1 to 5.
     */
    public static final String ACTION_NEXT_SONG = "com.dn.forefront.NextSong";
    public static final String ACTION_PREV_SONG = "com.dn.forefront.PrevSong";
    public static final String ACTION_PLAY_SONG = "com.dn.forefront.PlaySong";
    public static final String ACTION_REPEAT_SONG = "com.dn.forefront.RepeatSong";
    public static final String ACTION_SHUFFLE_SONG = "com.dn.forefront.ShuffleSong";

    MusicBinder binder = new MusicBinder();

    public MediaPlayer mp;
    public Equalizer eq;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    /**
     * Stored "repeat" values; the receiver steps them with value % 3 + 1, so 1 becomes 2, 2
     * becomes 3 and 3 becomes 1.
     */
    private final int REPEAT_OFF = 1;
    private final int REPEAT_ONE = 2;
    private final int REPEAT_ALL = 3;
    /**
     * Stored "shuffle" values, stepped with value % 2 + 1, so 1 becomes 2 and 2 becomes 1.
     */
    private final int SHUFFLE_OFF = 1;
    private final int SHUFFLE_ON = 2;
    /**
     * Shared by the three effects and by every player set up in playMusic or prepareMusic.
     */
    int audioSessionId;

    /**
     * The queue, set by setSongs or restored from the "songs" file; getNextSong, getPrevSong and
     * getRandomSong index into it and need it non-null and non-empty.
     */
    ArrayList<Song> songs;
    /**
     * Position of the current song in songs, moved by the three pickers and set by setSongIndex.
     */
    int songIndex = 0;
    /**
     * Read by updateWidget and by updateNotification for a new builder, and written to
     * "latest_song" by skipTo; updateWidget needs it set.
     */
    Song currentSong;

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * Kept between calls so updateNotification can rebuild the actions on the same builder; null
     * until onCreate restores a song or updateNotification first runs.
     */
    NotificationCompat.Builder builder;

    @Override
    public void onCreate(){
        super.onCreate();
        // Equalizer, BassBoost and Virtualizer all attach to the same session id, so they only
        // shape audio played on that session: a player's own, which playMusic and prepareMusic give
        // each later player.
        MediaPlayer session = new MediaPlayer();
        // The temporary player exists only to obtain a session id; it is released right away and
        // only the id is kept.
        audioSessionId = session.getAudioSessionId();
        session.release();
        eq  = new Equalizer(0, audioSessionId);
        sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = sp.edit();
        IntentFilter notificationActions = new IntentFilter();
        notificationActions.addAction(ACTION_SHUFFLE_SONG);
        notificationActions.addAction(ACTION_PREV_SONG);
        notificationActions.addAction(ACTION_PLAY_SONG);
        notificationActions.addAction(ACTION_NEXT_SONG);
        notificationActions.addAction(ACTION_REPEAT_SONG);
        // Stays registered for the service's whole life; onDestroy unregisters it.
        registerReceiver(notificationReceiver, notificationActions);
        //equalizer
        boolean useEqualizer = sp.getBoolean("equalizer_enabled", false);
        // One stored switch turns all three effects on or off together.
        eq.setEnabled(useEqualizer);
        bassBoost = new BassBoost(0, audioSessionId);
        bassBoost.setEnabled(useEqualizer);
        virtualizer = new Virtualizer(0, audioSessionId);
        virtualizer.setEnabled(useEqualizer);
        // A stored value of -1 means custom settings, loaded band by band below; any other value
        // is a preset index, and with nothing stored the default 0 selects preset 0, leaving the
        // stored bass and virtualizer strengths unapplied.
        int selectedPreset = sp.getInt("equalizer", 0);
        if(selectedPreset != -1){
            eq.usePreset((short) selectedPreset);
        } else {
            // Bands 0 to 4 come from keys eq1 to eq5; each cast to short keeps only the low 16
            // bits of the stored int.
            eq.setBandLevel((short) 0, (short) sp.getInt("eq1", 0));
            eq.setBandLevel((short) 1, (short) sp.getInt("eq2", 0));
            eq.setBandLevel((short) 2, (short) sp.getInt("eq3", 0));
            eq.setBandLevel((short) 3, (short) sp.getInt("eq4", 0));
            eq.setBandLevel((short) 4, (short) sp.getInt("eq5", 0));
            bassBoost.setStrength((short) sp.getInt("bass", 0));
            virtualizer.setStrength((short) sp.getInt("virtualizer", 0));
        }

        File latestSongFile = new File(getFilesDir(), "latest_song");
        Song latestSong = (Song) Tool.readObject(latestSongFile);
        currentSong = latestSong;
        if(latestSong != null){
            // The list it was played from, which SongPlayer saves in "songs", and a player prepared
            // with it are restored too, so the buttons work before any screen opens.
            songs = (ArrayList<Song>) Tool.readObject(new File(getFilesDir(), "songs"));
            // The song carries its own position in the list, which becomes songIndex so next and
            // previous continue from it.
            songIndex = latestSong.getIndex();
            mp = new MediaPlayer();
            // The listener must be on this player before it plays, or a finished song would not
            // advance.
            mp.setOnCompletionListener(completionListener);
            // Prepared but not started, so after a restart the last song waits, paused, for the
            // play button.
            prepareMusic(latestSong);
            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // Distinct request codes keep the five broadcasts apart; with FLAG_UPDATE_CURRENT a
            // later call with the same code refreshes the same PendingIntent, as
            // updateNotification does.
            PendingIntent shuffle = PendingIntent.getBroadcast(this, 1, new Intent(ACTION_SHUFFLE_SONG),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent prev = PendingIntent.getBroadcast(this, 2, new Intent(ACTION_PREV_SONG),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent play = PendingIntent.getBroadcast(this, 3, new Intent(ACTION_PLAY_SONG),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent next = PendingIntent.getBroadcast(this, 4, new Intent(ACTION_NEXT_SONG),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent repeat = PendingIntent.getBroadcast(this, 5, new Intent(ACTION_REPEAT_SONG),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the notification body opens SongPlayer with "just_open"; CLEAR_TOP closes
            // any activities above an existing SongPlayer instead of stacking another.
            Intent mainIntent = new Intent(this, SongPlayer.class);
            mainIntent.putExtra("just_open", true);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 1, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(mainPendingIntent);

            builder.addAction(R.drawable.ic_stat_shuffle, "", shuffle);
            builder.addAction(R.drawable.ic_stat_skip_previous, "", prev);
            builder.addAction(R.drawable.ic_stat_play_arrow, "", play);
            builder.addAction(R.drawable.ic_stat_next, "", next);
            builder.addAction(R.drawable.ic_stat_repeat, "", repeat);
            // Shuffle is added first at index 0, so the compact view shows actions 1, 2 and 3:
            // previous, play and next.
            builder.setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3));
            builder.setWhen(0);
            builder.setOngoing(true);

            // Missing or unreadable album art is ignored and the notification goes out without a
            // large icon.
            try {
                Bitmap albumArt = MediaStore.Images.Media.getBitmap
                        (this.getContentResolver(), Tool.getAlbumArtUri(latestSong.getAlbumId()));
                builder.setLargeIcon(albumArt);
            } catch (Exception e) {
            }
            // The artist is the title line and the song title the text line, the same as in
            // updateNotification.
            builder.setContentTitle(latestSong.getArtist());
            builder.setContentText(latestSong.getTitle());

            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();
            mgr.notify(1, notification);
            // Id 1 is used here and in updateNotification, so each update replaces this
            // notification and keeps it as the foreground one.
            startForeground(1, notification);
        }
    }

    /**
     * Turns the notification's buttons into the service's calls. Repeat steps 1 to 3 and shuffle 1
     * to 2, as SongPlayer's buttons do.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_NEXT_SONG.equals(action)) {
                playNextSong();
            } else if (ACTION_PREV_SONG.equals(action)) {
                playPrevSong();
            } else if (ACTION_PLAY_SONG.equals(action)) {
                // Play toggles: a playing player is paused through pauseMusic, which also
                // refreshes the notification, widget and main screen.
                if (mp != null && mp.isPlaying()) {
                    pauseMusic();
                    return;
                }
                // A service that has never played a song has no player and nothing to play.
                if (mp == null)
                    return;
                // Resumes the existing player from where it is, then refreshes the views so they
                // show the pause state.
                mp.start();
                updateNotification(null, null, 0);
                updateWidget();
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().updateUI();
            } else if (ACTION_REPEAT_SONG.equals(action)) {
                // Example: a stored 3 (all) gives 3 % 3 + 1 = 1 (off); with nothing stored the
                // default 1 becomes 2 (one). commit writes synchronously, so updateNotification
                // reads the new value.
                editor.putInt("repeat", sp.getInt("repeat", REPEAT_OFF) % REPEAT_ALL + 1).commit();
                updateNotification(null, null, 0);
            } else if (ACTION_SHUFFLE_SONG.equals(action)) {
                // Example: a stored 2 (on) gives 2 % 2 + 1 = 1 (off).
                editor.putInt("shuffle", sp.getInt("shuffle", SHUFFLE_OFF) % SHUFFLE_ON + 1).commit();
                updateNotification(null, null, 0);
            }
        }
    };

    @Override
    public void onDestroy() {
        unregisterReceiver(notificationReceiver);
        // The player and the effects go with the service.
        if (mp != null)
            mp.release();
        // The effects are created unconditionally in onCreate, so they are released without null
        // checks.
        eq.release();
        bassBoost.release();
        virtualizer.release();
        super.onDestroy();
    }

    /**
     * Rebuilds the media notification and keeps the service in the foreground. On an existing
     * builder, a non-null title or artist and a non-zero albumId replace what it shows, while null
     * and 0 keep it, which is how the button handlers refresh only the buttons. A new builder
     * takes its text and art from currentSong instead of the arguments.
     */
    public void updateNotification(String title, String artist, long albumId){
        boolean newNotification = false;
        if(builder == null){
            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            newNotification = true;
        } else {
            // Actions accumulate on the builder, so the previous ones are cleared before the new
            // set is added; otherwise each call would append more buttons.
            builder.mActions.clear();
        }
        // Same request codes and flag as in onCreate, so these reuse and refresh the existing
        // PendingIntents.
        PendingIntent shuffle = PendingIntent.getBroadcast(this, 1, new Intent(ACTION_SHUFFLE_SONG),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent prev = PendingIntent.getBroadcast(this, 2, new Intent(ACTION_PREV_SONG),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent play = PendingIntent.getBroadcast(this, 3, new Intent(ACTION_PLAY_SONG),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent next = PendingIntent.getBroadcast(this, 4, new Intent(ACTION_NEXT_SONG),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent repeat = PendingIntent.getBroadcast(this, 5, new Intent(ACTION_REPEAT_SONG),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mainIntent = new Intent(this, SongPlayer.class);
        mainIntent.putExtra("just_open", true);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 1, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(mainPendingIntent);

        // Any other stored shuffle value adds no shuffle button.
        int shuffleInt = sp.getInt("shuffle", SHUFFLE_OFF);
        if(shuffleInt == SHUFFLE_OFF){
            builder.addAction(R.drawable.shuffle_off_main, "", shuffle);
        } else if(shuffleInt == SHUFFLE_ON){
            builder.addAction(R.drawable.shuffle_on_main, "", shuffle);
        }
        builder.addAction(R.drawable.ic_stat_skip_previous, "", prev);
        if(mp != null){
            // The play action shows pause while playing and play otherwise; ongoing follows, so a
            // paused notification can be swiped away.
            if(mp.isPlaying()){
                builder.addAction(R.drawable.ic_stat_pause, "", play);
                builder.setOngoing(true);
            } else {
                builder.addAction(R.drawable.ic_stat_play_arrow, "", play);
                builder.setOngoing(false);
            }
        }
        builder.addAction(R.drawable.ic_stat_next, "", next);
        int repeatInt = sp.getInt("repeat", REPEAT_OFF);
        // The icon shows the current mode; pressing it steps to the next one through the receiver.
        if(repeatInt == REPEAT_OFF){
            builder.addAction(R.drawable.repeat_off_main, "", repeat);
        } else if(repeatInt == REPEAT_ONE){
            builder.addAction(R.drawable.repeat_one_main, "", repeat);
        } else if(repeatInt == REPEAT_ALL){
            builder.addAction(R.drawable.repeat_all_main, "", repeat);
        }
        if(mp != null) {
            if (mp.isPlaying()) {
                builder.setOngoing(true);
            } else {
                builder.setOngoing(false);
            }
        }
        // Compact view picks actions 1, 2 and 3 by position in the order added above.
        builder.setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3));
        builder.setWhen(0);

        // If currentSong is null when a new builder is made, the notification goes out with no
        // title, text or art.
        if(!newNotification) {
            // An albumId of 0 keeps the current art; a failed art load is ignored.
            if (albumId != 0) {
                try {
                    Bitmap albumArt = MediaStore.Images.Media.getBitmap
                            (this.getContentResolver(), Tool.getAlbumArtUri(albumId));
                    builder.setLargeIcon(albumArt);
                } catch (Exception e2){ }
            }
            if (artist != null) {
                builder.setContentTitle(artist);
            }
            if (title != null) {
                builder.setContentText(title);
            }
        } else {
            if(currentSong != null){
                try {
                    Bitmap albumArt = MediaStore.Images.Media.getBitmap
                            (this.getContentResolver(), Tool.getAlbumArtUri(currentSong.getAlbumId()));
                    builder.setLargeIcon(albumArt);
                } catch (Exception e2){ }
                builder.setContentTitle(currentSong.getArtist());
                builder.setContentText(currentSong.getTitle());
            }
        }

        Notification notification = builder.build();
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mgr.notify(1, notification);
        // Each update asserts foreground again with the same id.
        startForeground(1, notification);
    }

    /**
     * With the player screen open it handles the skip; otherwise the service steps forward itself
     * and updates every other view.
     */
    public void playNextSong(){
        SongPlayer songPlayer = SongPlayer.getInstance();
        if(songPlayer != null){
            songPlayer.playNextSong();
        } else {
            skipTo(getNextSong());
        }
    }

    /**
     * Mirror of playNextSong: SongPlayer handles it when it has an instance, otherwise the service
     * steps back through getPrevSong.
     */
    public void playPrevSong(){
        SongPlayer songPlayer = SongPlayer.getInstance();
        if(songPlayer != null){
            songPlayer.playPrevSong();
        } else {
            skipTo(getPrevSong());
        }
    }

    /**
     * Moves to the given song on a fresh player: stop if playing, release, play the song, then
     * update every view and save it. Needs mp non-null. The completion listener is set again
     * because releaseMusic's replacement player starts without one.
     */
    private void skipTo(Song song){
        if(mp.isPlaying()){
            stopMusic();
        }
        releaseMusic();

        playMusic(song);
        mp.setOnCompletionListener(completionListener);
        SongPlayer songPlayer = SongPlayer.getInstance();
        if(songPlayer != null){
            // The progress bar counts whole seconds: a 215400 ms track gives a max of 215.
            songPlayer.songProgress.setMax(mp.getDuration() / 1000);
        }
        if (songPlayer != null) {
            songPlayer.songProgress.setProgress(0);
        }
        currentSong = song;
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().lastSong = currentSong;
        }
        // Saves the song for onCreate's restore; a failed write is ignored.
        try {
            File latestSongFile = new File(this.getFilesDir(), "latest_song");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(latestSongFile));
            oos.writeObject(currentSong);
            oos.flush();
            oos.close();
        } catch (Exception e) {

        }
        if (songPlayer != null) {
            songPlayer.playButton.setImageResource(R.drawable.pause);
        }

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateUI();
        }
        if (songPlayer != null) {
            songPlayer.updateUI();
        }

        // Runs last, after mp is the new player, so the play button and ongoing state match.
        updateNotification(currentSong.getTitle(), currentSong.getArtist(), currentSong.getAlbumId());
    }

    /**
     * Advances with wraparound: in a 5-song list index 3 becomes 4, and index 4 goes back to 0.
     */
    private Song getNextSong() {
        if(songIndex < songs.size() - 1){
            songIndex++;
        } else {
            songIndex = 0;
        }
        return songs.get(songIndex);
    }

    /**
     * Steps back with wraparound: index 0 in a 5-song list becomes 4.
     */
    private Song getPrevSong(){
        if(songIndex > 0){
            songIndex--;
        } else {
            songIndex = songs.size() - 1;
        }
        return songs.get(songIndex);
    }

    /**
     * Uniform pick over the whole list with a new Random each call, so the song just played can
     * come again.
     */
    private Song getRandomSong(){
        Random rand = new Random();
        songIndex = rand.nextInt((songs.size()));
        return songs.get(songIndex);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then
     * restores the last song.
     */
    public int onStartCommand (Intent intent, int flags, int startId){
        return START_STICKY;
    }

    /**
     * A player that already holds the song, paused or prepared, takes no new data source and is
     * started as it is; a song that can't be read leaves the player unstarted.
     */
    public void playMusic(Song s){
        // Set before loading, so the widget and screens show this song even if loading fails.
        currentSong = s;
        if(mp == null) {
            mp = new MediaPlayer();
        }
        try {
            // The session id must be set while the player is idle, before setDataSource, for the
            // effects to apply to it.
            mp.setAudioSessionId(audioSessionId);
            mp.setDataSource(currentSong.getPath());
            mp.prepare();
            mp.start();
        } catch (IllegalStateException e){
            mp.start();
        } catch (Exception e){}
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().lastSong = s;
            MainActivity.getInstance().updateUI();
        }
        // Runs whether or not the song started, so the widget's icon follows the player's real
        // state.
        updateWidget();
    }

    /**
     * Shows the current song, and whether it plays, on each placed widget.
     */
    public void updateWidget(){
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget1);
        // Title and artist come from currentSong, so it must be set before this runs.
        views.setTextViewText(R.id.widget_title, currentSong.getTitle());
        views.setTextViewText(R.id.widget_artist, currentSong.getArtist());
        // Pause icon while playing, play icon otherwise, including when there is no player.
        views.setImageViewResource(R.id.widget_play, mp != null && mp.isPlaying() ? R.drawable.pause_main : R.drawable.play_main);
        // One RemoteViews is applied to every placed Widget1Provider widget; with none placed the
        // id list is empty.
        mgr.updateAppWidget(mgr.getAppWidgetIds(new ComponentName(this, Widget1Provider.class)), views);
    }

    /**
     * Loads s into the current player without starting it; needs mp non-null and idle, and any
     * failure is swallowed, leaving the player unprepared.
     */
    public void prepareMusic(Song s){
        currentSong = s;
        try {
            mp.setAudioSessionId(audioSessionId);
            mp.setDataSource(currentSong.getPath());
            mp.prepare();
        } catch (Exception e){}
    }

    public void startMusic(String path){
        mp.start();
    }

    public void stopMusic(){
        mp.stop();
    }

    /**
     * Pauses, then refreshes the notification, widget and main screen, whose icon switches to
     * play.
     */
    public void pauseMusic(){
        mp.pause();
        updateNotification(null, null, 0);
        updateWidget();
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateUI();
            MainActivity.getInstance().playIcon.setImageResource(R.drawable.play_main);
        }
    }

    /**
     * A fresh player replaces the released one so later calls never use a released instance. With
     * no player yet there is nothing to release.
     */
    public void releaseMusic(){
        if (mp == null)
            return;
        mp.release();
        mp = new MediaPlayer();
    }

    /**
     * Holds the caller's list itself, not a copy, so later changes to it are seen by the pickers.
     */
    public void setSongs(ArrayList<Song> songs){
        this.songs = songs;
    }

    public void setSongIndex(int songIndex){
        this.songIndex = songIndex;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns the running service itself, so a bound component calls its methods directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService(){
            return MusicService.this;
        }
    }

    // Picks what plays next when a track ends, based on the stored shuffle and repeat modes
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(final MediaPlayer mp){
            // The work is posted to the main looper so the screens' views are updated on the UI
            // thread.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable(){
                @Override
                public void run(){
                    SongPlayer songPlayer = SongPlayer.getInstance();
                    if(songPlayer != null){
                        songPlayer.songProgress.setProgress(0);
                    }
                    int shuffle = MusicService.this.sp.getInt("shuffle", SHUFFLE_OFF);
                    int repeat = MusicService.this.sp.getInt("repeat", REPEAT_OFF);
                    // With shuffle on, repeat is ignored and a random song plays; with shuffle
                    // off, repeat decides: off reloads, one replays, all moves on with wraparound.
                    // Stored values outside these leave the finished player as it is.
                    if(shuffle == SHUFFLE_OFF){
                        if(repeat == REPEAT_OFF){
                            if(songPlayer != null){
                                songPlayer.playButton.setImageResource(R.drawable.play);
                            }
                            if(MainActivity.getInstance() != null){
                                MainActivity.getInstance().playIcon.setImageResource(R.drawable.play_main);
                            }
                            // Each rule releases the finished player for a new one. With repeat off,
                            // the finished song is reloaded but not started, and the buttons switch
                            // back to play.
                            MusicService.this.releaseMusic();
                            MusicService.this.mp.setOnCompletionListener(completionListener);
                            MusicService.this.prepareMusic(currentSong);
                        } else if(repeat == REPEAT_ONE){
                            MusicService.this.releaseMusic();
                            // Set before playMusic, since releaseMusic's new player has no
                            // listener.
                            MusicService.this.mp.setOnCompletionListener(completionListener);
                            MusicService.this.playMusic(currentSong);
                        } else if(repeat == REPEAT_ALL){
                            MusicService.this.releaseMusic();
                            MusicService.this.mp.setOnCompletionListener(completionListener);
                            Song nextSong = MusicService.this.getNextSong();
                            MusicService.this.playMusic(nextSong);
                            if(songPlayer != null) {
                                // Duration in whole seconds, read after playMusic has prepared the
                                // new player.
                                songPlayer.songProgress.setMax(MusicService.this.mp.getDuration() / 1000);
                            }
                            if (songPlayer != null) {
                                songPlayer.songProgress.setProgress(0);
                            }
                            currentSong = nextSong;
                            if(songPlayer != null) {
                                songPlayer.playButton.setImageResource(R.drawable.pause);
                            }
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().playIcon.setImageResource(R.drawable.pause_main);
                            }
                            if (songPlayer != null) {
                                songPlayer.updateUI();
                            }
                        }
                    } else if(shuffle == SHUFFLE_ON){
                        MusicService.this.releaseMusic();
                        // Set before playMusic starts the random song, since the fresh player has
                        // no listener.
                        MusicService.this.mp.setOnCompletionListener(completionListener);
                        Song randomSong = MusicService.this.getRandomSong();
                        MusicService.this.playMusic(randomSong);
                        if(songPlayer != null) {
                            songPlayer.songProgress.setMax(MusicService.this.mp.getDuration() / 1000);
                        }
                        if (songPlayer != null) {
                            songPlayer.songProgress.setProgress(0);
                        }
                        currentSong = randomSong;
                        if(songPlayer != null) {
                            songPlayer.playButton.setImageResource(R.drawable.pause);
                        }
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().playIcon.setImageResource(R.drawable.pause_main);
                        }
                        if (songPlayer != null) {
                            songPlayer.updateUI();
                        }
                    }
                    // The notification is refreshed last, after mp points at the new player, so
                    // its play or pause button, ongoing state and song match.
                    updateWidget();
                    updateNotification(currentSong.getTitle(), currentSong.getArtist(), currentSong.getAlbumId());
                }
            });
        }
    };
}
