/*
 * Tests InputLyrics, the screen where lyrics for a song or a video are typed or searched for.
 * Before each test a LyricsServer is started on a temporary folder, and it is stopped after the
 * test. Each text file there is a lyrics page named like "Ann - Alpha Song"; a bare folder is a
 * search hit with no lyrics page. The screen is reached from the main list, and its search address
 * is pointed at the server through the "data" preferences. Results arrive in a dialog whose list
 * is polled with waitFor. Tests cover picking a result and saving it into the MP3 tag, the failure
 * toasts, and lyrics kept beside a video file without an extension.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dn.forefront2.host.LyricsServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The lyrics screen as singing opens it, searching through the lyrics server stand-in.
 */
public class InputLyricsTest extends PhoneTestBase {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and folder.
     */
    LyricsServer server;

    @Before
    public void startServer() throws Exception {
        File folder = Files.createTempDirectory("lyrics").toFile();
        // The blank line between verses is written here; the later check tolerates any whitespace
        // between lines.
        Files.write(new File(folder, "Ann - Alpha Song.txt").toPath(), "Sun in the morning\nrain at night\n\nAlpha all day".getBytes());
        // A second Alpha page makes the search return two results, so the test must pick the right
        // one.
        Files.write(new File(folder, "Ann - Alpha Song (Live).txt").toPath(), "Hello crowd".getBytes());
        Files.write(new File(folder, "Ben - Beta Song.txt").toPath(), "Beta words".getBytes());
        // Found by the search, but its page is no lyrics page.
        new File(folder, "Ann - Zeta Song").mkdir();
        server = new LyricsServer(folder);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void picksSearchedLyricsAndSingingSavesThemInTheTag() throws Exception {
        File alpha = new File(Environment.getExternalStorageDirectory(), "Music/alpha.mp3");
        AudioFile audio = AudioFileIO.read(alpha);
        Tag tag = audio.getTag();
        // Existing lyrics are written into the tag first, so the screen is expected to show them
        // when it opens.
        tag.setField(FieldKey.LYRICS, "Old words");
        audio.commit();

        InputLyrics lyrics = openLyrics();
        assertEquals("Old words", lyrics.lyricsField.getText().toString());
        search(lyrics);
        // The search answers asynchronously. This polls for up to 30 s until the latest dialog's
        // list holds both Alpha results.
        waitFor(() -> results() != null && results().getAdapter().getItemCount() == 2, 30000);
        RecyclerView results = results();
        assertEquals(2, results.getAdapter().getItemCount());
        // The dialog is kept before the click so the same dialog can be checked as dismissed once
        // the lyrics load.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No order of results is assumed. Only the row titled exactly "Ann - Alpha Song" is
        // clicked, not the "(Live)" one.
        for (int i = 0; i < 2; i++) {
            View row = row(results, i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Ann - Alpha Song"))
                row.findViewById(R.id.container_01).performClick();
        }
        waitFor(() -> lyrics.lyricsField.getText().toString().contains("Alpha all day"), 30000);
        String text = lyrics.lyricsField.getText().toString();
        // With DOTALL, any run of whitespace may separate the lines, so the blank line and how
        // line breaks come out do not matter.
        assertTrue(text, text.matches("(?s)\\s*Sun in the morning\\s+rain at night\\s+Alpha all day\\s*"));
        waitFor(() -> !dialog.isShowing(), 10000);
        assertFalse(dialog.isShowing());

        // The appended line must reach both the tag and the intent extra unchanged.
        lyrics.lyricsField.append("\nAnd once more");
        button(lyrics, "Sing").performClick();
        idle();
        Sing sing = next(lyrics, Sing.class);
        // Reading the file again shows the lyrics were written to disk, not only kept in memory.
        assertEquals(text + "\nAnd once more", AudioFileIO.read(alpha).getTag().getFirst(FieldKey.LYRICS));
        assertEquals(text + "\nAnd once more", sing.getIntent().getStringExtra("lyrics"));
        assertEquals("Alpha Song", sing.title.getText().toString());
        assertTrue(lyrics.isFinishing());
    }

    @Test
    public void searchTellsWhenNothingMatchesNoPageHasLyricsOrTheServerIsDown() throws Exception {
        InputLyrics lyrics = openLyrics();
        // No page name contains this title, so the search finds nothing.
        lyrics.title.setText("Omega Song");
        search(lyrics);
        waitFor(() -> ShadowToast.getLatestToast() != null, 30000);
        // The dialog must close on each failure as well as on success.
        assertEquals(lyrics.getString(R.string.text70), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clears the previous toast so waitFor waits for a new one.
        ShadowToast.reset();
        // This title matches only the bare folder, whose page has no lyrics; it gives the same
        // message as no match.
        lyrics.title.setText("Zeta Song");
        search(lyrics);
        waitFor(() -> ShadowToast.getLatestToast() != null, 30000);
        assertEquals(lyrics.getString(R.string.text70), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // With the server stopped the request cannot connect, which gives the other message.
        server.stop();
        search(lyrics);
        waitFor(() -> ShadowToast.getLatestToast() != null, 30000);
        assertEquals(lyrics.getString(R.string.text71), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aVideoWithoutAnExtensionKeepsItsLyricsBesideIt() {
        Video video = new Video();
        // The file name has no extension.
        video.setPath(stored("Movies/clip").getPath());
        video.setDisplayName("clip");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputLyrics.class)
                .putExtra("from", "video").putExtra("video", video);
        InputLyrics lyrics = Robolectric.buildActivity(InputLyrics.class, intent).setup().get();
        assertEquals("clip", lyrics.title.getText().toString());
        lyrics.lyricsField.setText("la la la");
        button(lyrics, "Sing").performClick();
        // Coming from a video, Sing opens SingWithVideo rather than Sing.
        assertEquals(SingWithVideo.class.getName(), shadowOf(lyrics).getNextStartedActivity().getComponent().getClassName());

        // A second screen for the same video reads back the lyrics the first one saved, so they
        // survive in storage.
        lyrics = Robolectric.buildActivity(InputLyrics.class, intent).setup().get();
        assertEquals("la la la", lyrics.lyricsField.getText().toString());
    }

    /**
     * Main screen, tap the first song (Alpha Song), Sing: the lyrics screen it opens.
     */
    InputLyrics openLyrics() {
        MainActivity main = launchMain();
        // Row 0 is Alpha Song; the positive button is the Sing answer.
        row(main.list, 0).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return next(main, InputLyrics.class);
    }

    void search(InputLyrics lyrics) {
        // commit writes synchronously, unlike apply, so the address is stored before the click
        // reads it.
        lyrics.getSharedPreferences("data", Activity.MODE_PRIVATE).edit().putString("search_api", server.searchAddress()).commit();
        button(lyrics, "Search").performClick();
        idle();
    }

    /**
     * The results list of the dialog shown last, if it is the results dialog.
     */
    static RecyclerView results() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This gives null when there is no dialog yet, or when the latest dialog lacks the results
        // list, so waitFor keeps polling.
        return dialog == null ? null : (RecyclerView) dialog.findViewById(R.id.search_results);
    }
}
