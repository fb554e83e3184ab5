package com.dn.forefront2;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * The songs of one playlist (extras "playlist_id" and "playlist_name"), in their play order. A
 * drag moves a song, which changeSongOrder keeps in the media store; a swipe removes it from the
 * playlist.
 */
public class PlaylistSongs extends SongListActivity {

    long playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(getIntent().getStringExtra("playlist_name"));
        playlistId = getIntent().getLongExtra("playlist_id", 0);
        final PlaylistSongsAdapter adapter = new PlaylistSongsAdapter(this, readSongs(this,
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER));
        list.setAdapter(adapter);

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.onItemDismiss(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(list);
    }

    /**
     * Moves the member at position from to position to in the media store.
     */
    public void changeSongOrder(int from, int to) {
        MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(), playlistId, from, to);
    }
}
