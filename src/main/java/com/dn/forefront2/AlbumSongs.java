package com.dn.forefront2;

import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The songs of one album, chosen on the main screen (extras "id" and "name").
 */
public class AlbumSongs extends SongListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(getIntent().getStringExtra("name"));
        String[] albumId = {Long.toString(getIntent().getLongExtra("id", 0))};
        list.setAdapter(new AlbumSongsAdapter(this, readSongs(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID + "=?", albumId, MediaStore.Audio.Media.TRACK)));
    }
}
