/*
 * Builds the settings screen for a filter service, TriggerService, whose start and stop, opacity,
 * color, always-on mode and daily schedule it controls. Choices go to default shared preferences.
 * The screen reaches the service in two ways: it starts or stops it directly, and it uses the
 * application's Otto bus, where it posts OpacityChanged and Disable and subscribes to service
 * start, destroy, disable and opacity events. The schedule is kept as two daily repeating alarms
 * aimed at AlarmReceiver, built with the same request codes as OnBootReceiver so either can
 * replace the other's. initView rebinds the whole screen on each resume, and the bus registration
 * spans onCreate to onDestroy.
 */
package com.cyretor.nightscreen;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.inject.Inject;
import com.cyretor.nightscreen.events.Disable;
import com.cyretor.nightscreen.events.OpacityChanged;
import com.cyretor.nightscreen.events.OpacityChangedInService;
import com.cyretor.nightscreen.events.ServiceDestroy;
import com.cyretor.nightscreen.events.ServiceStart;
import com.cyretor.nightscreen.events.StartStopAction;
import com.splunk.mint.Mint;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_main)
public class MainActivity extends RoboActionBarActivity {


    private static String TAG = "MainActivity";

    /**
     * Two patterns shared by formatTime and getTimeValue: 12-hour with an AM/PM marker when
     * EnviromentHelper.isUs() is true, and 24-hour otherwise.
     */
    private static SimpleDateFormat sdfUs = new SimpleDateFormat("hh:mma");
    private static SimpleDateFormat sdfOther = new SimpleDateFormat("HH:mm");
    @InjectView(R.id.start)
    Button start;
    @InjectView(R.id.stop)
    Button stop;

    @InjectView(R.id.opac_value)
    TextView opacityValue;

    @InjectView(R.id.opacity)
    SeekBar opacity;

    @InjectView(R.id.auto_check)
    CheckBox scheduleCheck;

    @InjectView(R.id.end_time)
    TextView enTime;

    @InjectView(R.id.end_time_rl)
    RelativeLayout endTime;

    @InjectView(R.id.init_time_rl)
    RelativeLayout initTime;

    @InjectView(R.id.init_time)
    TextView inTime;

    @InjectView(R.id.init_time_label)
    TextView inTimeLabel;
    @InjectView(R.id.end_time_label)
    TextView enTimeLabel;
    @InjectView(R.id.schedule_rl)
    RelativeLayout schedule;

    @InjectView(R.id.rate_me_rl)
    View rateMe;

    @InjectView(R.id.other_apps_rl)
    View otherApps;

    @Inject
    AlarmManager alarmManager;

    @InjectView(R.id.increase)
    ImageButton increase;

    @InjectView(R.id.decrease)
    ImageButton decrease;

    @InjectView(R.id.always_show_check)
    CheckBox alwaysShowCheck;

    @InjectView(R.id.always_show_rl)
    RelativeLayout alwaysShow;

    @InjectView(R.id.always_show_text)
    TextView alwaysShowText;

    @InjectView(R.id.filter_color)
    TextView filterColorValue;

    @InjectView(R.id.filter_color_rl)
    View filterColorRl;


    // Set when the service changed the opacity, so the next seek bar change is not posted back
    private boolean skipThisChangeEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");


        // Registered here and unregistered in onDestroy, so the subscriber methods below receive
        // events for the whole life of the activity, including while it is paused.
        Log.d(TAG, "bus = " + ((App) getApplicationContext()).getBus().hashCode());
        ((App) getApplicationContext()).getBus().register(this);

    }

    @Override
    protected void onResume() {
        super.onResume();


        // initView runs on every resume rather than once, so buttons and values reflect service
        // state and preferences that changed while the activity was in the background; it also
        // reattaches each listener.
        initView();
    }

    private void initView() {
        // A non-null TriggerService.instance is read as the filter being on, and exactly one of
        // the start and stop buttons is shown.
        if (TriggerService.instance != null) {
            start.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        } else {
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
        }

        // Shows the stored color name, or "Black" when none was saved; the color dialog below
        // stores only "Black" or "Red".
        filterColorValue.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("filter_color", "Black"));

        filterColorRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterColorPickDialog();
            }
        });

        // Opacity is a percentage kept under "opa", 50 when unset.
        int opa = PreferenceManager.getDefaultSharedPreferences(this).getInt("opa", 50);
        opacityValue.setText(opa + "%");
        opacity.setProgress(opa);


        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current seek bar value goes along as "current_value" so the service starts
                // at the shown opacity; the buttons flip at once rather than waiting for a
                // ServiceStart event.
                Intent i = new Intent(MainActivity.this, TriggerService.class);
                i.putExtra("current_value", opacity.getProgress());
                startService(i);

                start.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            // Stopping goes through a Disable event on the bus instead of stopService, leaving bus
            // subscribers to turn the filter off; this activity's own cancel(Disable) subscriber
            // also shows the start button.
            @Override
            public void onClick(View v) {

                ((App) getApplicationContext()).getBus().post(new Disable());


                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
            }
        });


        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // OpacityChanged is posted for user drags, step buttons and programmatic
                // setProgress alike. The one exception is the change that opacityChanged marks as
                // coming from the service.
                if (!skipThisChangeEvent) {
                    ((App) getApplicationContext()).getBus().post(new OpacityChanged(progress));
                }

                opacityValue.setText(progress + "%");

                // Cleared on every change, so only the service's own update is skipped.
                skipThisChangeEvent = false;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Tapping anywhere on the row toggles the box, which runs the box's listener below.
        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleCheck.setChecked(!scheduleCheck.isChecked());
            }
        });


        scheduleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is committed, then scheduleAlarm reads the box itself rather than the
                // preference, cancelling the alarms when unchecked and re-arming them when
                // checked.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("sch",
                        isChecked).commit();

                scheduleAlarm();
                setStateOfTimers(isChecked);

            }
        });


        initTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the time currently shown, parsed by getTimeValue, and uses
                // 24-hour mode outside US formatting. In onTimeSet the text is updated before
                // scheduleAlarm because scheduleAlarm reads both times from the text views; the
                // same formatted string is then saved as "start_time".
                TimePickerDialog timerPickerDialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener()

                {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        inTime.setText(formatTime(hourOfDay, minute));

                        scheduleAlarm();

                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("start_time",
                                formatTime(hourOfDay, minute)).commit();
                    }
                }, getTimeValue(inTime.getText().toString(), false),
                        getTimeValue(inTime.getText().toString(), true), !EnviromentHelper.isUs());

                timerPickerDialog.show();

            }
        });

        endTime.setOnClickListener(new View.OnClickListener()

                                   {
                                       @Override
                                       public void onClick(View v) {


                                           // Same flow as the start time, but for "end_time";
                                           // scheduleAlarm rebuilds both alarms, not just the end
                                           // one, and only while scheduling is on.
                                           TimePickerDialog timerPickerDialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener()

                                           {

                                               @Override
                                               public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                   enTime.setText(formatTime(hourOfDay, minute));

                                                   scheduleAlarm();

                                                   PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("end_time",
                                                           formatTime(hourOfDay, minute)).commit();
                                               }
                                           }, getTimeValue(enTime.getText().toString(), false),
                                                   getTimeValue(enTime.getText().toString(), true), !EnviromentHelper.isUs());


                                           timerPickerDialog.show();

                                       }
                                   }

        );

        rateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The store app's market: link is tried first; when no app handles it,
                    // startActivity throws ActivityNotFoundException and the web page opens
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });

        otherApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same fallback as the rate row, for the developer page.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://developer?id=Sample+Software+Studio")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Software+Studio")));
                }

            }
        });


        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int opa = opacity.getProgress();
                // Steps up to the next multiple of 10, capped at 100: 37 becomes 40, 40 becomes
                // 50, and 100 would become 110 and is clamped. setProgress then fires
                // onProgressChanged, which posts the new value and updates the label.
                if (opa % 10 == 0) {
                    opa += 10;
                } else {
                    opa += (10 - opa % 10);
                }
                if (opa > 100) {
                    opa = 100;
                }
                opacity.setProgress(opa);
            }
        });

        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int opa = opacity.getProgress();
                // Steps down to the previous multiple of 10, floored at 0: 37 becomes 30, 30
                // becomes 20, and 0 would become -10 and is clamped to 0.
                if (opa % 10 == 0) {
                    opa -= 10;
                } else {
                    opa -= (opa % 10);
                }

                if (opa < 0) {
                    opa = 0;
                }

                opacity.setProgress(opa);
            }
        });


        alwaysShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alwaysShowCheck.setChecked(!alwaysShowCheck.isChecked());
            }
        });

        alwaysShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("always",
                        isChecked).commit();

                // The service is restarted rather than told about the change. Checking stops any
                // running service, then starts it with "always_on" true and "was_working" saying
                // whether the filter had been on. Unchecking stops it and starts it again without
                // the always-on extra only when it had been running.
                Intent i = new Intent(MainActivity.this, TriggerService.class);
                i.putExtra("current_value", opacity.getProgress());

                // Read before stopService, since the restart's extras depend on the state before
                // stopping.
                boolean works = TriggerService.instance != null;

                if (isChecked) {
                    if (works) stopService(new Intent(MainActivity.this, TriggerService.class));


                    i.putExtra("always_on", true);
                    i.putExtra("was_working", works);


                    startService(i);

                    ((App) getApplicationContext()).getBus().post(new StartStopAction());

                    alwaysShowText.setText(R.string.always_be_ava);
                } else {
                    stopService(new Intent(MainActivity.this, TriggerService.class));

                    if (works) startService(i);
                    alwaysShowText.setText(R.string.always_be_una);
                }
            }
        });


        // Because the listener is already attached, this call runs it whenever the stored value
        // differs from the box's current state, restarting the service as a tap would; when the
        // two match, nothing fires.
        alwaysShowCheck.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("always",
                false));

        // The text is set here too, as the listener sets it only when the checked state changes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("always", false)) {
            alwaysShowText.setText(R.string.always_be_ava);
        } else {
            alwaysShowText.setText(R.string.always_be_una);
        }


        // Times are set before the schedule box, since checking the box runs scheduleAlarm, which
        // reads these text views. The defaults are 22:00 and 08:00 in the current format.
        inTime.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("start_time",
                formatTime(22, 0)));
        enTime.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("end_time",
                formatTime(8, 0)));

        scheduleCheck.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sch",
                false));


        // Called directly because setChecked fires no listener when the box already holds the
        // stored value.
        setStateOfTimers(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sch",
                false));

    }


    /**
     * The color list sits in the dialog's body. The dialog is created before the click listener is
     * set so that the listener can dismiss it.
     */
    private void showFilterColorPickDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(R.string.pick_filter_color);

        final ListView listView = new ListView(this);

        PickFilterColorAdapter adapter = new PickFilterColorAdapter(this);

        listView.setAdapter(adapter);

        b.setView(listView);


        final AlertDialog d = b.create();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores "Black" and position 1 stores "Red"; any other row leaves both
                // the preference and the dialog as they are. The label is then reread from
                // preferences.
                if (position == 0) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("filter_color", "Black").commit();

                    d.dismiss();
                    filterColorValue.setText(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("filter_color", "Black"));

                } else if (position == 1) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("filter_color", "Red").commit();

                    d.dismiss();
                    filterColorValue.setText(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("filter_color", "Red"));

                }
            }
        });

        d.show();
    }

    private void setStateOfTimers(boolean isChecked) {
        // The time rows are clickable only while scheduling is on, so the pickers cannot open
        // otherwise.
        initTime.setEnabled(isChecked);
        endTime.setEnabled(isChecked);


        // Disabled rows are greyed. Enabled ones copy the current text color of the rate row's
        // text view so they match the other rows.
        if (!isChecked) {
            inTime.setTextColor(getResources().getColor(android.R.color.darker_gray));
            enTime.setTextColor(getResources().getColor(android.R.color.darker_gray));

            inTimeLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
            enTimeLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
        } else {

            inTime.setTextColor(((TextView) rateMe.findViewById(R.id.rate)).getCurrentTextColor());
            enTime.setTextColor(((TextView) rateMe.findViewById(R.id.rate)).getCurrentTextColor());

            inTimeLabel.setTextColor(((TextView) rateMe.findViewById(R.id.rate)).getCurrentTextColor());
            enTimeLabel.setTextColor(((TextView) rateMe.findViewById(R.id.rate)).getCurrentTextColor());
        }

    }

    private void scheduleAlarm() {
        boolean isChecked = scheduleCheck.isChecked();

        Log.d(TAG, "isChecked = " + isChecked);

        // Each PendingIntent targets AlarmReceiver with an "action" extra of "start" or "end". The
        // request codes and intents equal those in OnBootReceiver, so both classes build matching
        // PendingIntents and either can cancel the other's alarms.
        Intent start = new Intent(this, AlarmReceiver.class);
        start.putExtra("action", "start");
        PendingIntent alarmStartIntent = PendingIntent.getBroadcast(this, 12161,
                start, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent end = new Intent(this, AlarmReceiver.class);
        end.putExtra("action", "end");
        PendingIntent alarmEndIntent = PendingIntent.getBroadcast(this, 121651,
                end, PendingIntent.FLAG_UPDATE_CURRENT);


        // Both alarms are always cancelled first, so unchecking removes them and a new time
        // replaces the old one.
        alarmManager.cancel(alarmStartIntent);
        alarmManager.cancel(alarmEndIntent);

        if (isChecked) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The chosen time today, or tomorrow once it has passed today, so no alarm fires at
            // once: at 23:00, a 22:00 start and an 08:00 end first fire tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, getTimeValue(inTime.getText().toString(), false));
            calendar.set(Calendar.MINUTE, getTimeValue(inTime.getText().toString(), true));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }


            // Repeats every INTERVAL_DAY from the first trigger and wakes the device (RTC_WAKEUP).
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmStartIntent);

            Log.d(TAG, "start = " + calendar.getTime());


            // The end alarm is timed on its own, so it may fall on a different day from the start
            // alarm: set at 12:00, a 22:00 start fires today and an 08:00 end fires tomorrow.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, getTimeValue(enTime.getText().toString(), false));
            calendar.set(Calendar.MINUTE, getTimeValue(enTime.getText().toString(), true));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }


            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmEndIntent);

            Log.d(TAG, "end = " + calendar.getTime());

        }
    }

    /**
     * Parses either format. A string in neither throws a RuntimeException instead of returning a
     * value.
     */
    private Integer getTimeValue(String str, boolean isMinute) {
        try {
            // Either format is read, so a time saved before the locale changed still parses; the
            // 12-hour one first, as "HH:mm" would read "10:30PM" as 10:30.
            Date d = sdfUs.parse(str, new ParsePosition(0));
            // The ParsePosition form returns null instead of throwing, which is what lets the
            // 24-hour pattern be tried next.
            if (d == null) {
                d = sdfOther.parse(str);
            }

            // Fields are read in the default time zone: "10:30PM" gives hour 22 and minute 30, and
            // "07:05" fails the 12-hour pattern and gives 7 and 5.
            if (isMinute) return d.getMinutes();
            else return d.getHours();
        } catch (ParseException e) {
            Log.e(TAG, "", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Starts from the current date and replaces only hour and minute, which are all the patterns
     * print. formatTime(22, 0) gives "10:00PM" under the 12-hour pattern in an English locale, or
     * "22:00" under the 24-hour one.
     */
    private String formatTime(int hours, int minutes) {
        Date d = new Date();
        d.setHours(hours);
        d.setMinutes(minutes);

        if (EnviromentHelper.isUs()) return sdfUs.format(d);
        else return sdfOther.format(d);
    }


    /**
     * Mirrors TriggerService.instance, the same test initView makes, rather than reading anything
     * from the event.
     */
    @Subscribe
    public void start(ServiceStart s) {
        if (TriggerService.instance != null) {
            start.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        } else {
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the start button whether Disable came from this screen's stop button or from elsewhere
     * on the bus.
     */
    @Subscribe
    public void cancel(Disable disable) {
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);

    }

    /**
     * Also switches to the start button when the service reports its own destruction.
     */
    @Subscribe
    public void cancel(ServiceDestroy disable) {
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);

    }

    @Subscribe
    public void opacityChanged(OpacityChangedInService opacityChanged) {
        // Set before setProgress, so the resulting onProgressChanged does not post OpacityChanged
        // back; only when the progress changes, as otherwise no onProgressChanged clears it.
        skipThisChangeEvent = opacity.getProgress() != opacityChanged.getOpacityLevel();

        opacity.setProgress(opacityChanged.getOpacityLevel());
        // The label is set directly as well, because when the progress already equals the level,
        // setProgress triggers no onProgressChanged.
        opacityValue.setText(opacityChanged.getOpacityLevel() + "%");
    }

    /**
     * Unregistered before super.onDestroy so the bus stops delivering to a destroyed activity;
     * this pairs with the register call in onCreate.
     */
    @Override
    public void onDestroy() {

        ((App) getApplicationContext()).getBus().unregister(this);

        super.onDestroy();
    }
}
