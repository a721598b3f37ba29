/*
 * Renders the vertical layout with the same four controls as the horizontal widget: decrease,
 * increase, on and off each send a broadcast back to this provider with an action code for
 * BaseWidget.onReceive. Each redraw reloads the stored opacity, then BaseWidget.setOnOff paints
 * the on or off state and attaches the click targets. updateWidgets repaints every placed instance
 * 50 ms later.
 */
package com.cyretor.nightscreen.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyretor.nightscreen.R;
import com.cyretor.nightscreen.TriggerService;

public class VerticalWidget extends BaseWidget {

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
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved "opa" value, 50 if unset, replaces any in-memory step, so the progress bar
        // matches what is stored.
        currentOpacity = pref.getInt("opa", 50);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.vertical_widget);
        setOnOff(context, appWidgetManager, appWidgetId);
    }

    @Override
    protected void initIntents(Context ctx) {
        Intent intent = new Intent(ctx, VerticalWidget.class);
        intent.putExtra("action", TriggerService.DECREASE_ACTION);
        // Request codes 5 to 8 differ from those of the horizontal and single widgets; reusing a
        // code for the same target class would make one button's PendingIntent stand in for
        // another's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 5, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.decrease, pendingIntent);

        intent = new Intent(ctx, VerticalWidget.class);
        intent.putExtra("action", TriggerService.INCREASE_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 6, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.increase, pendingIntent);

        intent = new Intent(ctx, VerticalWidget.class);
        intent.putExtra("action", TriggerService.START_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 7, intent, 0);
        // On and off send the same action; onReceive starts or stops the service depending on
        // whether an instance exists.
        remoteViews.setOnClickPendingIntent(R.id.on, pendingIntent);

        intent = new Intent(ctx, VerticalWidget.class);
        intent.putExtra("action", TriggerService.START_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 8, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.off, pendingIntent);
    }

    protected void updateWidgets(final Context context) {
        // The handler runs on the calling thread's looper, so the redraw happens after onReceive
        // has returned.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                ComponentName cn = new ComponentName(context, VerticalWidget.class);
                // Redraws all instances of this provider, each through updateAppWidget on this
                // object.
                int[] ids = gm.getAppWidgetIds(cn);
                for (int id : ids) {
                    updateAppWidget(context, gm, id);
                }
            }
        }, 50);
    }
}
