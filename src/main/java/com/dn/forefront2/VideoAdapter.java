/*
 * Binds a list of Video items to a RecyclerView. Each cell shows a thumbnail, the title without
 * its extension, and two tap targets. Thumbnails go through one shared Picasso whose
 * VideoRequestHandler turns "video:<path>" URIs into frames made by ThumbnailUtils. Tapping the
 * first container opens a dialog: its positive button starts InputLyrics through MainActivity for
 * a result, and its negative button starts VideoPlayer. The second container opens a popup menu
 * that starts InputLyrics or deletes the video from the media store and from the list.
 */
package com.dn.forefront2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder>
{

    /**
     * This is the caller's own list, assigned without copying, so a removal made here also changes
     * it.
     */
    ArrayList<Video> videos;

    Context context;

    VideoRequestHandler videoRequestHandler;
    static Picasso picasso;



    public VideoAdapter(Context context, ArrayList<Video> videos)
    {

        this.context = context;
        this.videos = videos;

        videoRequestHandler = new VideoRequestHandler();

        // A private Picasso instance so that "video:" URIs are served by VideoRequestHandler
        // instead of Picasso's default loaders; built once and shared by every grid, so its
        // threads and cache are not made again for each one.
        if (picasso == null)
            picasso = new Picasso.Builder(this.context.getApplicationContext())
                    .addRequestHandler(videoRequestHandler)
                    .build();
    }


    /**
     * Looks up the cell's views once, so each bind reuses them; container01 and container02 are
     * the two tap targets.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView preview;
        public RelativeLayout container01;
        public RelativeLayout container02;

        public ViewHolder(View v)
        {
            super(v);

            title = (TextView) v.findViewById(R.id.title);
            preview = (ImageView) v.findViewById(R.id.preview);
            container01 = (RelativeLayout) v.findViewById(R.id.container01);
            container02 = (RelativeLayout) v.findViewById(R.id.container02);
        }
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.video, parent, false);

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final Video video = videos.get(position);

        // Example: a path "/sdcard/Movies/a.mp4" becomes "video:/sdcard/Movies/a.mp4", whose
        // scheme is "video" and whose path is "/sdcard/Movies/a.mp4" again in
        // VideoRequestHandler.load. The placeholder shows while the frame is made.
        picasso.load(VideoRequestHandler.SCHEME_VIDEO + ":" + video.getPath())
                .placeholder(R.drawable.preview_icon)
                .into(holder.preview);

        String videoName = video.getDisplayName();
        // Both branches set text because holders are recycled; without the empty text a cell would
        // keep an earlier video's title. Examples: "trip.mp4" gives "trip", "a.b.mkv" gives "a.b",
        // a name with no dot stays whole, and ".mp4" gives "".
        if (videoName != null)
        {
            int dotIndex = videoName.lastIndexOf(".");
            if (dotIndex >= 0)
                videoName = videoName.substring(0, dotIndex); // remove extension

            holder.title.setText(videoName);
        }
        else
            holder.title.setText("");


        // Listeners are replaced on each bind, so they always act on the video now at this
        // position.
        holder.container01.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog dialogBox = new AlertDialog.Builder(context)
                        .setMessage(R.string.text84)

                        .setPositiveButton(R.string.text85, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The adapter's context must be a MainActivity here, or the cast
                                // throws; the result comes back to its onActivityResult with
                                // request code 1238.
                                MainActivity mainActivity = (MainActivity) context;

                                Intent i = new Intent(context, InputLyrics.class);
                                i.putExtra("video", video);
                                i.putExtra("from", "video");

                                mainActivity.startActivityForResult(i, 1238);
                            }
                        })

                        .setNegativeButton(R.string.text86, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent i = new Intent(context, VideoPlayer.class);
                                i.putExtra("video", video);
                                context.startActivity(i);
                            }
                        })

                        .create();

                dialogBox.show();
            }
        });


        holder.container02.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenu optionPopupMenu = new PopupMenu(context, holder.container02);
                optionPopupMenu.getMenuInflater().inflate(R.menu.video_menu, optionPopupMenu.getMenu());

                optionPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        int id = item.getItemId();
                        if(id == R.id.sing)
                        {
                            // Unlike the dialog path, this starts InputLyrics with plain
                            // startActivity, so no result comes back to MainActivity.
                            Intent i = new Intent(context, InputLyrics.class);
                            i.putExtra("from", "video");
                            i.putExtra("video", video);

                            context.startActivity(i);
                        }
                        else if(id == R.id.delete)
                        {
                            // The row is matched by the video's _ID; the list and the display
                            // change only when at least one row was actually deleted.
                            if (context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Video.VideoColumns._ID + "=?", new String[]{Long.toString(video.getId())}) > 0)
                            {
                                // remove(Object) drops the first element equal to video;
                                // notifyDataSetChanged then rebinds every visible cell.
                                videos.remove(video);
                                notifyDataSetChanged();
                            }
                        }

                        return false;
                    }
                });

                optionPopupMenu.show();
            }
        });

    }


    @Override
    public int getItemCount()
    {
        return videos.size();
    }




    /**
     * Picasso calls canHandleRequest for each request and, on its worker threads, load for the
     * ones it accepts, so making the frame stays off the main thread.
     */
    public static class VideoRequestHandler extends RequestHandler
    {
        public static String SCHEME_VIDEO = "video";

        @Override
        public boolean canHandleRequest(Request data)
        {
            String scheme = data.uri.getScheme();
            // Only the "video" scheme is taken; other URIs go to Picasso's own handlers.
            return (SCHEME_VIDEO.equals(scheme));
        }

        @Override
        public Result load(Request data, int networkPolicy) throws IOException
        {
            // MINI_KIND asks for a small thumbnail of a frame at the file's path; the result may
            // be null when no frame can be made. The source is reported as DISK.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            return new Result(bm, Picasso.LoadedFrom.DISK);
        }

    }

}
