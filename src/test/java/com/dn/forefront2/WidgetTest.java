/*
 * Checks the home-screen widget through Robolectric's widget manager: an update broadcast makes
 * the provider show a toast, and a placed widget shows the current song and a play or pause image
 * that follows the main activity's play button.
 */
package com.dn.forefront2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends PhoneTestBase {

    @Test
    public void anUpdateShowsItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package and carries one widget id, so only the
        // app's provider receives it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        // Robolectric delivers a sent broadcast only when the main looper runs, so the toast is
        // checked after idle().
        idle();
        assertEquals("onUpdate() called", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlacedWidgetShowsTheSongAndWhetherItPlays() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget places a widget of this provider and layout and returns the id that
        // getViewFor later reads.
        int id = widgets.createWidget(Widget1Provider.class, R.layout.widget1);
        MainActivity main = launchMain();
        listen(main, 1);
        View widget = widgets.getViewFor(id);
        assertEquals("Beta Song", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        assertEquals("Ben", ((TextView) widget.findViewById(R.id.widget_artist)).getText().toString());
        assertEquals(R.drawable.pause_main, image((ImageView) widget.findViewById(R.id.widget_play)));
        // After clicking the activity's play icon and idling, the widget's view is fetched again
        // and now shows play_main in place of pause_main.
        MainActivity.playIcon.performClick();
        idle();
        assertEquals(R.drawable.play_main, image((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_play)));
    }
}
