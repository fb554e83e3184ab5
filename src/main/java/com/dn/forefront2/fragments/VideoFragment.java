/*
 * Shows the device's external-storage videos in a two-column grid. Once the host activity exists,
 * onActivityCreated has collectVideos query the media store. collectVideos turns each returned row
 * into a Video and appends it to the videos list. That same list is then handed to a VideoAdapter
 * bound to the RecyclerView. The list is filled once, before the adapter is built, so the grid
 * reflects the media store as of that moment.
 */
package com.dn.forefront2.fragments;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dn.forefront2.MainActivity;
import com.dn.forefront2.R;
import com.dn.forefront2.Tool;
import com.dn.forefront2.Video;
import com.dn.forefront2.VideoAdapter;

import java.util.ArrayList;

public class VideoFragment extends Fragment
{
    /**
     * Root view kept from onCreateView so onActivityCreated can find the RecyclerView; it is null
     * until onCreateView has run.
     */
    View v;
    MainActivity activity;
    RecyclerView videoList;
    VideoAdapter adapter;
    /**
     * Filled by collectVideos, then passed as the same list object to the adapter.
     */
    ArrayList<Video> videos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle data)
    {
        v = inflater.inflate(R.layout.fragment_video, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host is not a MainActivity; activity must be
        // set before collectVideos, which takes its content resolver from it.
        activity = (MainActivity) getActivity();
        videoList = (RecyclerView) v.findViewById(R.id.video_list);
        // Created before collectVideos because that method only appends to it; nothing in this
        // class clears it, so another collectVideos call would add every row again.
        videos = new ArrayList<>();
        collectVideos();
        adapter = new VideoAdapter(activity, videos);
        videoList.setLayoutManager(new GridLayoutManager(activity, 2));
        videoList.setItemAnimator(new DefaultItemAnimator());
        videoList.setAdapter(adapter);
    }

    public void collectVideos()
    {
        ContentResolver resolver;
        Uri baseUri;
        String[] projections = new String[] {
                MediaStore.Video.Media._ID ,
                MediaStore.Video.Media.TITLE ,
                MediaStore.Video.Media.DISPLAY_NAME ,
                MediaStore.Video.Media.DATA ,
                MediaStore.Video.Media.DATE_ADDED ,
                MediaStore.Video.Media.DATE_MODIFIED ,
                MediaStore.Video.Media.DATE_TAKEN ,
                MediaStore.Video.Media.SIZE ,
                MediaStore.Video.Media.WIDTH ,
                MediaStore.Video.Media.HEIGHT ,
                MediaStore.Video.Media.RESOLUTION
        };
        baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        resolver = activity.getContentResolver();
        // No selection means every video row the resolver exposes is returned, sorted by display
        // name in ascending order, which becomes the grid's order.
        Cursor c = resolver.query(baseUri, projections, null, null, MediaStore.Video.Media.DISPLAY_NAME + " ASC");
        // A null cursor or an empty result leaves the list empty; an empty cursor is closed first.
        if(c == null) return;
        else if(!c.moveToFirst()) { c.close(); return; }
        long id;
        String title;
        String displayName;
        String path;
        long dateAdded;
        long dateModified;
        long dateTaken;
        long size;
        int width;
        int height;
        // The count is read once, and the cursor moves forward at the end of each pass, starting
        // from the row moveToFirst chose; for three rows the body reads rows 0, 1 and 2.
        for(int i = 0, count = c.getCount() ; i < count ; i++)
        {
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent, which
            // ends collection at that row.
            id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            title = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
            displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
            Tool.log("Video name: " + displayName);
            path = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            dateAdded = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
            dateModified = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
            dateTaken = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
            size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            width = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
            height = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
            // Dates, size and dimensions are stored exactly as the cursor returns them, with no
            // unit conversion.
            Video video = new Video();
            video.setId(id);
            video.setTitle(title);
            video.setDisplayName(displayName);
            video.setPath(path);
            video.setDateAdded(dateAdded);
            video.setDateModified(dateModified);
            video.setDateTaken(dateTaken);
            video.setSize(size);
            video.setWidth(width);
            video.setHeight(height);
            videos.add(video);
            c.moveToNext();
        }
        c.close();
    }

}
