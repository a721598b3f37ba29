/*
 * Drives MainActivity under Robolectric the way a user would: it clicks views, then checks the
 * stored preferences, the alarms set and what the started TriggerService draws. The activity only
 * asks for the service to start, so most tests call runStartedService to run it before they read
 * the overlay colour or the notification. Across these asserts the overlay alpha is the opacity
 * percent times 2.4, so 50% gives 0x78 and 90% gives 0xD8. The shared base class restores the
 * locale and clears TriggerService.instance after each test.
 */
package com.cyretor.nightscreen;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends NightScreenTest {

    @Test
    public void opensWithTheStoredSettings() {
        // Times are stored as the text that is shown, here in the US 12-hour form with an AM/PM
        // suffix.
        prefs().edit().putInt("opa", 30).putString("filter_color", "Red")
                .putString("start_time", "09:15PM").putString("end_time", "06:45AM").commit();

        // setupActivity runs create, start and resume, so the views are filled from the
        // preferences before the asserts.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        // With no service running, only the start button is visible.
        assertEquals(View.VISIBLE, a.start.getVisibility());
        assertEquals(View.GONE, a.stop.getVisibility());
        assertEquals("30%", a.opacityValue.getText().toString());
        assertEquals(30, a.opacity.getProgress());
        assertEquals("Red", a.filterColorValue.getText().toString());
        assertEquals("09:15PM", a.inTime.getText().toString());
        assertEquals("06:45AM", a.enTime.getText().toString());
    }

    @Test
    public void startShowsTheOverlayAndTheNotification() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        a.start.performClick();
        // The click only asks for a start; running the service here creates it and lets the main
        // looper draw the overlay.
        runStartedService();

        // With no stored opacity or colour the filter is 50% black: 50 × 2.4 = 120 = 0x78 alpha
        // over RGB 0.
        assertEquals(0x78000000, (int) overlay());
        assertEquals(50, progress(notificationView()));
        assertEquals(View.GONE, a.start.getVisibility());
        assertEquals(View.VISIBLE, a.stop.getVisibility());
    }

    @Test
    public void stopRemovesTheOverlayAndTheNotification() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.start.performClick();
        ServiceController<TriggerService> service = runStartedService();

        // Stop must end the service through stopSelf, not by stopping it from outside.
        a.stop.performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Robolectric only records stopSelf, so destroy runs the teardown whose results the next
        // asserts check.
        service.destroy();

        assertNull(overlay());
        assertNull(notification());
        // The static instance is expected to be back at null once the service is gone.
        assertNull(TriggerService.instance);
        assertEquals(View.VISIBLE, a.start.getVisibility());
        assertEquals(View.GONE, a.stop.getVisibility());
    }

    @Test
    public void opacityChangesAfterStartReachTheFilter() {
        prefs().edit().putInt("opa", 40).commit();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.start.performClick();
        runStartedService();
        // A stored 40% gives 40 × 2.4 = 96 = 0x60.
        assertEquals(0x60000000, (int) overlay());

        // Moving the seek bar reaches the running overlay at once, with no new start: 80 gives
        // 0xC0, and the value is saved.
        a.opacity.setProgress(80);
        assertEquals(0xC0000000, (int) overlay());
        assertEquals(80, prefs().getInt("opa", 0));

        // Plus from 80 gives 90, which changes the label, the overlay (0xD8), the preference and
        // the notification's bar together.
        a.increase.performClick();
        assertEquals("90%", a.opacityValue.getText().toString());
        assertEquals(0xD8000000, (int) overlay());
        assertEquals(90, prefs().getInt("opa", 0));
        assertEquals(90, progress(notificationView()));
    }

    @Test
    public void pickedColourIsStoredShownAndDrawn() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        // The colour row opens a list in which each row holds a colour name with a description.
        a.filterColorRl.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) shadowOf(dialog).getView();
        // The red entry is expected at index 1, found by its description.
        assertEquals(1, shadowOf(rows).findIndexOfItemContainingText("Dims with dark red"));
        shadowOf(rows).clickFirstItemContainingText("Red");

        // Picking a row closes the dialog with no separate confirm step.
        assertFalse(dialog.isShowing());
        assertEquals("Red", prefs().getString("filter_color", null));
        assertEquals("Red", a.filterColorValue.getText().toString());
        a.start.performClick();
        runStartedService();
        // The same 50% alpha of 0x78, now over a red channel of 0x99.
        assertEquals(0x78990000, (int) overlay());
    }

    @Test
    public void scheduleSetsTwoDailyAlarmsAtThePickedTimes() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The time rows stay disabled until the schedule is switched on.
        assertFalse(a.initTime.isEnabled());

        a.scheduleCheck.performClick();
        assertTrue(prefs().getBoolean("sch", false));
        assertTrue(a.initTime.isEnabled());
        // alarms() sorts its strings, so "end" comes first; the defaults are a 22:00 start and an
        // 08:00 end, both repeating daily.
        assertEquals(Arrays.asList("end 08:00 daily", "start 22:00 daily"), alarms());

        a.initTime.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking midnight shows as 12:00AM in the US form and moves only the start alarm, to
        // 00:00.
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("12:00AM", a.inTime.getText().toString());
        assertEquals("12:00AM", prefs().getString("start_time", null));
        // The start alarm is replaced rather than added, so there are still two alarms.
        assertEquals(Arrays.asList("end 08:00 daily", "start 00:00 daily"), alarms());
    }

    @Test
    public void alwaysAvailableRestartsTheServiceWithTheOnOffNotification() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        // Turning always-available on starts the service with no overlay, and its notification
        // shows the "on" control.
        a.alwaysShow.performClick();
        runStartedService();

        assertTrue(prefs().getBoolean("always", false));
        assertEquals(app().getString(R.string.always_be_ava), a.alwaysShowText.getText().toString());
        assertNull(overlay());
        assertEquals(View.VISIBLE, visibility(notificationView(), R.id.on_top));
        assertEquals(View.GONE, visibility(notificationView(), R.id.off_top));

        // The check box turns the mode off again, which stops the service from outside through
        // stopService.
        a.alwaysShowCheck.performClick();
        assertEquals(app().getString(R.string.always_be_una), a.alwaysShowText.getText().toString());
        assertFalse(prefs().getBoolean("always", true));
        assertTrue(serviceStopped());
    }

    @Test
    public void rateMeOpensTheStoreAndOtherAppsFallsBackToTheWeb() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        // Rate me opens the store's details URI for this package; activity checks are off at this
        // point, so nothing has to resolve it.
        a.rateMe.performClick();
        assertEquals(Uri.parse("market://details?id=com.cyretor.nightscreen"),
                shadowOf(a).getNextStartedActivity().getData());

        // From here startActivity fails unless some app resolves the intent, so only the web
        // intent, which gets a browser registered for it, can be opened, and the other-apps button
        // is expected to fall back to it.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Software+Studio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        a.otherApps.performClick();
        // The started activity carries the web address, so the fallback ran.
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    // The rules that the jobs rest on.

    @Test
    public void plusAndMinusSnapToTensWithin0And100() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Each row is {start, direction, expected}: plus moves up to the next multiple of ten and
        // minus down to the one before, clamped to 0..100, so 37 becomes 40 or 30, and 95 becomes
        // 100.
        int[][] steps = {{37, 1, 40}, {40, 1, 50}, {95, 1, 100}, {100, 1, 100},
                {37, -1, 30}, {30, -1, 20}, {5, -1, 0}, {0, -1, 0}};
        for (int[] step : steps) {
            a.opacity.setProgress(step[0]);
            (step[1] > 0 ? a.increase : a.decrease).performClick();
            // The message names the start value and the sign, so a failing row can be told apart.
            assertEquals(step[0] + (step[1] > 0 ? " + " : " - "), step[2], a.opacity.getProgress());
            assertEquals(step[2] + "%", a.opacityValue.getText().toString());
        }
    }

    @Test
    public void timesOutsideTheUsAre24HourTextReadBackIntoAlarmsInEitherLocale() {
        // The base class sets the US locale before each test and restores the old one after, so
        // this change ends with the test.
        Locale.setDefault(Locale.GERMANY);
        prefs().edit().putBoolean("sch", true).putString("start_time", "23:15").commit();

        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        // Outside the US the stored start is shown unchanged in 24-hour form, and the default end
        // shows as 08:00 with no AM/PM.
        assertEquals("23:15", a.inTime.getText().toString());
        assertEquals("08:00", a.enTime.getText().toString());
        assertEquals(Arrays.asList("end 08:00 daily", "start 23:15 daily"), alarms());

        Locale.setDefault(Locale.US);
        // A second activity, now in the US locale, must read the same 24-hour text and set the
        // same alarms, so stored times work in either locale.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList("end 08:00 daily", "start 23:15 daily"), alarms());
    }

    @Test
    public void scheduleOffCancelsBothAlarmsAndGreysTheTimes() {
        prefs().edit().putBoolean("sch", true).commit();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // With the schedule stored as on, opening the activity already sets both alarms.
        assertEquals(2, alarms().size());

        // Clicking the row, not only its check box, switches the schedule.
        a.schedule.performClick();

        assertFalse(prefs().getBoolean("sch", true));
        assertEquals(Collections.emptyList(), alarms());
        assertFalse(a.endTime.isEnabled());
        // Disabled time rows also draw their text in the platform's dark grey.
        assertEquals(app().getResources().getColor(android.R.color.darker_gray), a.enTime.getCurrentTextColor());
    }

    @Test
    public void alwaysAvailableWhileTheFilterIsOnKeepsTheOverlay() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.start.performClick();
        ServiceController<TriggerService> old = runStartedService();

        // Turning always-available on while the filter runs restarts the service, so the old one
        // is destroyed and the new start is run.
        a.alwaysShowCheck.performClick();
        old.destroy();
        runStartedService();

        // The new service keeps the overlay at 0x78, and its notification now shows "off" in place
        // of "on".
        assertEquals(0x78000000, (int) overlay());
        assertEquals(View.GONE, visibility(notificationView(), R.id.on_top));
        assertEquals(View.VISIBLE, visibility(notificationView(), R.id.off_top));
        assertEquals(View.VISIBLE, a.stop.getVisibility());
    }
}
