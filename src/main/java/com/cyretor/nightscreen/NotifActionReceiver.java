/*
 * Turns broadcasts carrying an int "action" extra, compared against TriggerService's action
 * constants, into bus events or service starts and stops. Decrease, increase and cancel become
 * OpacityDecrease, OpacityIncrease and Disable on the application's bus. The settings action opens
 * MainActivity, and the start action toggles the filter.
 */
package com.cyretor.nightscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyretor.nightscreen.events.Disable;
import com.cyretor.nightscreen.events.OpacityDecrease;
import com.cyretor.nightscreen.events.OpacityIncrease;
import com.cyretor.nightscreen.events.ServiceStart;
import com.cyretor.nightscreen.events.StartStopAction;

public class NotifActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, and a value that matches no case does nothing.
        int action = intent.getIntExtra("action", 0);

        Log.d(TAG, "action = " + action);

        switch (action) {
            case TriggerService.DECREASE_ACTION:
                ((App) context.getApplicationContext()).getBus().post(new OpacityDecrease());


                break;

            case TriggerService.INCREASE_ACTION:
                ((App) context.getApplicationContext()).getBus().post(new OpacityIncrease());


                break;

            case TriggerService.CANCEL_ACTION:
                ((App) context.getApplicationContext()).getBus().post(new Disable());

                break;
            case TriggerService.SETTING_ACTION:
                // Closing system dialogs collapses an open notification shade before the settings
                // screen opens.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(it);

                Intent i = new Intent(context, MainActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
                // brings back an existing MainActivity instead of stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;

            case TriggerService.START_ACTION:
                // With no running filter, the service starts at the stored opacity; otherwise it
                // is stopped, except in always-on mode.
                if (TriggerService.instance == null) {
                    Intent service = new Intent(context, TriggerService.class);
                    service.putExtra("current_value", PreferenceManager.getDefaultSharedPreferences(context).getInt("opa", 50));
                    context.startService(service);
                } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always", false)) {

                    // The always-on service keeps running; only mark the filter as stopped
                    TriggerService.instance = null;

                    ((App) context.getApplicationContext()).getBus().post(new StartStopAction());
                    ((App) context.getApplicationContext()).getBus().post(new ServiceStart(true));

                } else {

                    context.stopService(new Intent(context, TriggerService.class));
                }

                break;
        }
    }
}
