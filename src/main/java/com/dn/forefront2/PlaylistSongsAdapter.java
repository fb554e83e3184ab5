/*
 * Shows the songs of one playlist as rows with album art, title and artist, and acts on them
 * through row taps, a per-row popup menu, and the swipe and drag callbacks of
 * ItemTouchHelperAdapter. Tapping a row or choosing play starts SongPlayer with the path, the
 * whole list and the row's index; the other menu items open lyrics input, tag editing or song
 * info, or delete the file after a confirmation. Swipes and drags change the same list object the
 * caller passed in, and also update the playlist through the media store or the activity. The
 * context must be a PlaylistSongs activity, because the menu, swipe and drag paths cast it and use
 * its service and playlist id.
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
import android.view.MenuInflater;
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
import java.util.Collections;

public class PlaylistSongsAdapter extends RecyclerView.Adapter<PlaylistSongsAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Used for inflating, image loading, dialogs and starting screens, and cast to PlaylistSongs
     * wherever the activity's service, playlist id or reorder method is needed.
     */
    Context context;
    /**
     * The caller's list, not a copy: removes and swaps act on it directly, and the same object is
     * sent as the songs extra to the player.
     */
    ArrayList<Song> songs;

    public PlaylistSongsAdapter(Context ctx, ArrayList<Song> songs)
    {
        this.context = ctx;
        this.songs = songs;
    }

    @Override
    public PlaylistSongsAdapter.ViewHolder onCreateViewHolder(ViewGroup container, int type)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself; the container
        // only supplies layout parameters.
        View v = LayoutInflater.from(this.context).inflate(R.layout.song, container, false);
        PlaylistSongsAdapter.ViewHolder vh = new PlaylistSongsAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position)
    {
        // The listeners below capture this song at bind time, which stays the row's song through a
        // move, and read the row's current position when tapped.
        final Song song = this.songs.get(position);

        // The placeholder cover shows until Picasso has loaded the art for the album id.
        Picasso.with(this.context).load(Tool.getAlbumArtUri(song.getAlbumId())).placeholder(R.drawable.album_cover).into(vh.albumArt);

        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getArtist());

        vh.container01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The player gets the whole list and an index into it, not just one path; for
                // example, tapping the third row sends song_index 2 with all songs.
                Intent i = new Intent(context, SongPlayer.class);
                i.putExtra("path", song.getPath());
                i.putExtra("songs", songs);
                i.putExtra("song_index", vh.getAdapterPosition());
                context.startActivity(i);
            }
        });

        vh.container02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The popup is anchored to the row's second area, so it opens next to where it was
                // tapped.
                PopupMenu popup = new PopupMenu(context, vh.container02);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.song_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int id = item.getItemId();

                        // Each branch is picked by menu item id; an id matching none of them does
                        // nothing, and every click returns true as handled.
                        if (id == R.id.play) {

                            Intent i = new Intent(context, SongPlayer.class);
                            i.putExtra("path", song.getPath());
                            i.putExtra("songs", songs);
                            i.putExtra("song_index", vh.getAdapterPosition());
                            context.startActivity(i);
                        }
                        else if (id == R.id.sing) {

                            PlaylistSongs activity = (PlaylistSongs)context;

                            // The null check keeps isPlaying from being called on a missing
                            // player; release runs whether or not the song was playing, so the
                            // player is freed before the lyrics screen opens.
                            if (activity.service.mp != null && activity.service.mp.isPlaying()) {

                                activity.service.stopMusic();
                            }

                            activity.service.releaseMusic();

                            Intent i = new Intent(context, InputLyrics.class);
                            // The whole Song object goes as an extra, so Song has to be
                            // Serializable or Parcelable for this call to compile.
                            i.putExtra("song",song);
                            context.startActivity(i);

                        }
                        else if (id == R.id.delete) {

                            // Nothing changes until the user confirms; the cancel button has no
                            // listener and just closes the dialog.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage(R.string.text40)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            PlaylistSongs activity = (PlaylistSongs) context;

                                            // Playback is stopped and the player released before
                                            // the file is removed, the same steps as the other
                                            // menu actions.
                                            if (activity.service.mp != null && activity.service.mp.isPlaying()) {

                                                activity.service.stopMusic();
                                            }

                                            activity.service.releaseMusic();

                                            String songPath = song.getPath();
                                            // Removal is by object, not by the bound position, so
                                            // the right song goes even after drags have moved
                                            // rows; every row is then redrawn.
                                            songs.remove(song);
                                            notifyDataSetChanged();

                                            // The media store row is matched on its DATA column
                                            // equal to the path, then the file itself is removed
                                            // from disk.
                                            Uri songUri = MediaStore.Audio.Media.getContentUriForPath(songPath);
                                            context.getContentResolver().delete(songUri, MediaStore.MediaColumns.DATA + "=?", new String[] { songPath });
                                            (new File(songPath)).delete();
                                        }
                                    })
                                    .setNegativeButton(R.string.text_cancel, null)
                                    .create();
                            dialog.show();
                        }
                        else if (id == R.id.edit_tag) {

                            PlaylistSongs activity = (PlaylistSongs)context;

                            if (activity.service.mp != null && activity.service.mp.isPlaying()) {

                                activity.service.stopMusic();
                            }

                            activity.service.releaseMusic();

                            Intent i = new Intent(context, TagEditor.class);
                            i.putExtra("path", song.getPath());
                            context.startActivity(i);
                        }
                        else if (id == R.id.info) {

                            // Builds six lines, each a label string, a space, the value and a
                            // newline; for example, the title line is the text18 label, a space
                            // and the song's title.
                            String songInfo = "";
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

                            // Only an OK button with no listener, so the dialog just closes.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage(songInfo)
                                    .setPositiveButton("OK", null)
                                    .create();
                            dialog.show();
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

    }


    /**
     * Asks for a name, inserts a new playlist with it, then adds the song to that playlist through
     * the uri the insert returned.
     */
    private void newPlaylist(final Song song)
    {
        final EditText playlistNameField = new EditText(this.context);
        playlistNameField.setHint(R.string.text13);

        AlertDialog dialog = new AlertDialog.Builder(this.context)
                .setView(playlistNameField)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String playlistName = playlistNameField.getText().toString();

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME,playlistName);
                        // DATE_ADDED is in seconds, so the milliseconds are divided by 1000; for
                        // example 5,000 ms becomes 5.
                        values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                        Uri playlistUri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        // The song id is cast to int for the member's audio id.
                        addSongToPlaylist(playlistUri, (int)song.getId());
                    }
                })
                .setNegativeButton(R.string.text_cancel, null)
                .create();
        dialog.show();
    }


    /**
     * Looks up the members of the playlist with this id on external storage and adds one audio id
     * to them.
     */
    private void addSongToPlaylist(int playlistId, int audioId)
    {
        String[] cols = new String[] {
                "count(*)"
        };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        // The projection is a single count(*) column, so the cursor holds one row with the member
        // count; moveToFirst must come before reading it.
        Cursor cur = this.context.getContentResolver().query(uri, cols, null, null, null);
        cur.moveToFirst();
        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        // The play order is the member count, so the song goes after the members already there.
        // For example, with 3 members the order is 3.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        this.context.getContentResolver().insert(uri, values);
    }


    /**
     * Same as the id-based overload, but the uri comes from the playlist insert. It counts that
     * playlist's members and inserts among them.
     */
    private void addSongToPlaylist(Uri playlistUri, int audioId)
    {
        String[] cols = new String[] {
                "count(*)"
        };

        // Appending members to the playlist uri gives that playlist's members uri, used both to
        // count and to insert.
        Cursor cur = this.context.getContentResolver().query(Uri.withAppendedPath(playlistUri, "members"), cols, null, null, null);
        cur.moveToFirst();
        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        this.context.getContentResolver().insert(Uri.withAppendedPath(playlistUri, "members"), values);
    }


    @Override
    public int getItemCount() {

        // The count reads the shared list each time, so removes and swipes show up at once.
        return this.songs.size();
    }

    @Override
    public void onItemDismiss(int position) {

        // The song leaves the playlist in the media store too, so a reopened playlist agrees.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", ((PlaylistSongs)this.context).playlistId);
        // The member is deleted before the list remove because its audio id is read from the list
        // at this position; swapping the two steps would read the next song. The where clause
        // matches every member row with that audio id.
        this.context.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[] { Long.toString(this.songs.get(position).getId()) });
        this.songs.remove(position);
        // Only the one removed row is reported, so the rows below it shift up with animation.
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Adjacent swaps carry the song step by step to its target and shift the others by one;
        // for example, moving from 1 to 3 in A, B, C, D gives A, C, B, D and then A, C, D, B.
        if (fromPosition < toPosition) {

            for (int i=fromPosition; i<toPosition; i++) {
                Collections.swap(songs, i, i+1);
            }
        }
        else {

            // Going upward works the same way; moving from 3 to 1 in A, B, C, D gives A, B, D, C
            // and then A, D, B, C.
            for (int i=fromPosition; i>toPosition; i--) {
                Collections.swap(songs, i, i-1);
            }
        }

        PlaylistSongs activity = (PlaylistSongs)this.context;
        // The activity gets the same two positions after the list already reflects the move.
        activity.changeSongOrder(fromPosition, toPosition);

        // Only the one move is reported. Rows in between are not bound again; their listeners read
        // their position when tapped.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Looks up the row's views once, so binding only sets text, art and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The first area starts playback when tapped and the second opens the song menu.
         */
        RelativeLayout container01;
        RelativeLayout container02;
        ImageView albumArt;
        TextView title;
        TextView artist;

        public ViewHolder(View v)
        {
            super(v);
            this.container01 = (RelativeLayout)v.findViewById(R.id.container01);
            this.container02 = (RelativeLayout)v.findViewById(R.id.container02);
            this.albumArt = (ImageView)v.findViewById(R.id.album_art);
            this.title = (TextView)v.findViewById(R.id.title);
            this.artist = (TextView)v.findViewById(R.id.artist);
        }
    }

}
