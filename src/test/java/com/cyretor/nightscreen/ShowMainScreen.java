package com.cyretor.nightscreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the main screen under Robolectric, with the real manifest, App and resources,
 * and prints what it shows. Run by the README's start command; `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {
    @Test
    public void show() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println(activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof SeekBar) {
            System.out.println("[seek bar " + ((SeekBar) v).getProgress() + "]");
        } else if (v instanceof ImageButton) {
            System.out.println("[" + v.getContentDescription() + "]");
        } else if (v instanceof CompoundButton) {
            System.out.println((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
        } else if (v instanceof Button) {
            System.out.println("[" + ((TextView) v).getText() + "]");
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        }
    }
}
