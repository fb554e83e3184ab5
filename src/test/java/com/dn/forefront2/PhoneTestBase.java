package com.dn.forefront2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dn.forefront2.host.Phone;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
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

    @Before
    public void setUpPhone() throws Exception {
        if (media == null)
            media = makeMedia();
        // The screens' static instances outlive a test, as they would outlive a screen.
        MainActivity.instance = null;
        SongPlayer.instance = null;
        // Picasso's instances would outlive their dispatcher threads, which end with a test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        VideoAdapter.picasso = null;
        Phone.setUp();
        Phone.addMedia(media);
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
     * Ends the song that plays, as the player would at its end; the finished player is released.
     */
    void complete() {
        MediaPlayer finished = service.mp;
        shadowOf(finished).invokeCompletionListener();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
    }

    /**
     * Stores the shuffle and repeat modes, as the player's buttons do.
     */
    void modes(int shuffle, int repeat) {
        service.sp.edit().putInt("shuffle", shuffle).putInt("repeat", repeat).commit();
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
     * The support AlertDialog shown last.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the dialog shown last has that message, and returns it.
     */
    static AlertDialog waitForDialog(int message, long millis) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        waitFor(() -> text.equals(message(dialog())), millis);
        assertEquals(text, message(dialog()));
        return dialog();
    }

    static String message(AlertDialog dialog) {
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Taps the main screen's song at that position (Alpha, Beta, Delta, Gamma) and answers Listen:
     * the player it opens.
     */
    static SongPlayer listen(MainActivity main, int position) {
        row(main.list, position).findViewById(R.id.container01).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return next(main, SongPlayer.class);
    }

    /**
     * Opens the song menu of a row of a screen's song list and taps one of its items.
     */
    static void songMenu(SongListActivity screen, int position, int item) {
        row(screen.list, position).findViewById(R.id.container02).performClick();
        tapMenuItem(item);
    }

    /**
     * Taps an item of the popup menu shown last. ShadowPopupMenu does not see the support
     * PopupMenu, so its list is taken from the last window shown.
     */
    static void tapMenuItem(int item) {
        idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        int i = 0;
        while (((MenuItem) menu.getItemAtPosition(i)).getItemId() != item)
            i++;
        menu.performItemClick(null, i, i);
        idle();
    }

    /**
     * The first view of that type in a view tree.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The view of a screen that shows that text, such as a button without an id.
     */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * The drawable resource an image view shows.
     */
    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The text of a view of one row of a list.
     */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Interleaved 16-bit little-endian stereo samples of a raw PCM file.
     */
    static short[] samples(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /**
     * The frequency of one channel at 44100 Hz over the middle half of the sound, counted by its
     * rising zero crossings.
     */
    static double frequency(short[] samples, int channel) {
        int frames = samples.length / 2, from = frames / 4, to = 3 * frames / 4, rising = 0;
        for (int i = from + 1; i < to; i++)
            if (samples[2 * (i - 1) + channel] < 0 && samples[2 * i + channel] >= 0)
                rising++;
        return rising * 44100.0 / (to - from);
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
