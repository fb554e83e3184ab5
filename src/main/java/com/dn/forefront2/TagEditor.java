/*
 * Lets the user edit the ID3 tag of one MP3 file, named by the launching intent's "path" extra,
 * and save it to the file and the media store. onCreate reads the file with jaudiotagger, keeps
 * the MP3File and its Tag in fields, and fills the text boxes and artwork preview from them. A
 * picture chosen through pickFromStorage comes back in onActivityResult, which shows it and copies
 * its bytes to a file named "album_art" in the app's files directory. save writes the boxes into
 * the kept Tag, embeds that file as the artwork if it exists, commits, and then updates the media
 * store row. save relies on the fields set in onCreate.
 */
package com.dn.forefront2;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class TagEditor extends AppCompatActivity
{

    long songId;

    /**
     * Set together in onCreate and reused by save, so the tag written back is the one read from
     * this file; songPath also selects the media store row to update.
     */
    MP3File mp3File;
    Tag tag;
    String songPath;

    ImageView albumArt;
    EditText title;
    EditText album;
    EditText artist;
    EditText genre;
    EditText trackNumber;
    EditText year;
    EditText comment;
    EditText lyrics;
    EditText composer;
    EditText albumArtist;
    EditText encoder;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);

        setTitle(R.string.text15);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // songId falls back to 0 when the extra is missing. A missing path leaves songPath null,
        // so new File below throws and the catch leaves mp3File and tag null.
        songId = getIntent().getLongExtra("id", 0L);
        songPath = getIntent().getStringExtra("path");
        // A picture picked for an earlier song and never saved is not this song's.
        if (savedInstanceState == null)
            new File(getFilesDir(), "album_art").delete();


        albumArt = (ImageView) findViewById(R.id.album_art);

        title = (EditText) findViewById(R.id.title);
        album = (EditText) findViewById(R.id.album);
        artist = (EditText) findViewById(R.id.artist);
        genre = (EditText) findViewById(R.id.genre);
        trackNumber = (EditText) findViewById(R.id.track_number);
        year = (EditText) findViewById(R.id.year);
        comment = (EditText) findViewById(R.id.comment);
        lyrics = (EditText) findViewById(R.id.lyrics);
        composer = (EditText) findViewById(R.id.composer);
        albumArtist = (EditText) findViewById(R.id.album_artist);
        encoder = (EditText) findViewById(R.id.encoder);


        // Reading and filling are kept in separate try blocks so that a failure in the artwork
        // step does not skip filling the text boxes.
        try
        {
            // A file that jaudiotagger reads as another audio type fails this cast, and the catch
            // leaves both fields null.
            mp3File = (MP3File) AudioFileIO.read(new File(songPath));
            tag = mp3File.getTag();

            // tag is assigned before the artwork is read, so when this step throws (for example on
            // a tag without a picture) the text fields below are still filled from the tag.
            byte[] imageData = tag.getFirstArtwork().getBinaryData();
            Bitmap albumArtBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            albumArt.setImageBitmap(albumArtBitmap);
        }
        catch (Exception exp)
        {
        }
        // If the read above failed, tag is null and every field stays empty; saving then says the
        // tags could not be saved.
        try
        {
            // Each box shows the first value of its field.
            title.setText(tag.getFirst(FieldKey.TITLE));
            album.setText(tag.getFirst(FieldKey.ALBUM));
            artist.setText(tag.getFirst(FieldKey.ARTIST));
            genre.setText(tag.getFirst(FieldKey.GENRE));
            trackNumber.setText(tag.getFirst(FieldKey.TRACK));
            year.setText(tag.getFirst(FieldKey.YEAR));
            comment.setText(tag.getFirst(FieldKey.COMMENT));
            lyrics.setText(tag.getFirst(FieldKey.LYRICS));
            composer.setText(tag.getFirst(FieldKey.COMPOSER));
            albumArtist.setText(tag.getFirst(FieldKey.ALBUM_ARTIST));
            encoder.setText(tag.getFirst(FieldKey.ENCODER));
        }
        catch (Exception exp)
        {
        }
    }


    /**
     * Opens a chooser over any image content; request code 1 is the one onActivityResult checks
     * for.
     */
    public void pickFromStorage(View view)
    {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.text5)), 1);
    }

    public void pickFromWeb(View view)
    {

    }


    /**
     * Handles only request code 1 with RESULT_OK. The picked URI is opened twice: the first pass
     * decodes the bytes for the preview, and the second copies the raw bytes into the "album_art"
     * file that save embeds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 1)
        {
            InputStream is = null;
            ByteArrayOutputStream baos = null;

            try
            {
                is = getContentResolver().openInputStream(data.getData());

                baos = new ByteArrayOutputStream();

                byte[] bytes = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop; the 8192-byte buffer only
                // sets the chunk size.
                while ((n = is.read(bytes)) > 0)
                    baos.write(bytes, 0, n);
                baos.flush();
            }
            catch (Exception exp)
            {
            }
            finally
            {
                // close streams
                try
                {
                    if (is != null)
                        is.close();
                } catch (Exception exp)
                {
                }

                // This runs in finally, so whatever was buffered before an error is still decoded;
                // bytes that are not a decodable image give a null bitmap, which clears the
                // preview.
                if(baos != null)
                {
                    byte[] imageData = baos.toByteArray();
                    Bitmap albumArtBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    albumArt.setImageBitmap(albumArtBitmap);
                    try
                    {
                        baos.close();
                    } catch (Exception exp)
                    {
                    }
                }
            }

            // The file receives the picture's original bytes, not the decoded bitmap, so save
            // embeds the image as it was picked. Each pick overwrites the previous file.
            FileOutputStream fos = null;
            try
            {
                is = getContentResolver().openInputStream(data.getData());

                fos = new FileOutputStream(new File(getFilesDir(), "album_art"));

                byte[] bytes = new byte[8192];
                int n;
                while ((n = is.read(bytes)) > 0)
                    fos.write(bytes, 0, n);
                fos.flush();
            }
            catch (Exception exp)
            {
            }
            finally
            {
                // close streams
                try
                {
                    if (is != null)
                        is.close();
                }
                catch (Exception exp)
                {
                }
                try
                {
                    if (fos != null)
                        fos.close();
                }
                catch (Exception exp)
                {
                }
            }
        }
    }


    /**
     * Writes the edited fields and artwork into the file, then updates the media store row and
     * closes the activity. An empty text box leaves that tag field unchanged rather than clearing
     * it.
     */
    public void save(View view)
    {
        try
        {
            // Each box is read once for the test and once for the value; a box holding only spaces
            // is not empty and is written as it stands.
            if (!title.getText().toString().equals(""))
                tag.setField(FieldKey.TITLE, title.getText().toString());
            if (!album.getText().toString().equals(""))
                tag.setField(FieldKey.ALBUM, album.getText().toString());
            if (!artist.getText().toString().equals(""))
                tag.setField(FieldKey.ARTIST, artist.getText().toString());
            if (!genre.getText().toString().equals(""))
                tag.setField(FieldKey.GENRE, genre.getText().toString());
            if (!trackNumber.getText().toString().equals(""))
                tag.setField(FieldKey.TRACK, trackNumber.getText().toString());
            if (!year.getText().toString().equals(""))
                tag.setField(FieldKey.YEAR, year.getText().toString());
            if (!comment.getText().toString().equals(""))
                tag.setField(FieldKey.COMMENT, comment.getText().toString());
            if (!lyrics.getText().toString().equals(""))
                tag.setField(FieldKey.LYRICS, lyrics.getText().toString());
            if (!composer.getText().toString().equals(""))
                tag.setField(FieldKey.COMPOSER, composer.getText().toString());
            if (!albumArtist.getText().toString().equals(""))
                tag.setField(FieldKey.ALBUM_ARTIST, albumArtist.getText().toString());
            if (!encoder.getText().toString().equals(""))
                tag.setField(FieldKey.ENCODER, encoder.getText().toString());


            File albumArtFile = new File(getFilesDir(), "album_art");

            // The artwork is replaced only when a picture was picked, so an edit of the text fields
            // alone is saved too. Existing artwork is removed first so the file ends up with exactly
            // one picture.
            if (albumArtFile.exists())
            {
                // The artwork is built before the old pictures are deleted, so if reading the file
                // throws, the tag keeps its pictures and the catch returns before anything is
                // committed.
                Artwork artwork = ArtworkFactory.createArtworkFromFile(albumArtFile);
                tag.deleteArtworkField();
                tag.addField(artwork);
            }
            // commit writes the tag into the file on disk. Any failure up to here goes to the
            // catch, which returns before the media store is touched.
            mp3File.setTag(tag);
            mp3File.commit();

            mp3File.setTag(tag);
            mp3File.commit();
            AudioFileIO.write(mp3File);
            // The picked picture belongs to this song only.
            albumArtFile.delete();
        }
        catch (Exception exp)
        {
            // The activity stays open after a failure, so the user's edits remain in the boxes.
            Tool.log("Exception: " + exp.getMessage());
            Tool.show(TagEditor.this, R.string.text_tags_not_saved);
            return;
        }


        try
        {
            // The song's row is updated in place, matched by its path, so it keeps its id and the
            // columns not edited here.
            ContentValues contentValues = new ContentValues();
            // Unlike the tag fields above, these take the boxes as they are, so an empty box
            // writes an empty string to the row. DISPLAY_NAME gets the title as well.
            contentValues.put(MediaStore.Audio.Media.TITLE, title.getText().toString());
            contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, title.getText().toString());
            contentValues.put(MediaStore.Audio.Media.ALBUM, album.getText().toString());
            contentValues.put(MediaStore.Audio.Media.ARTIST, artist.getText().toString());
            contentValues.put(MediaStore.Audio.Media.TRACK, trackNumber.getText().toString());
            contentValues.put(MediaStore.Audio.Media.YEAR, year.getText().toString());
            contentValues.put(MediaStore.Audio.Media.COMPOSER, composer.getText().toString());

            // Rows whose DATA equals songPath are updated; when none match, nothing changes and no
            // error is raised.
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, MediaStore.Audio.Media.DATA + "=?", new String[]{songPath});
        }
        catch (Exception exp)
        {
            // Only logged: the file already holds the new tags, so the activity still closes and
            // shows the saved message.
            Tool.log("Exception: " + exp.getMessage());
        }

        finish();

        Tool.show(TagEditor.this, R.string.text38);
    }

}
