package com.dn.forefront2;

import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The songs of one artist, chosen on the main screen (extras "id" and "name").
 */
public class ArtistSongs extends SongListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(getIntent().getStringExtra("name"));
        String[] artistId = {Long.toString(getIntent().getLongExtra("id", 0))};
        list.setAdapter(new ArtistSongsAdapter(this, readSongs(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST_ID + "=?", artistId, MediaStore.Audio.Media.TITLE)));
    }
}
