package com.dn.forefront2;

import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The songs of one genre, chosen on the main screen (extras "id" and "name").
 */
public class GenreSongs extends SongListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(getIntent().getStringExtra("name"));
        long genreId = getIntent().getLongExtra("id", 0);
        list.setAdapter(new GenreSongsAdapter(this, readSongs(this, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, MediaStore.Audio.Media.TITLE)));
    }
}
