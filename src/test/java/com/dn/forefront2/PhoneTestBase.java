package com.dn.forefront2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dn.forefront2.host.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sets up the phone for each test as the start does: media files made once with ffmpeg, copied
 * into external storage and scanned into the media store stand-in, and MusicService for the binds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {

    static File media;
    MusicService service;
    List<File> files;

    @Before
    public void setUpPhone() throws Exception {
        if (media == null)
            media = makeMedia();
        // The screens' static instances outlive a test, as they would outlive a screen.
        MainActivity.instance = null;
        SongPlayer.instance = null;
        Phone.setUp();
        files = Phone.addMedia(media);
        service = Phone.startMusicService();
    }

    /**
     * Three tagged songs in Music, one in Music/Live, and a short video in Movies.
     */
    static File makeMedia() throws Exception {
        File folder = Files.createTempDirectory("media").toFile();
        new File(folder, "Music/Live").mkdirs();
        new File(folder, "Movies").mkdirs();
        song(folder, "Music/alpha.mp3", 440, "Alpha Song", "Ann", "First Album", "Rock");
        song(folder, "Music/beta.mp3", 550, "Beta Song", "Ben", "Second Album", "Pop");
        song(folder, "Music/gamma.mp3", 660, "Gamma Song", "Ann", "First Album", "Rock");
        song(folder, "Music/Live/delta.mp3", 330, "Delta Song", "Dan", "Live Album", "Pop");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10:duration=2", "-shortest", "-ac", "2", "-ar", "44100",
                new File(folder, "Movies/clip.mp4").getPath());
        return folder;
    }

    static void song(File folder, String name, int frequency, String title, String artist, String album, String genre)
            throws Exception {
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=2", "-ac", "2", "-ar", "44100",
                "-metadata", "title=" + title, "-metadata", "artist=" + artist, "-metadata", "album=" + album,
                "-metadata", "genre=" + genre, new File(folder, name).getPath());
    }

    static void ffmpeg(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "error";
        command[3] = "-y";
        System.arraycopy(arguments, 0, command, 4, arguments.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /**
     * The copy in external storage of a fixture file, such as "Music/beta.mp3".
     */
    static File stored(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that the given one started last, as the system would.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * The view of one row of a list, laid out.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
