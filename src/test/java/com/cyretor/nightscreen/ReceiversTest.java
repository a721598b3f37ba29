/*
 * Sends the broadcasts and pending-intent taps that the notification, the alarms, boot and the
 * three widgets produce, then checks the overlay, the notification, the widgets' views and the
 * service's state. Receivers only start or message TriggerService, so tests run a started service
 * with runStartedService or hand a later start to the running one with deliverStart. tap() finds
 * the pending intent by receiver and request code, so each code used here stands for one button
 * the app set up. Overlay alpha is the opacity percent times 2.4.
 */
package com.cyretor.nightscreen;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.cyretor.nightscreen.widgets.HorizontalWidget;
import com.cyretor.nightscreen.widgets.SingleWidget;
import com.cyretor.nightscreen.widgets.VerticalWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that start from the notification, the schedule, boot and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends NightScreenTest {

    /**
     * Notification buttons carry an int "action" extra, while the alarms below carry a String one.
     */
    private static Intent notif(int action) {
        return new Intent(app(), NotifActionReceiver.class).putExtra("action", action);
    }

    private static Intent alarm(String action) {
        return new Intent(app(), AlarmReceiver.class).putExtra("action", action);
    }

    /**
     * Robolectric's widget manager lets a test create widget instances and read back the views
     * they were given.
     */
    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    @Test
    public void notificationButtonsControlTheFilter() throws Exception {
        // A START_ACTION with nothing running starts the service at the default 50%.
        broadcast(notif(TriggerService.START_ACTION));
        ServiceController<TriggerService> service = runStartedService();
        assertEquals(0x78000000, (int) overlay());

        // Code 2 raises opacity by ten: 60% gives 0x90, and the notification's bar shows 60.
        tap(NotifActionReceiver.class, 2);
        assertEquals(0x90000000, (int) overlay());
        assertEquals(60, progress(notificationView()));
        // Code 1 lowers it back to 50 and saves that value.
        tap(NotifActionReceiver.class, 1);
        assertEquals(50, prefs().getInt("opa", 0));

        tap(NotifActionReceiver.class, 4);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Exactly these two flags are expected, since the activity is opened from outside any
        // activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());

        // Code 3 stops the service from inside.
        tap(NotifActionReceiver.class, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void scheduledStartAndEndTurnTheFilterOnAndOff() {
        prefs().edit().putInt("opa", 70).commit();

        // A "start" alarm uses the stored 70%: 70 × 2.4 = 168 = 0xA8.
        broadcast(alarm("start"));
        ServiceController<TriggerService> service = runStartedService();
        assertEquals(0xA8000000, (int) overlay());
        // A second "start" while the filter is on must not ask for another start.
        broadcast(alarm("start"));
        assertNull(shadowOf(app()).getNextStartedService());

        // An "end" alarm stops the running service through stopSelf.
        broadcast(alarm("end"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootRestoresTheAlwaysOnServiceAndTheSchedule() {
        prefs().edit().putBoolean("always", true).putInt("opa", 60).putBoolean("sch", true)
                .putString("start_time", "09:00PM").putString("end_time", "07:30AM").commit();

        // Boot sets both daily alarms from the stored 12-hour times, 09:00PM becoming 21:00, and
        // starts the service for always-available.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(Arrays.asList("end 07:30 daily", "start 21:00 daily"), alarms());
        // peek reads the start intent without using it up, so runStartedService can still run it;
        // the stored 60 travels as current_value.
        assertEquals(60, shadowOf(app()).peekNextStartedService().getIntExtra("current_value", 0));
        runStartedService();
        // Started from boot in always-available mode, the service shows no overlay, only the
        // notification with its on control.
        assertNull(overlay());
        assertEquals(View.VISIBLE, visibility(notificationView(), R.id.on_top));
    }

    @Test
    public void horizontalWidgetTurnsTheFilterOnAndStepsIt() throws Exception {
        prefs().edit().putInt("opa", 30).commit();
        int id = widgets().createWidget(HorizontalWidget.class, R.layout.horizontal_widget);
        assertEquals(View.VISIBLE, visibility(widgets().getViewFor(id), R.id.on_top));

        // Code 3 turns the filter on at the stored 30% (0x48) and swaps the widget's on control
        // for off.
        tap(HorizontalWidget.class, 3);
        runStartedService();
        assertEquals(0x48000000, (int) overlay());
        assertEquals(View.VISIBLE, visibility(widgets().getViewFor(id), R.id.off_top));
        assertEquals(View.GONE, visibility(widgets().getViewFor(id), R.id.on_top));

        // Code 2 steps up by ten to 40 (0x60) and moves the widget's bar.
        tap(HorizontalWidget.class, 2);
        assertEquals(40, progress(widgets().getViewFor(id)));
        assertEquals(0x60000000, (int) overlay());

        // Code 4 stops the service from outside.
        tap(HorizontalWidget.class, 4);
        assertTrue(serviceStopped());
    }

    // The rules and error paths that these jobs rest on.

    @Test
    public void opacityStepsByTenWithin0And100() throws Exception {
        // 15 lies between tens, so the drop to 5 shows that these buttons step by exactly ten
        // rather than snapping.
        prefs().edit().putInt("opa", 15).commit();
        int id = widgets().createWidget(VerticalWidget.class, R.layout.vertical_widget);
        broadcast(notif(TriggerService.START_ACTION));
        runStartedService();

        tap(NotifActionReceiver.class, 1);
        assertEquals(5, prefs().getInt("opa", -1));
        // The vertical widget's minus, code 5, clamps at 0, so alpha 0 makes the whole colour 0.
        tap(VerticalWidget.class, 5);
        assertEquals(0, progress(widgets().getViewFor(id)));
        assertEquals(0, (int) overlay());

        // The activity's seek bar sets 95; the vertical plus, code 6, clamps at 100, and the
        // notification's plus then stays at 100 (0xF0).
        Robolectric.setupActivity(MainActivity.class).opacity.setProgress(95);
        tap(VerticalWidget.class, 6);
        assertEquals(100, progress(widgets().getViewFor(id)));
        tap(NotifActionReceiver.class, 2);
        assertEquals(100, progress(notificationView()));
        assertEquals(0xF0000000, (int) overlay());
    }

    @Test
    public void alwaysOnToggleOnlyHidesTheOverlay() throws Exception {
        prefs().edit().putBoolean("always", true).commit();
        int id = widgets().createWidget(SingleWidget.class, R.layout.single_widget);
        // Starts the service directly in always-on mode at 50%.
        app().startService(new Intent(app(), TriggerService.class)
                .putExtra("current_value", 50).putExtra("always_on", true));
        ServiceController<TriggerService> service = runStartedService();

        // The single widget's code 10 asks for a start, which deliverStart hands to the running
        // service, and the overlay comes on at 0x78.
        tap(SingleWidget.class, 10);
        deliverStart(service);
        assertEquals(0x78000000, (int) overlay());
        assertEquals(View.VISIBLE, visibility(widgets().getViewFor(id), R.id.off_top));

        // In always-on mode, notification code 6 only removes the overlay; the service is stopped
        // neither from inside nor from outside.
        tap(NotifActionReceiver.class, 6);
        assertNull(overlay());
        assertEquals(View.VISIBLE, visibility(notificationView(), R.id.on_top));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(serviceStopped());
    }

    @Test
    public void toggleOutsideAlwaysOnStopsTheService() {
        broadcast(notif(TriggerService.START_ACTION));
        runStartedService();

        // A second START_ACTION without always-available stops the service from outside.
        broadcast(notif(TriggerService.START_ACTION));

        assertTrue(serviceStopped());
    }

    @Test
    public void missingOrUnknownActionsDoNothing() {
        // An "end" with no service running and the unknown "later" both start nothing.
        broadcast(alarm("end"));
        broadcast(alarm("later"));
        assertNull(shadowOf(app()).getNextStartedService());

        broadcast(notif(TriggerService.START_ACTION));
        ServiceController<TriggerService> service = runStartedService();
        // An intent with no action extra and the unknown code 9 change nothing: the overlay stays,
        // and no service or activity start is asked for.
        broadcast(new Intent(app(), NotifActionReceiver.class));
        broadcast(notif(9));
        assertEquals(0x78000000, (int) overlay());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());

        int id = widgets().createWidget(HorizontalWidget.class, R.layout.horizontal_widget);
        // Stored after the widget was drawn, so only the update below can show it.
        prefs().edit().putInt("opa", 30).commit();
        // An update broadcast for this id redraws the widget from the stored 30%.
        widgets().getAppWidgetProviderFor(id).onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertEquals(30, progress(widgets().getViewFor(id)));
    }
}
