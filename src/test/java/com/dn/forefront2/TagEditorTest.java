/*
 * Robolectric tests of the tag editor, opened either from a song's menu or with a path and store
 * id. Saving writes the edited fields into the MP3, read back here with jaudiotagger, and updates
 * the song's media store row. A picture picked in the editor is staged as album_art in the files
 * dir, embedded on save, and that file is then deleted. An album_art file left from an earlier,
 * unsaved pick is not embedded.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

public class TagEditorTest extends PhoneTestBase {

    @Test
    public void savesEditsAndAPickedPictureIntoTheFileAndTheStore() throws Exception {
        MainActivity main = launchMain();
        songMenu(main, 0, R.id.edit_tag);
        TagEditor editor = next(main, TagEditor.class);
        assertEquals("Alpha Song", editor.title.getText().toString());
        editor.title.setText("Alpha Remix");
        editor.artist.setText("Ann and Ben");
        editor.year.setText("2017");

        editor.pickFromStorage(null);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals("image/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File png = new File(editor.getCacheDir(), "cover.png");
        // A 4x4 red PNG is written to the cache dir; its width of 4 lets the later checks tell it
        // from the default art.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] image = Files.readAllBytes(png.toPath());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picked bytes must be copied unchanged into album_art and shown in the editor.
        assertArrayEquals(image, Files.readAllBytes(new File(editor.getFilesDir(), "album_art").toPath()));
        assertEquals(4, ((BitmapDrawable) editor.albumArt.getDrawable()).getBitmap().getWidth());

        editor.save(null);
        idle();
        assertEquals("Tags saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        File alpha = new File(Environment.getExternalStorageDirectory(), "Music/alpha.mp3");
        Tag tag = AudioFileIO.read(alpha).getTag();
        assertEquals("Alpha Remix", tag.getFirst(FieldKey.TITLE));
        assertEquals("Ann and Ben", tag.getFirst(FieldKey.ARTIST));
        // The album was not edited and keeps "First Album".
        assertEquals("First Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("2017", tag.getFirst(FieldKey.YEAR));
        assertArrayEquals(image, tag.getFirstArtwork().getBinaryData());
        // album_art must be gone once its picture is embedded.
        assertFalse(new File(editor.getFilesDir(), "album_art").exists());
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.YEAR},
                MediaStore.Audio.Media.DATA + "=?", new String[]{alpha.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Alpha Remix", c.getString(0));
            assertEquals("Ann and Ben", c.getString(1));
            // The year is read from the store as a number.
            assertEquals(2017, c.getInt(2));
        }

        // The store serves the picture as the album's art, which the list shows; Picasso hands its
        // results on in batches after a delay, so the clock moves on.
        MainActivity relaunched = launchMain();
        ImageView art = (ImageView) row(relaunched.list, 0).findViewById(R.id.album_art);
        // At most 100 rounds, each moving the main looper on 100 ms and sleeping 20 ms, so up to
        // 10 seconds of looper time pass before the first row's art must be 4 pixels wide.
        for (int i = 0; i < 100 && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() != 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(4, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        // The second row's song has no picture, so it keeps the default album_cover drawable.
        assertEquals(R.drawable.album_cover, image((ImageView) row(relaunched.list, 1).findViewById(R.id.album_art)));
    }

    /**
     * Opened with the song's store id, and after a picture was picked for another song and never
     * saved: the text is saved, the song keeps its store row and gets no picture.
     */
    @Test
    public void savesATextOnlyEditIntoTheMp3() throws Exception {
        File song = stored("Music/beta.mp3");
        MainActivity main = launchMain();
        try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), "album_art"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent edit = new Intent(main, TagEditor.class).putExtra("path", song.getPath())
                .putExtra("id", SongMenuTest.song(main, 1).getId());
        TagEditor editor = Robolectric.buildActivity(TagEditor.class, edit).setup().get();
        EditText title = (EditText) editor.findViewById(R.id.title);
        assertEquals("Beta Song", title.getText().toString());

        title.setText("Beta Remix");
        editor.save(null);
        assertTrue(editor.isFinishing());
        assertEquals("Tags saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Beta Remix", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
        // The artist was not edited and keeps "Ben".
        assertEquals("Ben", AudioFileIO.read(song).getTag().getFirst(FieldKey.ARTIST));
        assertNull(AudioFileIO.read(song).getTag().getFirstArtwork());
        Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()}, null);
        assertTrue(row.moveToFirst());
        assertEquals("Beta Remix", row.getString(0));
        row.close();
    }
}
