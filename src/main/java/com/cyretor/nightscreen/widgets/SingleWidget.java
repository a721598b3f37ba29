/*
 * Renders the single-button layout, whose on and off views both send START_ACTION back to this
 * provider so that BaseWidget.onReceive can toggle TriggerService. Unlike the horizontal and
 * vertical widgets, updateAppWidget does not reload the stored opacity, so setOnOff fills the
 * progress bar from whatever currentOpacity this object holds. updateWidgets repaints every placed
 * instance after a 50 ms delay.
 */
package com.cyretor.nightscreen.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyretor.nightscreen.R;
import com.cyretor.nightscreen.TriggerService;

/**
 * Single Widget for the Nightscreen.
 *
 */
public class SingleWidget extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
    }

    @Override
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {
        Log.d(TAG, "updateAppWidget");
        // The layout is rebuilt on each redraw, so no state carries over from an earlier
        // RemoteViews.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.single_widget);
        setOnOff(context, appWidgetManager, appWidgetId);
    }

    @Override
    protected void initIntents(Context ctx) {
        Intent intent = new Intent(ctx, SingleWidget.class);
        intent.putExtra("action", TriggerService.START_ACTION);
        // Request codes 9 and 10 keep these PendingIntents apart from each other and from the
        // other widgets' codes, since extras alone do not tell them apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 9, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.off, pendingIntent);

        intent = new Intent(ctx, SingleWidget.class);
        intent.putExtra("action", TriggerService.START_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 10, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.on, pendingIntent);
    }

    protected void updateWidgets(final Context context) {
        // The 50 ms delay lets the current broadcast finish before the views are rebuilt and
        // pushed.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                ComponentName cn = new ComponentName(context, SingleWidget.class);
                // Every placed single widget is redrawn, not only the one that was tapped.
                int[] ids = gm.getAppWidgetIds(cn);
                for (int id : ids) {
                    updateAppWidget(context, gm, id);
                }
            }
        }, 50);
    }
}
