/*
 * Renders the horizontal layout with decrease, increase, on and off buttons, each wired to a
 * broadcast back to this provider that carries an action code for BaseWidget.onReceive. Each
 * redraw reloads the stored opacity before BaseWidget.setOnOff paints the view, and updateWidgets
 * repaints every placed instance of this provider after a short delay.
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

/**
 * Horizontal Widget for the Nightscreen.
 *
 */
public class HorizontalWidget extends BaseWidget {
    @Override
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {
        Log.d(TAG, "updateAppWidget");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored "opa" preference, 50 if unset, replaces any in-memory step, so the bar shows
        // the saved value.
        currentOpacity = pref.getInt("opa", 50);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.horizontal_widget);
        setOnOff(context, appWidgetManager, appWidgetId);
    }

    @Override
    protected void initIntents(Context ctx) {
        Intent intent = new Intent(ctx, HorizontalWidget.class);
        intent.putExtra("action", TriggerService.DECREASE_ACTION);
        // PendingIntents that differ only in their extras count as equal, so each button uses its
        // own request code (1 to 4 here, 5 to 8 and 9 to 10 in the other widgets); with flags 0 an
        // existing match is reused as it stands.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 1, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.decrease, pendingIntent);

        intent = new Intent(ctx, HorizontalWidget.class);
        intent.putExtra("action", TriggerService.INCREASE_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 2, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.increase, pendingIntent);

        intent = new Intent(ctx, HorizontalWidget.class);
        intent.putExtra("action", TriggerService.START_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 3, intent, 0);
        // On and off both send START_ACTION; onReceive decides from the service state whether to
        // start or stop.
        remoteViews.setOnClickPendingIntent(R.id.on, pendingIntent);

        intent = new Intent(ctx, HorizontalWidget.class);
        intent.putExtra("action", TriggerService.START_ACTION);
        pendingIntent = PendingIntent.getBroadcast(ctx, 4, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.off, pendingIntent);
    }

    protected void updateWidgets(final Context context) {
        // Handler bound to the calling thread's looper; the runnable runs 50 ms later, after the
        // current onReceive has returned.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                ComponentName cn = new ComponentName(context, HorizontalWidget.class);
                // Looks up every instance of this provider, not only the one clicked, and redraws
                // each one through this object.
                int[] ids = gm.getAppWidgetIds(cn);
                for (int id : ids) {
                    updateAppWidget(context, gm, id);
                }
            }
        }, 50);
    }

    /**
     * Adding the first instance or removing the last one does nothing beyond logging.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
    }

}
