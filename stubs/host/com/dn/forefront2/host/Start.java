/*
 * The start: runs the app under Robolectric the way a phone would. It puts the media files of the
 * folder -Dmedia names into the emulated external storage and the media store stand-in, starts the
 * lyrics stand-in on the folder -Dlyrics names (when given) and points InputLyrics' search_api
 * setting at it, creates MusicService, launches MainActivity, prints what the main screen lists
 * and saves a screenshot of it to -Dscreenshot (target/main-screen.png by default).
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dmedia=<folder> [-Dlyrics=<folder>]
 */
package com.dn.forefront2.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dn.forefront2.MainActivity;
import com.dn.forefront2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Phone.addMedia(new File(System.getProperty("media")));
        String lyrics = System.getProperty("lyrics");
        if (lyrics != null) {
            LyricsServer server = new LyricsServer(new File(lyrics));
            RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit().putString("search_api", server.searchAddress()).commit();
        }
        Phone.startMusicService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        System.out.println("Main screen (" + list.getAdapter().getItemCount() + " songs):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.artist)).getText());
        }

        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File(System.getProperty("screenshot", "target/main-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
