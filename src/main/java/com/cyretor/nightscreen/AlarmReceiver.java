/*
 * Handles alarm broadcasts whose "action" extra selects start or end. On start it launches
 * TriggerService with the stored opacity, if no instance is running. On end it posts a Disable
 * event on the application's shared bus, if an instance exists.
 */
package com.cyretor.nightscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyretor.nightscreen.events.Disable;
import com.squareup.otto.Bus;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, String.format("intent = %s", intent));
        // The extra is lowercased, so "START" and "start" both reach the same case.
        String action = intent.getStringExtra("action").toLowerCase();
        Log.d(TAG, String.format("action = %s", action));
        switch(action) {
            case "start":
                if (TriggerService.instance == null) {
                    Intent service = new Intent(context, TriggerService.class);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    // Passes the saved "opa" preference, or 50 if none is stored, as the service's
                    // starting value.
                    service.putExtra("current_value", settings.getInt("opa",50));
                    context.startService(service);
                }
                break;
            case "end":
                if (TriggerService.instance != null)
                {
					Bus bus = ((App) context.getApplicationContext()).getBus();
					// The running service is reached through the bus rather than being stopped
					// directly.
					bus.post(new Disable());
                }
                break;
            default:
                // not relevant.
        }


    }
}
