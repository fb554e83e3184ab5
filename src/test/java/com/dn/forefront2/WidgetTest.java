package com.dn.forefront2;

import static org.junit.Assert.*;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends PhoneTestBase {

    @Test
    public void anUpdateShowsItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        idle();
        assertEquals("onUpdate() called", ShadowToast.getTextOfLatestToast());
    }
}
