package com.cyretor.nightscreen;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** What the tests share: a US locale, no filter left on from another test, the app's settings. */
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

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
