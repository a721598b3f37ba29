/*
 * Drives a home-screen widget for the night screen. Clicks arrive as broadcasts in onReceive,
 * which reads an int "action" extra, then forwards opacity steps to the app bus or starts and
 * stops TriggerService, and then schedules a redraw through the subclass's updateWidgets. Each
 * redraw goes through the subclass's updateAppWidget, which builds remoteViews and calls setOnOff.
 * setOnOff picks the on or off look from whether TriggerService.instance is set, fills the
 * progress bar from currentOpacity, lets initIntents attach click targets to the same remoteViews,
 * and only then pushes it to the AppWidgetManager.
 */
package com.cyretor.nightscreen.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cyretor.nightscreen.App;
import com.cyretor.nightscreen.R;
import com.cyretor.nightscreen.TriggerService;
import com.cyretor.nightscreen.events.OpacityDecrease;
import com.cyretor.nightscreen.events.OpacityIncrease;
import com.cyretor.nightscreen.events.StartStopAction;

/**
 * Base Widget for the Nightscreen Widgets.
 */
public abstract class BaseWidget extends AppWidgetProvider {
    protected static final String TAG = "Widget";

    /**
     * Opacity on a 0 to 100 scale, the same range as the progress bar max set in setOnOff; the two
     * step methods keep it inside that range.
     */
    protected int currentOpacity;
    /**
     * Built by the subclass in updateAppWidget; setOnOff and initIntents both write into it, so it
     * must be assigned before either of them runs.
     */
    protected RemoteViews remoteViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.d(TAG, "onUpdate");
        // Each id is redrawn separately, and each call rebuilds remoteViews from scratch.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Set the On Off ImageView et al.
     *
     * @param context          Context
     * @param appWidgetManager AppWidgetManager
     */
    protected void setOnOff(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // No service instance means the overlay is off: show the on button and hide the off button
        // and the opacity bar; otherwise the reverse.
        if (TriggerService.instance == null) {
            remoteViews.setViewVisibility(R.id.on_top, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.off_top, View.GONE);
            remoteViews.setViewVisibility(R.id.progress, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.on_top, View.GONE);
            remoteViews.setViewVisibility(R.id.off_top, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        }
        // Max is 100, so currentOpacity reads directly as a percentage.
        remoteViews.setProgressBar(R.id.progress, 100, currentOpacity, false);
        // Click targets are attached after the visibility changes and before the push below,
        // because the pushed RemoteViews must already carry them.
        initIntents(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId);

    /**
     * Increase Opacity
     * This Method updates the internal Progress.
     *
     * @param inc Event for increasing values
     */
    public void opacityChanged(OpacityIncrease inc) {
        Log.d(TAG, "opacityChanged inc");
        // Steps up by 10 but clamps at 100: 85 becomes 95, while 91 or 95 becomes 100 rather than
        // overshooting.
        if (currentOpacity < 91)
            currentOpacity += 10;
        else
            currentOpacity = 100;
    }

    /**
     * Decrease Opacity
     * This Method updates the internal Progress.
     *
     * @param dec OpacityDecrease
     */
    public void opacityChanged(OpacityDecrease dec) {
        Log.d(TAG, "opacityChanged dec");
        // Steps down by 10 but clamps at 0: 15 becomes 5, while 9 becomes 0.
        if (currentOpacity > 9)
            currentOpacity -= 10;
        else
            currentOpacity = 0;
    }

    /**
     * Update the view after an action was performed.
     *
     * @param ctx Context
     */
    protected abstract void updateWidgets(Context ctx);

    /**
     * Initialize the Widgets on click, increase/decrease intents.
     *
     * @param ctx Context
     */
    protected abstract void initIntents(Context ctx);

    /**
     * When the clicks for on/off etc are performed.
     *
     * @param context Context
     * @param intent  Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as 0; a value that matches none of the cases falls
        // to the framework handler in default.
        int action = intent.getIntExtra("action", 0);
        Log.d(TAG, "action = " + action);
        switch (action) {
            // The step is posted on the app bus for other listeners and also applied to this
            // object's currentOpacity.
            case TriggerService.DECREASE_ACTION:
                ((App) context.getApplicationContext()).getBus().post(new OpacityDecrease());
                opacityChanged(new OpacityDecrease());
                break;
            case TriggerService.INCREASE_ACTION:
                ((App) context.getApplicationContext()).getBus().post(new OpacityIncrease());
                opacityChanged(new OpacityIncrease());
                break;
            case TriggerService.START_ACTION:
                // No running instance: start the service with the stored "opa" value, 50 if never
                // saved, as its starting opacity.
                if (TriggerService.instance == null) {
                    Intent i = new Intent(context, TriggerService.class);
                    i.putExtra("current_value", PreferenceManager.getDefaultSharedPreferences(context).getInt("opa", 50));
                    context.startService(i);
                } else {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // With the "always" preference on, the service is not stopped; instead the
                    // static instance is cleared, so the next redraw shows the off state, and a
                    // StartStopAction is posted on the bus.
                    if (pref.getBoolean("always", false)) {
                        TriggerService.instance = null;
                        ((App) context.getApplicationContext()).getBus().post(new StartStopAction());
                    } else
                        context.stopService(new Intent(context, TriggerService.class));
                }
                break;
            case TriggerService.UPDATE_ACTION:
                updateWidgets(context);
                break;
            default:
                super.onReceive(context, intent);
                break;
        }
        // Runs after every case, including framework broadcasts handled by super, so each received
        // broadcast schedules a redraw of this provider's widgets.
        updateWidgets(context);
    }
}
