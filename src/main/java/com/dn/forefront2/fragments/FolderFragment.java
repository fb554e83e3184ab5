/*
 * Shows one folder of external storage as FileItems: a parent entry when below the root, its
 * subfolders in sorted order, then the media store's songs directly in that folder. openFile
 * either starts SongPlayer with that folder's songs or moves folder and rebuilds the list.
 */
package com.dn.forefront2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dn.forefront2.FileAdapter;
import com.dn.forefront2.FileItem;
import com.dn.forefront2.R;
import com.dn.forefront2.Song;
import com.dn.forefront2.SongListActivity;
import com.dn.forefront2.SongPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses the folders of external storage: the parent entry, the folders, then the songs that the
 * media store holds in the folder shown.
 */
public class FolderFragment extends Fragment {

    /**
     * Starts at the external storage root and is changed only by openFile.
     */
    File folder = Environment.getExternalStorageDirectory();
    ArrayList<Song> songs;
    RecyclerView fileList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle data) {
        View v = inflater.inflate(R.layout.fragment_folder, container, false);
        fileList = (RecyclerView) v.findViewById(R.id.file_list);
        fileList.setLayoutManager(new LinearLayoutManager(getActivity()));
        showFolder();
        return v;
    }

    void showFolder() {
        ArrayList<FileItem> items = new ArrayList<>();
        // The root gets no .. entry, so browsing can't go above external storage.
        if (!folder.equals(Environment.getExternalStorageDirectory()))
            items.add(new FileItem("..", 3, 0, folder.getParent()));

        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                // Only folders come from the file system; songs come from the media store below,
                // so audio it doesn't index is not listed.
                if (file.isDirectory())
                    items.add(new FileItem(file.getName(), 2, file.list().length, file.getPath()));
            }
        }

        // The songs directly in this folder, not in its subfolders.
        songs = SongListActivity.readSongs(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?",
                new String[]{folder.getPath() + "/%", folder.getPath() + "/%/%"}, MediaStore.Audio.Media.TITLE);
        // Each song's size is read from the file on disk, not from the media store's size column.
        for (Song song : songs) {
            File file = new File(song.getPath());
            items.add(new FileItem(file.getName(), 1, file.length(), file.getPath()));
        }
        fileList.setAdapter(new FileAdapter(getActivity(), items));
    }

    /**
     * Plays a song with this folder's songs as the list, or shows the folder that the item leads
     * to.
     */
    public void openFile(FileItem item) {
        // Type 1 plays; types 2 and 3 both open their path, the parent entry holding the parent
        // folder.
        if (item.getType() == 1) {
            Intent i = new Intent(getActivity(), SongPlayer.class);
            i.putExtra("path", item.getPath());
            i.putExtra("songs", songs);
            for (Song song : songs) {
                // The song is matched by path; when none matches, song_index is not put.
                if (song.getPath().equals(item.getPath()))
                    i.putExtra("song_index", song.getIndex());
            }
            startActivity(i);
        } else {
            folder = new File(item.getPath());
            showFolder();
        }
    }
}
