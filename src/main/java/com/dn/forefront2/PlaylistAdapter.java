/*
 * Fills a RecyclerView with one row per playlist, showing its name and its song count followed by
 * a string resource, and opens PlaylistSongs for the tapped row. The adapter holds the caller's
 * list, so the row count and binding follow whatever that list holds.
 */
package com.dn.forefront2;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    Context context;
    ArrayList<Playlist> playlists;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container01;
        public TextView name;
        public TextView songCount;

        public ViewHolder(View v){
            super(v);
            container01 = (RelativeLayout) v.findViewById(R.id.container01);
            name = (TextView) v.findViewById(R.id.name);
            songCount = (TextView) v.findViewById(R.id.total_songs);
        }
    }

    public PlaylistAdapter(Context ctx, ArrayList<Playlist> playlists){
        context = ctx;
        this.playlists = playlists;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup container, int viewType){
        // Inflated with the parent but not attached; RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.playlist, container, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position){
        final Playlist playlist = playlists.get(position);
        vh.name.setText(playlist.getName());
        // The count is the number followed by a space and the text6 string, for example "12 " plus
        // that string.
        vh.songCount.setText(Integer.toString(playlist.getNumberOfSongs()) + " " +
                context.getResources().getString(R.string.text6));
        //container01 onclick
        vh.container01.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                long id =  playlist.getId();
                Intent i = new Intent(context, PlaylistSongs.class);
                i.putExtra("playlist_id", id);
                // The id is always sent; the name goes only with ids of 0 or more, so a negative
                // id reaches PlaylistSongs without a name.
                if(id >= 0) {
                    i.putExtra("playlist_name", playlist.getName());
                }
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount(){
        return playlists.size();
    }
}
