/*
 * Binds a list of Song objects to rows of the song layout in a RecyclerView, showing album art,
 * title and artist. Tapping a row's first container opens SongPlayer with the song's path, the
 * whole list and the row position. Tapping the second container opens a popup menu that can play
 * the song, open InputLyrics, delete the song from the list, the media store and disk, open
 * TagEditor, or show a details dialog. Delete and tag editing cast the context to AlbumSongs and
 * stop its service's player first, so the adapter has to be created with that activity. The
 * playlist helpers write to the media store's playlist tables.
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

public class AlbumSongsAdapter extends RecyclerView.Adapter<AlbumSongsAdapter.ViewHolder> {

    /**
     * Used for inflating, for Picasso, and for starting activities and dialogs. The menu actions
     * also cast it to AlbumSongs, so it must be that activity.
     */
    Context context;
    /**
     * The list is held by reference, not copied. Removals made by delete change the caller's list,
     * and this same list object is sent to SongPlayer.
     */
    ArrayList<Song> songs;

    public AlbumSongsAdapter(Context ctx, ArrayList<Song> songs) {
        this.context = ctx;
        this.songs = songs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent so its layout params apply, but with attachToRoot false,
        // because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.song, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        // The listeners below capture song and position as they were at bind time. The rebind that
        // notifyDataSetChanged triggers after a delete sets fresh listeners on every visible row.
        final Song song = songs.get(position);

        Picasso.with(context).load(Tool.getAlbumArtUri(song.getAlbumId())).placeholder(R.drawable.album_cover).into(vh.albumArt);
        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getArtist());

        vh.container01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player gets the path, the full list and this row's index. The list goes
                // through the Serializable overload of putExtra, so every Song in it must be
                // serializable.
                Intent i = new Intent(context, SongPlayer.class);
                i.putExtra("path", song.getPath());
                i.putExtra("songs", songs);
                i.putExtra("song_index", position);
                context.startActivity(i);
            }
        });

        vh.container02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the second container, so it opens beside the row's menu
                // area.
                PopupMenu popup = new PopupMenu(context, vh.container02);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.song_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // This does the same as tapping the first container.
                        if(id == R.id.play) {
                            Intent i = new Intent(context, SongPlayer.class);
                            i.putExtra("path", song.getPath());
                            i.putExtra("songs", songs);
                            i.putExtra("song_index", position);
                            context.startActivity(i);
                        } else if (id == R.id.sing) {
                            // Unlike delete and tag editing, this branch leaves the service's
                            // playback running.
                            Intent i = new Intent(context, InputLyrics.class);
                            i.putExtra("song", song);
                            context.startActivity(i);
                        } else if (id == R.id.delete) {
                            // Nothing is removed until the user confirms. The negative button has
                            // no listener, so cancel only closes the dialog.
                            AlertDialog dialog = new AlertDialog.Builder(context).setMessage(R.string.text40).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The cast needs the adapter's context to be an AlbumSongs
                                    // activity. stopMusic runs only when a player exists and is
                                    // playing, but releaseMusic runs in every case before the file
                                    // is touched.
                                    AlbumSongs activity = (AlbumSongs) context;
                                    if(activity.service.mp != null && activity.service.mp.isPlaying()) {
                                        activity.service.stopMusic();
                                    }
                                    activity.service.releaseMusic();

                                    String path = song.getPath();
                                    // The list entry is removed and the rows refreshed before the
                                    // store and file deletes run.
                                    songs.remove(song);
                                    notifyDataSetChanged();

                                    // getContentUriForPath picks the internal or external audio
                                    // table from the path. The row is then matched where its DATA
                                    // column equals the path.
                                    Uri uriAlbumSong = MediaStore.Audio.Media.getContentUriForPath(path);
                                    context.getContentResolver().delete(uriAlbumSong, MediaStore.Audio.Media.DATA + "=?", new String[]{path});

                                    File file = new File(path);
                                    // File.delete reports failure by returning false rather than
                                    // throwing, and that result is not read here.
                                    file.delete();
                                }
                            }).setNegativeButton(R.string.text_cancel, null).create();
                            dialog.show();
                        } else if (id == R.id.edit_tag) {
                            // Playback is stopped and released before TagEditor opens, by the same
                            // rule as delete. The editor receives only the path.
                            AlbumSongs activity = (AlbumSongs) context;
                            if(activity.service.mp != null && activity.service.mp.isPlaying()) {
                                activity.service.stopMusic();
                            }
                            activity.service.releaseMusic();

                            Intent i = new Intent(context, TagEditor.class);
                            i.putExtra("path", song.getPath());
                            context.startActivity(i);
                        } else if (id == R.id.info) {
                            // Builds six lines, each a resource label, a space, the song's value
                            // and a newline. Size and duration are appended as Song returns them,
                            // with no formatting here.
                            String message = "";
                            message += context.getResources().getString(R.string.text18);
                            message += " " + song.getTitle();
                            message += "\n";
                            message += context.getResources().getString(R.string.text19);
                            message += " " + song.getAlbum();
                            message += "\n";
                            message += context.getResources().getString(R.string.text20);
                            message += " " + song.getArtist();
                            message += "\n";
                            message += context.getResources().getString(R.string.text34);
                            message += " " + song.getSize();
                            message += "\n";
                            message += context.getResources().getString(R.string.text35);
                            message += " " + song.getDuration();
                            message += "\n";
                            message += context.getResources().getString(R.string.text36);
                            message += " " + song.getPath();
                            message += "\n";

                            AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).create();
                            dialog.show();
                        }
                        // Returning true for every item, matched or not, marks the click as
                        // handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    private void newPlaylist(final Song song) {
        // The text field is the dialog's only view, and its hint comes from a string resource.
        final EditText playlistNameField = new EditText(context);
        playlistNameField.setHint(R.string.text13);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(playlistNameField).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Whatever text is in the field, including an empty string, is used as the
                // playlist name as is.
                String playlistName = playlistNameField.getText().toString();

                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, playlistName);
                // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000;
                // for example, 5000 ms gives 5.
                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                Uri uriPlaylist = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

                // The song's id is narrowed to int to fit the helper's parameter.
                addSongToPlaylist(uriPlaylist, (int) song.getId());
            }
        }).setNegativeButton(R.string.text_cancel, null).create();
        dialog.show();
    }

    /**
     * The play order is the current member count, so the song goes after the members already
     * there; for example, 3 members give 3.
     */
    private void addSongToPlaylist(int playlistId, int songId) {
        // The count(*) projection makes the query return a single row whose first column is the
        // number of members, which is 0 for an empty playlist.
        String[] cols = new String[]{"count(*)"};
        // Builds the members URI on the external volume for this playlist id.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cur = context.getContentResolver().query(uri, cols, null, null, null);
        // moveToFirst must come before getInt so that column 0 of the single row can be read. The
        // cursor is closed before the insert.
        cur.moveToFirst();
        final int base = cur.getInt(0);
        cur.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        context.getContentResolver().insert(uri, values);
    }

    /**
     * Same as the int overload, but on the members of the playlist URI returned from insert, so a
     * null URI from a failed insert fails at query.
     */
    private void addSongToPlaylist(Uri uriPlaylist, int songId) {
        String[] cols = new String[]{"count(*)"};
        // Appending "members" to the playlist URI gives its members table, the same table the int
        // overload reaches through getContentUri.
        Cursor cur = context.getContentResolver().query(Uri.withAppendedPath(uriPlaylist, "members"), cols, null, null, null);
        cur.moveToFirst();
        final int base = cur.getInt(0);
        cur.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        context.getContentResolver().insert(Uri.withAppendedPath(uriPlaylist, "members"), values);
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's size, so the count drops by one after each delete.
        return songs.size();
    }

    /**
     * Finds each child view once when a row is inflated, so binding reuses these references
     * instead of searching the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container01;
        RelativeLayout container02;
        ImageView albumArt;
        TextView title;
        TextView artist;

        public ViewHolder(View itemView) {
            super(itemView);
            // container01 is the area that plays the song, and container02 is the area that opens
            // the popup menu, as onBindViewHolder wires them.
            container01 = (RelativeLayout) itemView.findViewById(R.id.container01);
            container02 = (RelativeLayout) itemView.findViewById(R.id.container02);
            albumArt = (ImageView) itemView.findViewById(R.id.album_art);
            title = (TextView) itemView.findViewById(R.id.title);
            artist = (TextView) itemView.findViewById(R.id.artist);
        }
    }
}
