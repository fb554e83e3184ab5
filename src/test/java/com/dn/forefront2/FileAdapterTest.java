/*
 * Tests the folder browser's adapter, mainly the description line under each row. That line gives
 * a folder's entry count, a file's size in 1024-based units, or nothing for the parent entry. The
 * adapter's icon is also checked after a row is rebound. One test drives the launched main
 * screen's folders menu and reads the rows it shows. The others build a FileAdapter on their own
 * item list and create and bind holders directly.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class FileAdapterTest extends PhoneTestBase {

    @Test
    public void foldersShowTheirCountAndTheParentEntryNoText() {
        File storage = Environment.getExternalStorageDirectory();
        // The folder is made before launch so the listing includes it, with a count of zero.
        new File(storage, "Empty").mkdir();
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.folders);
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.file_list);
        // Counts of zero and one stay singular; only larger counts, such as Music's four, take
        // "items".
        assertEquals("0 item", desc(row(list, "Empty")));
        assertEquals("1 item", desc(row(list, "Movies")));
        assertEquals("4 items", desc(row(list, "Music")));

        // Clicking the Music row's container opens that folder, so the list then holds ".." and
        // the folder's files.
        row(list, "Music").findViewById(R.id.container01).performClick();
        idle();
        assertEquals("", desc(row(list, "..")));
        // The expected text is the file length integer-divided by 1024, so 5000 bytes would give
        // "4 kB".
        assertEquals(new File(storage, "Music/alpha.mp3").length() / 1024 + " kB", desc(row(list, "alpha.mp3")));
    }

    @Test
    public void songSizesStepUpAtEachPowerOf1024() {
        MainActivity main = launchMain();
        // The sizes sit just below and at 1024, 1024² and 1024³. For example, 1048575 / 1024
        // truncates to 1023 and gives "1023 kB", while 1048576 gives "1 mB"; 5L << 30 is five
        // times 1024³.
        long[] sizes = {1023, 1024, 1048575, 1048576, 1073741823, 1073741824, 5L << 30};
        String[] texts = {"1023 B", "1 kB", "1023 kB", "1 mB", "1023 mB", "1 gB", "5 gB"};
        ArrayList<FileItem> items = new ArrayList<>();
        for (long size : sizes)
            items.add(new FileItem("song.mp3", 1, size, "/song.mp3"));
        FileAdapter adapter = new FileAdapter(main, items);
        for (int i = 0; i < sizes.length; i++) {
            // Each position gets a fresh holder, so no text can carry over from the previous
            // binding.
            FileAdapter.ViewHolder holder = adapter.onCreateViewHolder(main.list, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(texts[i], holder.desc.getText().toString());
        }
    }

    @Test
    public void aRowReboundToTheParentEntryShowsNoIcon() {
        MainActivity main = launchMain();
        ArrayList<FileItem> items = new ArrayList<>();
        items.add(new FileItem("Music", 2, 4, "/Music"));
        items.add(new FileItem("..", 3, 0, "/"));
        FileAdapter adapter = new FileAdapter(main, items);
        FileAdapter.ViewHolder holder = adapter.onCreateViewHolder(main.list, 0);
        adapter.onBindViewHolder(holder, 0);
        // Binding the folder and then the parent entry to the same holder checks that the second
        // binding leaves no icon behind.
        adapter.onBindViewHolder(holder, 1);
        assertNull(holder.icon.getDrawable());
    }

    /**
     * The row of the folder browser that shows that name.
     */
    static View row(RecyclerView list, String name) {
        // Checks each position up to the adapter's count, and the first row whose name text
        // matches is returned. If two rows share a name, the earlier one wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + name);
    }

    static String desc(View row) {
        return ((TextView) row.findViewById(R.id.desc)).getText().toString();
    }
}
