package com.cyretor.nightscreen;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a US locale, no filter left on from another test, and what a user sees. */
public abstract class NightScreenTest {
    private Locale locale;

    @Before
    public void setLocale() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void reset() {
        Locale.setDefault(locale);
        TriggerService.instance = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs the service, as the system would, for the last intent that the app started it with. */
    static ServiceController<TriggerService> runStartedService() {
        ServiceController<TriggerService> service = Robolectric.buildService(TriggerService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return service;
    }

    /** Hands the app's last start to the service that already runs, as the system does. */
    static void deliverStart(ServiceController<TriggerService> running) {
        running.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Whether the app's last stopService was for TriggerService. */
    static boolean serviceStopped() {
        Intent stopped = shadowOf(app()).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName().equals(TriggerService.class.getName());
    }

    /** Fires what the app set on a button for this receiver and request code, as a tap does. */
    static void tap(Class<?> receiver, int requestCode) throws PendingIntent.CanceledException {
        PendingIntent.getBroadcast(app(), requestCode, new Intent(app(), receiver),
                PendingIntent.FLAG_NO_CREATE).send();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The overlay's colour, or null while no overlay is shown. */
    static Integer overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.getClass() == View.class) return ((ColorDrawable) v.getBackground()).getColor();
        }
        return null;
    }

    static Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TriggerService.NOTIF_ID);
    }

    /** The notification's controls as they are drawn. */
    static View notificationView() {
        return notification().contentView.apply(app(), null);
    }

    static int progress(View v) {
        return ((ProgressBar) v.findViewById(R.id.progress)).getProgress();
    }

    static int visibility(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    /** The alarms set, as "action HH:mm", with " daily" when they repeat each day. None is past. */
    static List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            assertTrue(a.triggerAtTime > System.currentTimeMillis());
            alarms.add(shadowOf(a.operation).getSavedIntent().getStringExtra("action") + " "
                    + new SimpleDateFormat("HH:mm").format(new Date(a.triggerAtTime))
                    + (a.interval == AlarmManager.INTERVAL_DAY ? " daily" : ""));
        }
        Collections.sort(alarms);
        return alarms;
    }
}
