/*
 * Shows a list of Song objects as RecyclerView rows of the song layout, with album art, title and
 * artist. A tap on the first container starts SongPlayer with the path, the full list and the row
 * index. A tap on the second container opens a popup menu for play, sing, delete, tag editing and
 * a details dialog. Sing, delete and tag editing cast the context to ArtistSongs and stop or
 * release its service's player before acting, so the adapter must be built with that activity.
 * Delete removes the song from the list, the media store and the file system in that order. The
 * playlist helpers insert rows into the media store's playlist tables.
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

public class ArtistSongsAdapter extends RecyclerView.Adapter<ArtistSongsAdapter.ViewHolder> {

    /**
     * This context serves inflation, Picasso, dialogs and activity starts. Three menu actions cast
     * it to ArtistSongs.
     */
    Context context;
    /**
     * This is the caller's list object itself, so the list passed to SongPlayer and the entries
     * removed by delete are shared with whoever created the adapter.
     */
    ArrayList<Song> songs;

    public ArtistSongsAdapter(Context ctx, ArrayList<Song> songs) {
        this.context = ctx;
        this.songs = songs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. Passing
        // the parent still gives the row its layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.song, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        // The song and position captured here are what the click listeners use. A later
        // notifyDataSetChanged rebinds the rows and replaces those listeners.
        final Song song = songs.get(position);

        // Picasso shows the album_cover placeholder in the image view until the art for the song's
        // album id loads.
        Picasso.with(context).load(Tool.getAlbumArtUri(song.getAlbumId())).placeholder(R.drawable.album_cover).into(vh.albumArt);
        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getArtist());

        vh.container01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole list goes through putExtra's Serializable overload along with this
                // index, so each Song in it has to be serializable.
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
                // The popup is anchored to container02, so it opens next to the row's menu area.
                PopupMenu popup = new PopupMenu(context, vh.container02);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.song_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // This matches the first container's tap: the same path, list and index.
                        if(id == R.id.play) {
                            Intent i = new Intent(context, SongPlayer.class);
                            i.putExtra("path", song.getPath());
                            i.putExtra("songs", songs);
                            i.putExtra("song_index", position);
                            context.startActivity(i);
                        } else if (id == R.id.sing) {
                            // In this adapter, sing also stops a player that is playing and always
                            // releases it before InputLyrics opens with the Song as an extra.
                            ArtistSongs activity = (ArtistSongs) context;
                            if(activity.service.mp != null && activity.service.mp.isPlaying()) {
                                activity.service.stopMusic();
                            }
                            activity.service.releaseMusic();

                            Intent i = new Intent(context, InputLyrics.class);
                            i.putExtra("song", song);
                            context.startActivity(i);
                        } else if (id == R.id.delete) {
                            // The delete runs only from the positive button. Cancel has a null
                            // listener and just dismisses the dialog.
                            AlertDialog dialog = new AlertDialog.Builder(context).setMessage(R.string.text40).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Requires an ArtistSongs context. The mp null check keeps
                                    // isPlaying from being called on a missing player, while
                                    // releaseMusic is called in every case.
                                    ArtistSongs activity = (ArtistSongs) context;
                                    if(activity.service.mp != null && activity.service.mp.isPlaying()) {
                                        activity.service.stopMusic();
                                    }
                                    activity.service.releaseMusic();

                                    String path = song.getPath();
                                    // The song is taken out of the list and the adapter refreshed
                                    // first. The media store row and the file are then deleted.
                                    songs.remove(song);
                                    notifyDataSetChanged();

                                    // The content URI is chosen from the path's location, internal
                                    // or external, and the delete selects the row whose DATA
                                    // column equals that path.
                                    Uri uriArtistSong = MediaStore.Audio.Media.getContentUriForPath(path);
                                    context.getContentResolver().delete(uriArtistSong, MediaStore.Audio.Media.DATA + "=?", new String[]{path});

                                    File file = new File(path);
                                    // File.delete returns false instead of throwing when it cannot
                                    // remove the file. The value is not checked.
                                    file.delete();
                                }
                            }).setNegativeButton(R.string.text_cancel, null).create();
                            dialog.show();
                        } else if (id == R.id.edit_tag) {
                            // The player is stopped if it is playing and always released, then
                            // TagEditor opens with just the song's path.
                            ArtistSongs activity = (ArtistSongs) context;
                            if(activity.service.mp != null && activity.service.mp.isPlaying()) {
                                activity.service.stopMusic();
                            }
                            activity.service.releaseMusic();

                            Intent i = new Intent(context, TagEditor.class);
                            i.putExtra("path", song.getPath());
                            context.startActivity(i);
                        } else if (id == R.id.info) {
                            // Six label and value lines are joined with newlines, each label read
                            // from resources and followed by a space. Size and duration appear as
                            // Song returns them.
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
                        // Every menu click is reported as handled, including ids that match no
                        // branch.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    private void newPlaylist(final Song song) {
        // A bare EditText with a resource hint is the only content of the naming dialog.
        final EditText playlistNameField = new EditText(context);
        playlistNameField.setHint(R.string.text13);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(playlistNameField).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is used exactly as typed, empty or not.
                String playlistName = playlistNameField.getText().toString();

                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, playlistName);
                // The milliseconds are divided by 1000 because the column holds seconds; for
                // example, 7000 ms is stored as 7.
                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                // The URI returned for the new playlist row is passed on, with the song's id cast
                // down to int.
                Uri uriPlaylist = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

                addSongToPlaylist(uriPlaylist, (int) song.getId());
            }
        }).setNegativeButton(R.string.text_cancel, null).create();
        dialog.show();
    }

    /**
     * The play order is the member count, so the song goes after the members already there; for
     * example, 5 members give 5.
     */
    private void addSongToPlaylist(int playlistId, int songId) {
        // With count(*) as the only column, the query yields one row holding the member count, or
        // 0 when the playlist has no members.
        String[] cols = new String[]{"count(*)"};
        // Resolves the members table of the given playlist id on the external volume.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cur = context.getContentResolver().query(uri, cols, null, null, null);
        // The cursor has to be moved to its one row before column 0 is read, and it is closed
        // before the insert.
        cur.moveToFirst();
        final int base = cur.getInt(0);
        cur.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        context.getContentResolver().insert(uri, values);
    }

    /**
     * The members of the URI from the playlist insert are counted and added to; if the insert
     * returned null, query fails.
     */
    private void addSongToPlaylist(Uri uriPlaylist, int songId) {
        String[] cols = new String[]{"count(*)"};
        // "members" appended to the playlist URI names that playlist's members table, reaching the
        // same rows as getContentUri in the int overload.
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
        // Returns the size of the list shared with the caller, which shrinks as songs are deleted.
        return songs.size();
    }

    /**
     * Holds the child views of one row, looked up once at inflation and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container01;
        RelativeLayout container02;
        ImageView albumArt;
        TextView title;
        TextView artist;

        public ViewHolder(View itemView) {
            super(itemView);
            // The first container plays the song on tap, and the second opens the popup menu.
            container01 = (RelativeLayout) itemView.findViewById(R.id.container01);
            container02 = (RelativeLayout) itemView.findViewById(R.id.container02);
            albumArt = (ImageView) itemView.findViewById(R.id.album_art);
            title = (TextView) itemView.findViewById(R.id.title);
            artist = (TextView) itemView.findViewById(R.id.artist);
        }
    }
}
