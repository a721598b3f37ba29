package com.cyretor.nightscreen;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
        return Robolectric.buildService(TriggerService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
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

    /** The alarms set, as "action HH:mm", with " daily" when they repeat each day. */
    static List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            alarms.add(shadowOf(a.operation).getSavedIntent().getStringExtra("action") + " "
                    + new SimpleDateFormat("HH:mm").format(new Date(a.triggerAtTime))
                    + (a.interval == AlarmManager.INTERVAL_DAY ? " daily" : ""));
        }
        Collections.sort(alarms);
        return alarms;
    }
}
