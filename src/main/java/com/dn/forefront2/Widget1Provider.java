/*
 * Home-screen widget provider whose update callback, after the default handling, only shows the
 * text "onUpdate() called" through Tool.show.
 */
package com.dn.forefront2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class Widget1Provider extends AppWidgetProvider
{


    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appIds)
    {
        super.onUpdate(context, mgr, appIds);

        Tool.show(context, "onUpdate() called");
    }

}


/* AppWidgetProvider class extends BroadcastReceiver */
