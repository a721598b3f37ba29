package com.cyretor.nightscreen;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The main screen's jobs, run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends NightScreenTest {

    @Test
    public void opensWithTheStoredSettings() {
        prefs().edit().putInt("opa", 30).putString("filter_color", "Red")
                .putString("start_time", "09:15PM").putString("end_time", "06:45AM").commit();

        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, a.start.getVisibility());
        assertEquals(View.GONE, a.stop.getVisibility());
        assertEquals("30%", a.opacityValue.getText().toString());
        assertEquals(30, a.opacity.getProgress());
        assertEquals("Red", a.filterColorValue.getText().toString());
        assertEquals("09:15PM", a.inTime.getText().toString());
        assertEquals("06:45AM", a.enTime.getText().toString());
    }
}
