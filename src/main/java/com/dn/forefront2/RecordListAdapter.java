/*
 * Shows a list of songs with album art, title and artist for MainActivity, with the same row tap
 * and popup menu as the playlist adapter but no swipe or drag handling. A row tap or play starts
 * SongPlayer with the path, the whole list and the row's position as it was at bind time. The
 * menu's sing, delete and edit actions cast the context to MainActivity and stop and release its
 * service player first; sing opens the lyrics screen for a result, and delete removes the song
 * from the shared list, the media store and the disk.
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

public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.ViewHolder> {

    /**
     * Cast to MainActivity in the sing, delete and edit paths, so it must be that activity for
     * them.
     */
    Context context;
    /**
     * The caller's list; delete removes from it directly and the player receives this same object.
     */
    ArrayList<Song> songs;

    public RecordListAdapter(Context ctx, ArrayList<Song> songs)
    {
        this.context = ctx;
        this.songs = songs;
    }

    @Override
    public RecordListAdapter.ViewHolder onCreateViewHolder(ViewGroup container, int type)
    {
        // attachToRoot is false, since the RecyclerView adds the row itself.
        View v = LayoutInflater.from(this.context).inflate(R.layout.song, container, false);
        RecordListAdapter.ViewHolder vh = new RecordListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecordListAdapter.ViewHolder vh, final int position)
    {
        // The song and the position are fixed when the row is bound; the listeners below use these
        // captured values.
        final Song song = this.songs.get(position);

        Picasso.with(this.context).load(Tool.getAlbumArtUri(song.getAlbumId())).placeholder(R.drawable.album_cover).into(vh.albumArt);

        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getArtist());

        vh.container01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(context, SongPlayer.class);
                i.putExtra("path", song.getPath());
                i.putExtra("songs", songs);
                // The index is the bound position; for example, a row bound at 4 sends song_index
                // 4 with the full list.
                i.putExtra("song_index", position);
                context.startActivity(i);
            }
        });

        vh.container02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(context, vh.container02);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.song_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int id = item.getItemId();

                        // Any item id not matched falls through and the click is still reported as
                        // handled.
                        if (id == R.id.play) {

                            Intent i = new Intent(context, SongPlayer.class);
                            i.putExtra("path", song.getPath());
                            i.putExtra("songs", songs);
                            i.putExtra("song_index", position);
                            context.startActivity(i);
                        }
                        else if (id == R.id.sing) {

                            MainActivity activity = (MainActivity)context;

                            // Any exception while checking, stopping or releasing the player is
                            // caught and dropped, so a missing player does not keep the lyrics
                            // screen from opening.
                            try {

                                if (activity.service.mp.isPlaying()) {

                                    activity.service.stopMusic();
                                }

                                activity.service.releaseMusic();

                            } catch (Exception e) {

                            }

                            Intent i = new Intent(context, InputLyrics.class);
                            i.putExtra("song",song);
                            // Started for a result through MainActivity, which receives it with
                            // request code 1238.
                            activity.startActivityForResult(i, 1238);
                        }
                        else if (id == R.id.delete) {

                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage(R.string.text40)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            MainActivity activity = (MainActivity) context;

                                            // Here a null check guards the player instead of a
                                            // catch, so an exception from stop or release is not
                                            // caught.
                                            if (activity.service.mp != null && activity.service.mp.isPlaying()) {

                                                activity.service.stopMusic();
                                            }

                                            activity.service.releaseMusic();

                                            String songPath = song.getPath();
                                            // Removed by object rather than by the captured
                                            // position, then all rows are redrawn.
                                            songs.remove(song);
                                            notifyDataSetChanged();

                                            Uri songUri = MediaStore.Audio.Media.getContentUriForPath(songPath);
                                            // The media store row whose DATA column equals the
                                            // path is deleted, then the file on disk.
                                            context.getContentResolver().delete(songUri, MediaStore.MediaColumns.DATA + "=?", new String[] { songPath });
                                            (new File(songPath)).delete();
                                        }
                                    })
                                    .setNegativeButton(R.string.text_cancel, null)
                                    .create();
                            dialog.show();
                        }
                        else if (id == R.id.edit_tag) {

                            MainActivity activity = (MainActivity)context;

                            if (activity.service.mp != null && activity.service.mp.isPlaying()) {

                                activity.service.stopMusic();
                            }

                            activity.service.releaseMusic();

                            Intent i = new Intent(context, TagEditor.class);
                            i.putExtra("path", song.getPath());
                            context.startActivity(i);
                        }
                        else if (id == R.id.info) {

                            // Six lines, each a label string, a space, the song's value and a
                            // newline; for example, the album line is the text19 label followed by
                            // the album name.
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

                            // OK has no listener and only closes the dialog.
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
     * Takes a name from the text field, inserts a playlist under it and adds this song through the
     * returned uri.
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
                        // Seconds, not milliseconds: for example, 7,000 ms is stored as 7.
                        values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                        Uri playlistUri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        // The song id is cast to int for the audio id.
                        addSongToPlaylist(playlistUri, (int)song.getId());
                    }
                })
                .setNegativeButton(R.string.text_cancel, null)
                .create();
        dialog.show();
    }


    /**
     * Adds one audio id to the members of the external playlist with the given id, after counting
     * them.
     */
    private void addSongToPlaylist(int playlistId, int audioId)
    {
        String[] cols = new String[] {
                "count(*)"
        };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        Cursor cur = this.context.getContentResolver().query(uri, cols, null, null, null);
        // count(*) yields a single row, so the cursor must move to it before the count is read.
        cur.moveToFirst();
        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        // The play order is base, the member count. For example, with 2 members the order is 2.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        this.context.getContentResolver().insert(uri, values);
    }


    /**
     * Counts and adds to the members of the uri that the playlist insert returned.
     */
    private void addSongToPlaylist(Uri playlistUri, int audioId)
    {
        String[] cols = new String[] {
                "count(*)"
        };

        // The members uri is built the same way here and for the insert below, so the count and
        // the new member refer to one playlist.
        Cursor cur = this.context.getContentResolver().query(Uri.withAppendedPath(playlistUri, "members"), cols, null, null, null);
        cur.moveToFirst();
        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        // As in the id-based version, the new play order equals the current count; for example, an
        // empty new playlist gives order 0.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        this.context.getContentResolver().insert(Uri.withAppendedPath(playlistUri, "members"), values);
    }


    @Override
    public int getItemCount() {

        // The row count is read from the list each time, so a delete is reflected after the
        // redraw.
        return this.songs.size();
    }


    /**
     * Looks up the row's views once for reuse across binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The first area plays the song; the second opens the menu.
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
