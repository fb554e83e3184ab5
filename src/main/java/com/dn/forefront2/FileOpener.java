package com.dn.forefront2;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/*
 	Opened through the intent filter when an audio file is opened
 	using this application. The opened file is played.
 */

 public class FileOpener extends AppCompatActivity {

   /**
    * Created in onCreate after the seek bar listener is attached, so a drag that ends before
    * creation finishes would seek on null; every later use assumes it is non-null.
    */
   MediaPlayer mp;
   TextView title;
   TextView artist;
   ImageView playIcon;
   SeekBar songProgress;
   Handler handler;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.activity_file_opener);
     setTitle("");
     // Set up the UI components.
     title = (TextView) findViewById(R.id.title);
     artist = (TextView) findViewById(R.id.artist);
     playIcon = (ImageView) findViewById(R.id.play_icon);

     songProgress = (SeekBar) findViewById(R.id.song_progress);
     songProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

       // Holds the last reported progress so the seek happens once on release rather than on every
       // move of the thumb.
       int position;

       @Override
       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // Progress is in milliseconds because the bar's maximum is set to the song duration.
         position = progress;
       }

       @Override
       public void onStartTrackingTouch(SeekBar seekBar) {
         // Do nothing.
       }

       @Override
       public void onStopTrackingTouch(SeekBar seekBar) {
         // Seeks to the position last reported by onProgressChanged; a tap without movement seeks
         // to the previous value.
         mp.seekTo(position);
       }
     });

     // Get the intent.
     String data = getIntent().getData().toString();
     /*
      	If data does not start with "file:///", then the data contains the id
      	of the song and this id needs to be looked up using the content provider
      	to get the song path.
      */
     if (!data.startsWith("file:///")) {
       // A last path segment that is no audio id, or an id that the store doesn't know, leaves
       // data null.
       data = getSongPath(data);
     }

     // Play some music.
     mp = new MediaPlayer();
     // A file that can't be read closes the screen, with nothing played.
     try {
       mp.setDataSource(data);
       mp.prepare();
     }
     catch (Exception e) {
       mp.release();
       finish();
       return;
     }

     mp.start();
     // Set an on completion listener.
     // When the song finishes playing, change the
     // play icon to the play image and set the song progress
     // bar to 0.
     mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
       @Override
       public void onCompletion(MediaPlayer mediaPlayer) {
         songProgress.setProgress(0);
         playIcon.setImageResource(R.drawable.play_notification);
       }
     });
     // Milliseconds, matching getCurrentPosition in the updater, so progress and maximum share one
     // unit.
     songProgress.setMax(mp.getDuration());
     // The store's title and artist of the file; one that the store doesn't know shows none.
     Song song = getSongByPath(Uri.parse(data).getPath());
     title.setText(song != null ? song.getTitle() : "");
     artist.setText(song != null ? song.getArtist() : "");

     handler = new Handler();
     // First tick after one second; the runnable reschedules itself, so it runs until finishApp
     // or back removes it.
     handler.postDelayed(songUpdaterRunnable, 1000);
   }

   /*
     Handles the play/pause functionality.
   */
   public void playOrPause(View view) {
     // Icon shows the action the next tap will take: play while paused, pause while playing.
     if (mp.isPlaying()) {
       mp.pause();
       playIcon.setImageResource(R.drawable.play_notification);
     } else {
       mp.start();
       playIcon.setImageResource(R.drawable.pause_notification);
     }
   }

   /*
     Stops the progress updates and finishes the activity.
   */
   public void finishApp(View view) {
     // Removing the callback stops the self-rescheduling loop, which would otherwise keep running
     // after finish; releasing the player stops the song.
     handler.removeCallbacks(songUpdaterRunnable);
     mp.release();
     finish();
   }

   /*
     Gets a song using the given path. Uses mediastore to perform the lookup.
   */
   private Song getSongByPath(String data) {
     String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
     MediaStore.Audio.Media.ARTIST};

     // The selection criteria to be used.
     String selection = MediaStore.Audio.Media.DATA + "=?";
     String[] selectionArgs = {data};

     // Executes the query.
     Cursor cursor = getContentResolver().query(
       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
       projection,
       selection,
       selectionArgs,
       null
     );

     // Stays null when the cursor is null or no row matches the path.
     Song song = null;

     if (cursor != null) {
       if (cursor.moveToFirst()) {
         song = new Song();
         String p = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
         String t = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
         String a = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

         song.setPath(p);
         song.setTitle(t);
         song.setArtist(a);
       }
       cursor.close();
     }

     return song;
   }

   /*
     Gets a song using the given path or audio id. Uses mediastore to perform the lookup.
   */
   private Song getSong(String data) {
     Song song = null;

     if (data.startsWith("file:///")) {
       song = getSongByPath(data);
     } else {
       String songId = data.substring(data.lastIndexOf("/")+1, data.length());
       int id = Integer.parseInt(songId);
       String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
       MediaStore.Audio.Media.ARTIST};

       // The selection criteria to be used.
       String selection = MediaStore.Audio.Media._ID + "=?";
       // Round-tripping through int rejects non-numeric ids before the query runs.
       String[] selectionArgs = {Integer.toString(id)};

       // Executes the query.
       Cursor cursor = getContentResolver().query(
         MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
         projection,
         selection,
         selectionArgs,
         null
       );

       if (cursor != null) {
         if (cursor.moveToFirst()) {
           song = new Song();
           String p = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
           String t = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
           String a = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

           song.setPath(p);
           song.setTitle(t);
           song.setArtist(a);
           cursor.close();
         }
       }
     }

     return song;
   }

   /*
     Get the path from the provided audio id.
   */
   private String getSongPath(String data) {
     String songId = data.substring(data.lastIndexOf("/")+1, data.length());
     if (!songId.matches("\\d+"))
       return null;
     int id = Integer.parseInt(songId);
     String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
     MediaStore.Audio.Media.ARTIST};

     // The selection criteria to be used.
     String selection = MediaStore.Audio.Media._ID + "=?";
     String[] selectionArgs = {Integer.toString(id)};

     // Executes the query.
     Cursor cursor = getContentResolver().query(
       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
       projection,
       selection,
       selectionArgs,
       null
     );

     Song song = null;

     if (cursor != null) {
       if (cursor.moveToFirst()) {
         song = new Song();
         String p = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
         String t = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
         String a = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

         song.setPath(p);
         song.setTitle(t);
         song.setArtist(a);
       }
       cursor.close();
     }

     // Only the path is used; the title and artist read above are discarded.
     return (song != null) ? song.getPath() : null;
   }

   /*
     Stops the music player when back is pressed.
   */
   @Override
   public void onBackPressed() {
     // Stop is only valid from a started or paused state, so it is skipped when not playing;
     // release frees the player in any case.
     if (mp.isPlaying()) {
       mp.stop();
     }
     mp.release();
     handler.removeCallbacks(songUpdaterRunnable);
     super.onBackPressed();
   }

   /*
     Keeps the progress bar (seek bar) in sync with the current position
     of the song being played.
   */
   public Runnable songUpdaterRunnable = new Runnable() {
     @Override
     public void run() {
       try {
         // Exceptions from a released player are caught so the loop keeps rescheduling.
         if (mp.isPlaying()) {
           runOnUiThread(new Runnable() {
             @Override
             public void run() {
               songProgress.setProgress(mp.getCurrentPosition());
             }
           });
         }
       } catch (Exception e) {
         // Do nothing.
       }

       // Reposted even when not playing, so the bar resumes updating after play is pressed again.
       handler.postDelayed(this, 1000);
     }
   };
}
