/*
 * Shows each Song in a list as a row with album art, title and artist, and wires two tap areas per
 * row. Tapping the first area opens a dialog: its positive button hands the song to the hosting
 * MainActivity's startSinging, and its negative button opens SongPlayer with the whole list and
 * records the song as MainActivity's last song. The second area opens a popup menu. Its items play
 * the song, open lyrics input or the tag editor, add the song to a new or existing MediaStore
 * playlist, append it to a favorites XML file, delete it, set it as the ringtone, or show its
 * details. The constructor's context is cast to MainActivity in several branches, so the adapter
 * must be built with that activity.
 */
package com.dn.forefront2;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dn.forefront2.documentreader.DocumentAttribute;
import com.dn.forefront2.documentreader.DocumentReader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder>
{
    private final int SING = 1;
    private final int LISTEN = 2;

    /**
     * Used for inflating rows, building dialogs, reaching the content resolver and, in several
     * branches, as the MainActivity host.
     */
    Context context;
    /**
     * The list the rows are drawn from; the delete action removes from this same list, so the
     * caller's list changes with it.
     */
    ArrayList<Song> songs;

    /**
     * Stores both references as given, so later changes to the list show up after the next notify
     * call.
     */
    public SongAdapter(Context ctx, ArrayList<Song> songs)
    {
        context = ctx;
        this.songs = songs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup container, int type)
    {
        // attachToRoot is false because RecyclerView adds the row to the container itself.
        View v = LayoutInflater.from(context).inflate(R.layout.song, container, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position)
    {
        // position is captured final for the listeners below; after a delete, notifyDataSetChanged
        // rebinds rows, so each row's captured index is refreshed.
        final Song song = songs.get(position);

        // Album art is loaded from a uri built from the album id, and the placeholder drawable
        // shows until the image arrives.
        Picasso.with(context).load(Tool.getAlbumArtUri(song.getAlbumId()))
                .placeholder(R.drawable.album_cover).into(vh.albumArt);
        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getArtist());

        vh.container01.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Two choices: the positive button starts singing in MainActivity, and the
                // negative one plays the song in SongPlayer.
                AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.text84)
                    .setPositiveButton(R.string.text85, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Throws ClassCastException if the adapter was built with any context
                            // other than MainActivity.
                            MainActivity activity = (MainActivity) context;
                            activity.startSinging(song);
                        }
                    })
                    .setNegativeButton(R.string.text86, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // SongPlayer gets the path, the full list and this row's index, so it
                            // knows where the song sits in the list.
                            Intent i = new Intent(context, SongPlayer.class);
                            i.putExtra("path", song.getPath());
                            i.putExtra("songs", songs);
                            i.putExtra("song_index", position);
                            context.startActivity(i);

                            // Reached through the static getInstance rather than the context, then
                            // the main screen is refreshed to show the new last song.
                            MainActivity.getInstance().lastSong = song;
                            MainActivity.getInstance().updateUI();
                        }
                    }).create();
                dialog.show();
            }
        });

        vh.container02.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The popup is anchored to the tapped area, so it opens next to the row.
                PopupMenu popup = new PopupMenu(context, vh.container02);
                popup.getMenuInflater().inflate(R.menu.song_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        int id = item.getItemId();

                        // Same intent as the listen button in the tap dialog, but lastSong and the
                        // main UI are left unchanged.
                        if (id == R.id.play)
                        {
                            Intent i = new Intent(context, SongPlayer.class);
                            i.putExtra("path", song.getPath());
                            i.putExtra("songs", songs);
                            i.putExtra("song_index", position);
                            context.startActivity(i);
                        }
                        else if (id == R.id.sing)
                        {
                            MainActivity activity = (MainActivity) context;

                            try
                            {
                                // Playback is stopped and the player released before lyrics input
                                // opens; any exception here is ignored so the activity still
                                // starts.
                                if (activity.service.mp.isPlaying())
                                    activity.service.stopMusic();

                                activity.service.releaseMusic();
                            }
                            catch (Exception e) {}

                            Intent i = new Intent(context, InputLyrics.class);
                            i.putExtra("song", song);
                            // Started from the activity with request code 1238, so the result
                            // arrives in MainActivity's onActivityResult rather than here.
                            activity.startActivityForResult(i, 1238);
                        }
                        else if (id == R.id.add_to_playlist)
                        {
                            // The list is built in code and used as the whole body of the chooser
                            // dialog.
                            final ListView playlistList = new ListView(context);
                            String[] projections =
                            {
                                MediaStore.Audio.Playlists.DATA,
                                MediaStore.Audio.Playlists.NAME,
                                MediaStore.Audio.Playlists.DATE_ADDED,
                                MediaStore.Audio.Playlists.DATE_MODIFIED,
                                MediaStore.Audio.Playlists._ID
                            };

                            // Asks for every playlist on external storage, with no filter and no
                            // sort order. Any exception inside the try below ends the action with
                            // no dialog shown.
                            Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
                                , projections, null, null, null);

                            try
                            {
                                if (c.moveToFirst())
                                {
                                    // The count sizes both arrays, with one extra slot at index 0
                                    // for the new-playlist entry.
                                    int count = c.getCount();
                                    Tool.log("Playlist count: " + count);

                                    // Entry 0 is the "new playlist" option, existing playlists follow
                                    String[] playlists = new String[count + 1];
                                    final long[] playlistIds = new long[count + 1];

                                    if (count > 0)
                                    {
                                        playlists[0] = context.getResources().getString(R.string.text12);

                                        // i counts cursor rows and j counts array slots one ahead.
                                        // For example, 2 playlists give arrays of length 3 with
                                        // names in slots 1 and 2, while playlistIds[0] stays 0 and
                                        // is never read.
                                        for (int i = 0, j = 1; i < count; i++, j++)
                                        {
                                            // The column index is looked up again on each row; the
                                            // cursor is advanced at the end of the loop body.
                                            long playlistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                                            String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));

                                            playlists[j] = name;
                                            playlistIds[j] = playlistId;

                                            c.moveToNext();
                                        }
                                    }

                                    playlistList.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, playlists));
                                    final AlertDialog dialog = new AlertDialog.Builder(context).setView(playlistList).create();

                                    playlistList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                                        {
                                            // The dialog closes before either action runs, so the
                                            // name dialog from newPlaylist can replace it. Here
                                            // position is the tapped list entry, which shadows the
                                            // row position of the outer method.
                                            dialog.dismiss();

                                            if (position == 0)
                                            {
                                                newPlaylist(song);
                                            }
                                            else
                                            {
                                                // The entry index maps straight into playlistIds
                                                // because both arrays use the same one-slot offset.
                                                // Both ids are narrowed to int for the int overload.
                                                long playlistId = playlistIds[position];
                                                addSongToPlaylist((int) playlistId, (int) song.getId());
                                            }
                                        }
                                    });

                                    dialog.show();
                                    c.close();
                                }
                                else
                                {
                                    // With no playlists, the only entry offered is the option to
                                    // create a new one.
                                    Tool.log("Cursor is empty");

                                    String[] playlists = new String[1];
                                    playlists[0] = context.getResources().getString(R.string.text12);

                                    playlistList.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, playlists));
                                    final AlertDialog dialog = new AlertDialog.Builder(context).setView(playlistList).create();

                                    playlistList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                                        {
                                            dialog.dismiss();

                                            if (position == 0)
                                                newPlaylist(song);
                                        }
                                    });

                                    dialog.show();
                                    c.close();
                                }
                            }
                            catch (Exception e) {}
                        }
                        else if (id == R.id.add_to_favorite)
                        {
                            // The favorites file sits in the app's internal files directory.
                            File favoritesFile = new File(context.getFilesDir(), "favorites.xml");
                            DocumentReader reader = null;

                            if (favoritesFile.exists())
                            {
                                // An existing file is opened and the reader moves to its child
                                // node, under which the new track is inserted.
                                reader = DocumentReader.open(favoritesFile.getAbsolutePath());
                                reader = reader.childNode();
                            }
                            else
                            {
                                // A new file gets a favorite element first, so the track is
                                // inserted under it just as for an existing file.
                                reader = DocumentReader.create(favoritesFile.getAbsolutePath());
                                reader = reader.insert("favorite");
                            }

                            // Each tap inserts another track element with the song id as a decimal
                            // string; no check for an existing entry with that id is made here.
                            reader = reader.insert("track", new DocumentAttribute("id", Long.toString(song.getId())));
                            // Nothing is written until save() runs, which gives null when the
                            // file can't be written.
                            if (reader.save() == null)
                                Toast.makeText(context, R.string.text_favorite_not_saved, Toast.LENGTH_LONG).show();
                        }
                        else if (id == R.id.delete)
                        {
                            // Nothing is deleted unless the user confirms; cancel just closes the
                            // dialog.
                            new AlertDialog.Builder(context).setMessage(R.string.text40)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Playback is stopped and released first, so the file is
                                        // not held by the player when it is removed. Failures are
                                        // printed and the delete continues.
                                        MainActivity activity = (MainActivity) context;

                                        try
                                        {
                                            if (activity.service.mp.isPlaying())
                                                activity.service.stopMusic();

                                            activity.service.releaseMusic();
                                        }
                                        catch (Exception exp)
                                        {
                                            exp.printStackTrace();
                                        }

                                        // The path is read before the song leaves the list,
                                        // because both deletes below need it.
                                        String songPath = song.getPath();
                                        // The row leaves the list and the view updates first; the
                                        // MediaStore row and the file are then removed, and
                                        // neither delete's result is checked.
                                        songs.remove(song);
                                        notifyDataSetChanged();

                                        Uri songUri = MediaStore.Audio.Media.getContentUriForPath(songPath);
                                        context.getContentResolver().delete(songUri, MediaStore.MediaColumns.DATA + "=?", new String[] { songPath });

                                        new File(songPath).delete();
                                    }
                                })
                                .setNegativeButton(R.string.text_cancel, null)
                                .create().show();
                        }
                        else if (id == R.id.set_as_ringtone)
                        {
                            // Builds a full MediaStore audio row for the file with the ringtone
                            // flag set; the MIME type is always audio/mp3 whatever the file is.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, song.getPath());
                            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
                            values.put(MediaStore.MediaColumns.SIZE, song.getSize());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
                            values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                            // Any existing row for this path is removed before the insert, so the
                            // row carrying the ringtone flags is the one for this file. The uri
                            // from the insert then becomes the default ringtone.
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
                            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { song.getPath() });
                            Uri newUri = context.getContentResolver().insert(uri, values);
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

                            // Shown after the calls above return; their results are not checked.
                            Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
                        }
                        else if (id == R.id.edit_tag)
                        {
                            // Needs MainActivity so the music service can be reached.
                            MainActivity activity = (MainActivity) context;

                            // As in the sing branch, errors from the service, such as no player
                            // yet, are swallowed so the tag editor still opens.
                            try
                            {
                                if (activity.service.mp.isPlaying())
                                    activity.service.stopMusic();

                                activity.service.releaseMusic();
                            }
                            catch (Exception e) {}

                            // The tag editor gets only the file path.
                            Intent i = new Intent(context, TagEditor.class);
                            i.putExtra("path", song.getPath());
                            context.startActivity(i);
                        }
                        else if (id == R.id.info)
                        {
                            // Six lines of the form label, space, value. Size and duration are
                            // appended as the raw numbers Song returns, with no unit formatting.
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

                            AlertDialog al = new AlertDialog.Builder(context).setMessage(songInfo)
                                .setPositiveButton("OK", null).create();
                            al.show();
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * Asks for a name, and on OK creates a MediaStore playlist and adds the song to it. Cancel
     * does nothing, and an empty name is inserted as given. DATE_ADDED is stored in seconds, so
     * 5500 ms becomes 5.
     */
    private void newPlaylist(final Song song)
    {
        final EditText playlistNameField = new EditText(context);
        playlistNameField.setHint(R.string.text13);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(playlistNameField)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String playlistName = playlistNameField.getText().toString();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Playlists.NAME, playlistName);
                    values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                    Uri playlistUri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

                    // The uri returned by the playlist insert is passed on as is, and the members
                    // count and insert then run against its members.
                    addSongToPlaylist(playlistUri, (int) song.getId());
                }
            }).setNegativeButton(R.string.text_cancel, null)
        .create();
        dialog.show();
    }

    /**
     * Appends a song to an existing playlist identified by id on the external volume: it counts
     * the current members and then inserts the song with that count as its play order.
     */
    private void addSongToPlaylist(int playlistId, int audioId)
    {
        String[] cols = new String[]
        {
            "count(*)"
        };

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cur = context.getContentResolver().query(uri, cols, null, null, null);

        // A count(*) projection yields one row with one column, so the first row is read at index
        // 0.
        cur.moveToFirst();

        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        // The play order is the current member count, so the song goes after the members already
        // there. For example, 3 members give play order 3.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);

        context.getContentResolver().insert(uri, values);
    }

    /**
     * Used right after a playlist is created, when only the uri returned by the insert is known;
     * the members uri is formed by appending members to it.
     */
    private void addSongToPlaylist(Uri playlistUri, int audioId)
    {
        String[] cols = new String[]
        {
            "count(*)"
        };

        // Same counting and insert as the int overload, on the members of the playlist the caller
        // supplies.
        Cursor cur = context.getContentResolver().query(Uri.withAppendedPath(playlistUri, "members"), cols, null, null, null);
        cur.moveToFirst();

        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);

        // The insert goes to the same members uri that was counted, so the play order matches this
        // playlist.
        context.getContentResolver().insert(Uri.withAppendedPath(playlistUri, "members"), values);
    }

    /**
     * Follows the list's current size, so a delete shrinks the count once notifyDataSetChanged
     * runs.
     */
    @Override
    public int getItemCount()
    {
        return songs.size();
    }

    /**
     * Looks up the row's views once per holder, so binding only sets their contents and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout container01;
        RelativeLayout container02;
        ImageView albumArt;
        TextView title;
        TextView artist;

        public ViewHolder(View v)
        {
            super(v);

            container01 = (RelativeLayout) v.findViewById(R.id.container01);
            container02 = (RelativeLayout) v.findViewById(R.id.container02);
            albumArt = (ImageView) v.findViewById(R.id.album_art);
            title = (TextView) v.findViewById(R.id.title);
            // The bold typeface is set once when the holder is created, not on every bind.
            title.setTypeface(Typeface.DEFAULT_BOLD);
            artist = (TextView) v.findViewById(R.id.artist);
        }
    }
}
