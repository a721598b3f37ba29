/*
 * Restarts the filter service in always-on mode when that preference is set, then rebuilds the two
 * daily schedule alarms from stored preferences, since the system clears AlarmManager alarms on
 * reboot. The alarm setup repeats MainActivity's but reads the times from preferences instead of
 * text views. It keeps the same 22:00 and 08:00 defaults, request codes and AlarmReceiver extras,
 * so the settings screen later cancels and replaces exactly these alarms.
 */
package com.cyretor.nightscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.inject.Inject;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import roboguice.receiver.RoboBroadcastReceiver;

public class OnBootReceiver extends RoboBroadcastReceiver {
    private static final String TAG = "OnBootReceiver";

    /**
     * Same patterns as MainActivity, so strings saved there format and parse the same way here.
     */
    private static SimpleDateFormat sdfUs = new SimpleDateFormat("hh:mma");
    private static SimpleDateFormat sdfOther = new SimpleDateFormat("HH:mm");

    /**
     * Injected by RoboGuice through RoboBroadcastReceiver before handleReceive is called.
     */
    @Inject
    AlarmManager alarmManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {


        Log.d(TAG, "always = " + PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always",
                false));

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always", false)) {
            // Started with the stored opacity and the always-on extra; unlike MainActivity, no
            // "was_working" extra is sent.
            Intent i = new Intent(context, TriggerService.class);
            i.putExtra("current_value", PreferenceManager.getDefaultSharedPreferences(context).getInt("opa", 50));
            i.putExtra("always_on", true);
            context.startService(i);
        }


        // The schedule comes from preferences, not from screen views, with the same defaults
        // MainActivity shows.
        boolean isChecked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sch", false);
        String startTime = PreferenceManager.getDefaultSharedPreferences(context).getString("start_time",
                formatTime(22, 0));
        String endTime = PreferenceManager.getDefaultSharedPreferences(context).getString("end_time",
                formatTime(8, 0));


        Log.d(TAG, "isChecked = " + isChecked);
        Log.d(TAG, "startTime = " + startTime);
        Log.d(TAG, "endTime = " + endTime);

        Intent start = new Intent(context, AlarmReceiver.class);
        start.putExtra("action", "start");
        PendingIntent alarmStartIntent = PendingIntent.getBroadcast(context, 12161,
                start, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent end = new Intent(context, AlarmReceiver.class);
        end.putExtra("action", "end");
        PendingIntent alarmEndIntent = PendingIntent.getBroadcast(context, 121651,
                end, PendingIntent.FLAG_UPDATE_CURRENT);


        // Cancelled first, as in MainActivity, so a schedule that is off leaves no alarms and a
        // rebuilt one replaces any still set.
        alarmManager.cancel(alarmStartIntent);
        alarmManager.cancel(alarmEndIntent);

        if (isChecked) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // A time saved under the other format, before the locale changed, is read as well.
            calendar.set(Calendar.HOUR_OF_DAY, getTimeValue(startTime, false));
            calendar.set(Calendar.MINUTE, getTimeValue(startTime, true));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }


            // Same timing as MainActivity: a time already past today first fires tomorrow, so
            // booting at 09:00 with an 08:00 end fires no alarm at once.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmStartIntent);

            Log.d(TAG, "start = " + calendar.getTime());


            // The end alarm is timed separately in the same way, so it can fall on a different day
            // from the start alarm.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, getTimeValue(endTime, false));
            calendar.set(Calendar.MINUTE, getTimeValue(endTime, true));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }


            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmEndIntent);

            Log.d(TAG, "end = " + calendar.getTime());

        }


    }


    private String formatTime(int hours, int minutes) {
        Date d = new Date();
        d.setHours(hours);
        d.setMinutes(minutes);

        if (EnviromentHelper.isUs()) return sdfUs.format(d);
        else return sdfOther.format(d);
    }

    private Integer getTimeValue(String str, boolean isMinute) {
        try {
            // Either format is read, so a time saved before the locale changed still parses; the
            // 12-hour one first, as "HH:mm" would read "10:30PM" as 10:30.
            Date d = sdfUs.parse(str, new ParsePosition(0));
            if (d == null) {
                d = sdfOther.parse(str);
            }

            // "10:00PM" parses with the 12-hour pattern to hour 22 and minute 0; "08:00" fails
            // that pattern and parses with the 24-hour one to 8 and 0.
            if (isMinute) return d.getMinutes();
            else return d.getHours();
        } catch (ParseException e) {
            Log.e(TAG, "", e);
            throw new RuntimeException(e);
        }

    }
}
