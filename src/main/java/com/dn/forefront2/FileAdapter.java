/*
 * Shows a list of FileItem entries in a RecyclerView, with one row inflated from the file layout
 * per item. A row is drawn according to its type. Type 1 gets a song icon and a byte size scaled
 * to the largest unit reached, type 2 gets a folder icon and its size value followed by one of two
 * strings, and type 3 gets no icon and no description. Tapping a row hands its item to
 * MainActivity's folder fragment to open.
 */
package com.dn.forefront2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    /**
     * This must be a MainActivity, since row clicks cast it to one.
     */
    Context context;

    /**
     * The list passed to the constructor is kept as given, so getItemCount reflects later changes
     * to it.
     */
    ArrayList<FileItem> items;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container01;
        public ImageView icon;
        public TextView name;
        public TextView desc;

        public ViewHolder(View v) {

            super(v);

            container01 = (RelativeLayout) v.findViewById(R.id.container01);
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            desc = (TextView) v.findViewById(R.id.desc);
        }
    }

    public FileAdapter(Context ctx, ArrayList<FileItem> items) {

        this.context = ctx;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.file, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int i) {

        final FileItem item = items.get(i);

        // The listener is set again on every bind, so a recycled row opens the item it now shows.
        vh.container01.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MainActivity activity = (MainActivity) context;

                activity.folderFragment.openFile(item);
            }
        });

        if (item.getType() == 1) {

            vh.icon.setImageResource(R.drawable.song_icon);

            long size = item.getSize();

            // Integer division truncates, so 1,572,864 bytes shows as 1 mB and 1023 bytes stays
            // 1023 B.
            if (size >= 1024 * 1024 * 1024) {
                vh.desc.setText((size / 1024 / 1024 / 1024) + " gB");
            } else if (size >= 1024 * 1024) {
                vh.desc.setText((size / 1024 / 1024) + " mB");
            } else if (size >= 1024) {
                vh.desc.setText((size / 1024) + " kB");
            } else {
                vh.desc.setText(size + " B");
            }

        } else if (item.getType() == 2) {

            vh.icon.setImageResource(R.drawable.folder);

            long size = item.getSize();

            // Values of 0 and 1 take string text93, and anything larger takes text94.
            if (size <= 1) {

                vh.desc.setText(item.getSize() + " " + context.getResources().getString(R.string.text93));

            } else {

                vh.desc.setText(item.getSize() + " " + context.getResources().getString(R.string.text94));
            }

        } else if (item.getType() == 3) {

            // Type 3 items get an empty description and no icon, whatever a recycled holder last
            // showed.
            vh.icon.setImageDrawable(null);
            vh.desc.setText("");
        }

        vh.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
