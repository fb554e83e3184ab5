/*
 * Binds a list of songs to rows showing album art, title and artist, and attaches actions to each
 * row's two areas. Tapping the first area starts SongPlayer with the whole list and the tapped
 * index. The second area opens a popup menu that can play, open lyrics input, delete, open the tag
 * editor or show details. Lyrics, delete and tag editing first stop and release the player held by
 * the service of the hosting GenreSongs activity, so the context must be that activity. The
 * playlist helpers ask for a name, insert a playlist, and append the song at the end.
 */
package com.dn.forefront2;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GenreSongsAdapter extends RecyclerView.Adapter<GenreSongsAdapter.ViewHolder> {
  /**
   * Used to inflate rows, load images and start activities, and cast to GenreSongs in the menu
   * actions that reach the service.
   */
  Context context;

  /**
   * Holds the same list object the caller passed, so a delete here also shrinks the caller's list.
   */
  ArrayList<Song> songs;

 /**
  * Finds a row's views once when it is inflated, so binding a recycled row needs no further
  * lookups.
  */
 public class ViewHolder extends RecyclerView.ViewHolder {
   RelativeLayout container01;
   RelativeLayout container02;
   ImageView albumArt;
   TextView title;
   TextView artist;
   public ViewHolder(View v) {
     super(v);
     container01 = (RelativeLayout) v.findViewById(R.id.container01);
     container02 = (RelativeLayout) v.findViewById(R.id.container02);
     albumArt = (ImageView) v.findViewById(R.id.album_art);
     title = (TextView) v.findViewById(R.id.title);
     artist = (TextView) v.findViewById(R.id.artist);
   }
 }

 public GenreSongsAdapter(Context ctx, ArrayList<Song> songs) {
   context = ctx;
   this.songs = songs;
 }

 @Override
 public GenreSongsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
   // Passing parent with attachToRoot false gives the row its layout params while leaving the
   // attaching to RecyclerView.
   View v = LayoutInflater.from(context).inflate(R.layout.song, parent, false);
   ViewHolder vh = new ViewHolder(v);
   return vh;
 }

 @Override
 public void onBindViewHolder(final ViewHolder vh, final int position) {

   // The song and the position are final because the click listeners below capture them at bind
   // time.
   final Song song = songs.get(position);

   // Shows the placeholder cover until the image for the song's album id has loaded.
   Picasso.with(context).load(Tool.getAlbumArtUri(song.getAlbumId()))
   .placeholder(R.drawable.album_cover)
   .into(vh.albumArt);

   vh.title.setText(song.getTitle());
   vh.artist.setText(song.getArtist());

   vh.container01.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
       Intent i = new Intent(context, SongPlayer.class);
       i.putExtra("path", song.getPath());
       // The whole list and the index are sent along with the path, so the player knows which
       // songs surround this one.
       i.putExtra("songs", songs);
       i.putExtra("song_index", position);
       context.startActivity(i);
     }
   });

   vh.container02.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
       PopupMenu popup = new PopupMenu(context, vh.container02);
       popup.getMenuInflater().inflate(R.menu.song_menu, popup.getMenu());

       popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

         @Override
         public boolean onMenuItemClick(MenuItem item) {
           int id = item.getItemId();
           if (id == R.id.play) {
             Intent i = new Intent(context, SongPlayer.class);
             i.putExtra("path", song.getPath());
             i.putExtra("songs", songs);
             i.putExtra("song_index", position);
             context.startActivity(i);
           } else if (id == R.id.sing) {
             // Release the service before launching the custom
             // lyrics edit activity.
             GenreSongs activity = ((GenreSongs) context);
             // The null check guards isPlaying when the service holds no player; the player is
             // released either way.
             if (activity.service.mp != null && activity.service.mp.isPlaying()) {
               activity.service.stopMusic();
             }
             activity.service.releaseMusic();
             // Input custom lyrics.
             Intent i = new Intent(context, InputLyrics.class);
             i.putExtra("song", song);
             context.startActivity(i);
           } else if (id == R.id.delete) {
             // Nothing is deleted until OK is pressed; the null cancel listener just dismisses the
             // dialog.
             AlertDialog dialog = new AlertDialog.Builder(context)
             .setMessage(R.string.text40)
             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                 // Release the service before deleting the selected song.
                 GenreSongs activity = ((GenreSongs) context);
                 if (activity.service.mp != null && activity.service.mp.isPlaying()) {
                   activity.service.stopMusic();
                 }
                 activity.service.releaseMusic();
                 // Delete Song
                 String songPath = song.getPath();
                 // Remove from the ArrayList and
                 // Delete the song from storage.
                 songs.remove(song);
                 // This rebinds every row rather than only the removed one, so each row's
                 // listeners capture a position that matches the shortened list again.
                 notifyDataSetChanged();
                 // This picks the store that matches the path, removes the row whose DATA column
                 // equals it, and then removes the file from disk.
                 Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(songPath);
                 context.getContentResolver().delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[] {songPath});
                 File fileToDelete = new File(songPath);
                 fileToDelete.delete();

               }
             })
             .setNegativeButton(R.string.text_cancel, null).create();
             dialog.show();
           } else if (id == R.id.edit_tag) {
             // Release the service before launching the custom
             // tag edit activity.
             GenreSongs activity = ((GenreSongs) context);
             if (activity.service.mp != null && activity.service.mp.isPlaying()) {
               activity.service.stopMusic();
             }
             activity.service.releaseMusic();

             Intent i = new Intent(context, TagEditor.class);
             i.putExtra("path", song.getPath());
             context.startActivity(i);
           } else if (id == R.id.info) {
             // Displays a dialog containing song information.
             String songInfo = "";
             // Each of the six lines is a label resource, a space and the value, ending in a
             // newline.
             songInfo += context.getResources().getString(R.string.text18);
             songInfo += " " + song.getTitle();
             songInfo += "\n";
             songInfo += context.getResources().getString(R.string.text19);
             songInfo += " " + song.getAlbum();
             songInfo += "\n";
             songInfo += context.getResources().getString(R.string.text20);
             songInfo += " " + song.getArtist();
             songInfo += "\n";
             songInfo += context.getResources().getString(R.string.text34);
             songInfo += " " + song.getSize();
             songInfo += "\n";
             songInfo += context.getResources().getString(R.string.text35);
             songInfo += " " + song.getDuration();
             songInfo += "\n";
             songInfo += context.getResources().getString(R.string.text36);
             songInfo += " " + song.getPath();
             songInfo += "\n";
             AlertDialog dialog = new AlertDialog.Builder(context)
             .setMessage(songInfo)
             .setPositiveButton("OK", null).create();
             dialog.show();
           }
           // Returning true marks every click as handled, including ids that match no branch.
           return true;
         }
       });

       popup.show();
     }
   });
 }

 @Override
 public int getItemCount() {
   // The count follows the shared list, so any removal from it has to be paired with a notify
   // call.
   return songs.size();
 }

 private void newPlaylist(final Song song) {
  // The text field is the dialog's only view, and its text becomes the playlist name when OK is
  // pressed.
  final EditText playlistNameField = new EditText(context);
  playlistNameField.setHint(R.string.text13);

  AlertDialog dialog = new AlertDialog.Builder(context).setView(playlistNameField)
  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      String playlistName = playlistNameField.getText().toString();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Audio.Playlists.NAME, playlistName);
      // DATE_ADDED is in seconds, as the store keeps it.
      values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
      // The insert returns the new playlist's URI, which is passed to the overload that takes a
      // URI.
      Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
      // The song's id is narrowed to int to match the member insert.
      addSongToPlaylist(uri, (int) song.getId());
    }
  }).setNegativeButton(R.string.text_cancel, null).create();

  dialog.show();
}

private void addSongToPlaylist(int playlistId, int songId) {
   // A count(*) projection gives one row whose first column is the current number of members.
   String[] cols = new String[] {"count(*)"};
   // Builds the member table URI for this playlist id on the external volume.
   Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
   Cursor cur = context.getContentResolver().query(uri, cols, null, null, null);
   cur.moveToFirst();
   int base = cur.getInt(0);
   cur.close();
   ContentValues values = new ContentValues();
   // Play order is the member count, for example 3 members give 3, so the song goes last.
   values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
   values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(songId));
   context.getContentResolver().insert(uri, values);
}

/**
 * Same as the id-based overload but takes the playlist URI returned by insert; it counts that
 * playlist's members and inserts among them.
 */
private void addSongToPlaylist(Uri playlistUri, int songId) {
  String[] cols = new String[] {"count(*)"};
  // Appending "members" to the playlist URI addresses that playlist's member table, where the
  // members are counted.
  Cursor cur = context.getContentResolver().query(Uri.withAppendedPath(playlistUri, "members"), cols, null, null, null);
  cur.moveToFirst();
  int base = cur.getInt(0);
  cur.close();
  ContentValues values = new ContentValues();
  values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
  values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(songId));
  // The new member is inserted into that same members URI, at the play order computed from the
  // count.
  context.getContentResolver().insert(Uri.withAppendedPath(playlistUri, "members"), values);
}
}
