package com.dn.forefront2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class TagEditorTextTest extends PhoneTestBase {

    @Test
    public void savesATextOnlyEditIntoTheMp3() throws Exception {
        File song = stored("Music/beta.mp3");
        MainActivity main = launchMain();
        Intent edit = new Intent(main, TagEditor.class).putExtra("path", song.getPath());
        TagEditor editor = Robolectric.buildActivity(TagEditor.class, edit).setup().get();
        EditText title = (EditText) editor.findViewById(R.id.title);
        assertEquals("Beta Song", title.getText().toString());

        title.setText("Beta Remix");
        editor.save(null);
        assertTrue(editor.isFinishing());
        assertEquals("Tags saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Beta Remix", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
        assertEquals("Ben", AudioFileIO.read(song).getTag().getFirst(FieldKey.ARTIST));
        Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()}, null);
        assertTrue(row.moveToFirst());
        assertEquals("Beta Remix", row.getString(0));
        row.close();
    }
}
