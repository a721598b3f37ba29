/*
 * Runs a foreground service that dims the screen by adding a translucent full-screen view through
 * the WindowManager, with controls in a custom notification. Notification buttons send
 * PendingIntent broadcasts to NotifActionReceiver, while opacity and on/off requests arrive as
 * Otto bus events handled by the @Subscribe methods. The static instance field acts as the on
 * flag: startStop reads it to pick the notification panes and to add or remove the overlay. Each
 * opacity change updates the progress bar, stores the value under "opa", refreshes the widgets and
 * posts OpacityChangedInService. The "always" preference selects a mode where turning the filter
 * off keeps the service and its on/off notification running.
 */
package com.cyretor.nightscreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.cyretor.nightscreen.events.Disable;
import com.cyretor.nightscreen.events.OpacityChanged;
import com.cyretor.nightscreen.events.OpacityChangedInService;
import com.cyretor.nightscreen.events.OpacityDecrease;
import com.cyretor.nightscreen.events.OpacityIncrease;
import com.cyretor.nightscreen.events.ServiceDestroy;
import com.cyretor.nightscreen.events.ServiceStart;
import com.cyretor.nightscreen.events.StartStopAction;
import com.cyretor.nightscreen.widgets.HorizontalWidget;
import com.cyretor.nightscreen.widgets.SingleWidget;
import com.cyretor.nightscreen.widgets.VerticalWidget;
import com.squareup.otto.Subscribe;

public class TriggerService extends Service {

	/**
	 * Action codes sent in the "action" extra; codes 1 to 5 reach NotifActionReceiver from
	 * notification buttons, and UPDATE_ACTION goes to the widgets.
	 */
	public static final int DECREASE_ACTION = 1;
	public static final int INCREASE_ACTION = 2;
	public static final int CANCEL_ACTION = 3;
	public static final int SETTING_ACTION = 4;
	public static final int START_ACTION = 5;
	public static final int UPDATE_ACTION = 6;
	/**
	 * Request code of the decrease PendingIntent; the other buttons use the literal codes 2 to 7.
	 */
	public static final int PI_REQ_ID = 1;

	public static final int NOTIF_ID = 123123;

	/**
	 * Set to the running service while the filter is on, and cleared when it is turned off or
	 * destroyed; startStop treats it as the on flag.
	 */
	public static TriggerService instance;
	/**
	 * The overlay view; null whenever it is not attached to the window.
	 */
	private View topView;
	/**
	 * Opacity as a percentage; the increase and decrease handlers keep it within 0 to 100.
	 */
	private int currentOpacity;
	/**
	 * Obtained on the first showNightScreen and needed later to remove the overlay.
	 */
	private WindowManager wm;

	private RemoteViews remoteViews;
	private Notification notification;
	private static final String TAG = "TriggerService";

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		((App) getApplicationContext()).getBus().register(this);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// In normal mode the filter is on as soon as the service is created, so instance is set
		// here; always mode starts with the on/off layout instead.
		if (!sp.getBoolean("always", false)) {
			remoteViews = new RemoteViews(this.getPackageName(),
					R.layout.notification_layout);
			instance = this;
			((App) getApplicationContext()).getBus()
					.post(new ServiceStart(true));
		} else {
			remoteViews = new RemoteViews(this.getPackageName(),
					R.layout.notification_always_on);
		}

		// Must run after remoteViews is chosen, since it wires click intents onto whichever layout
		// was picked.
		initIntents();

	}

	/**
	 * Binds each notification button to a broadcast carrying its action code. Each PendingIntent
	 * needs its own request code, because PendingIntents that differ only in extras count as the
	 * same one and would share the first one's extras.
	 */
	private void initIntents() {
		Intent intent = new Intent(this, NotifActionReceiver.class);
		intent.putExtra("action", DECREASE_ACTION);
		PendingIntent pi = PendingIntent.getBroadcast(this, PI_REQ_ID, intent,
				0);
		remoteViews.setOnClickPendingIntent(R.id.decrease, pi);

		intent = new Intent(this, NotifActionReceiver.class);
		intent.putExtra("action", INCREASE_ACTION);
		pi = PendingIntent.getBroadcast(this, 2, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.increase, pi);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!sp.getBoolean("always", false)) {
			intent = new Intent(this, NotifActionReceiver.class);
			intent.putExtra("action", CANCEL_ACTION);
			pi = PendingIntent.getBroadcast(this, 3, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.cancel, pi);

			intent = new Intent(this, NotifActionReceiver.class);
			intent.putExtra("action", SETTING_ACTION);
			pi = PendingIntent.getBroadcast(this, 4, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.settings, pi);
		} else {
			// The on and off buttons both send START_ACTION, so either one goes through the same
			// toggle.
			intent = new Intent(this, NotifActionReceiver.class);
			intent.putExtra("action", START_ACTION);
			pi = PendingIntent.getBroadcast(this, 5, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.on, pi);

			intent = new Intent(this, NotifActionReceiver.class);
			intent.putExtra("action", START_ACTION);
			pi = PendingIntent.getBroadcast(this, 6, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.off, pi);

			intent = new Intent(this, NotifActionReceiver.class);
			intent.putExtra("action", SETTING_ACTION);
			pi = PendingIntent.getBroadcast(this, 7, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.settings_always_on, pi);

			// In always mode the notification appears at creation: startStop sets the panes from
			// instance and calls showNotification, which puts the service in the foreground.
			startStop(null);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// The start intent must carry extras that hold "current_value".
		currentOpacity = intent.getExtras().getInt("current_value");
		showNotification();

		// An always-on start that was not already working brings up only the notification and
		// leaves the overlay off.
		if (intent.getBooleanExtra("always_on", false)
				&& !intent.getBooleanExtra("was_working", false)) {
			return START_NOT_STICKY;
		}

		// Setting instance first makes startStop take its on branch and add the overlay; the
		// following showNightScreen then does nothing because topView already exists.
		instance = this;
		startStop(null);
		showNightScreen();
		setOpacIndicator();
		((App) getApplicationContext()).getBus().post(new ServiceStart(false));

		return START_NOT_STICKY;
	}

	/**
	 * Adds the overlay only once; later calls do nothing while topView exists.
	 */
	private void showNightScreen() {

		if (topView == null) {
			// Full-screen, non-touchable overlay drawn above everything
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,

					PixelFormat.TRANSLUCENT);

			topView = new View(this);
			// topView must be assigned before this call because setColor ignores a null view.
			setColor(currentOpacity);

			wm = (WindowManager) getApplicationContext().getSystemService(
					Service.WINDOW_SERVICE);
			wm.addView(topView, params);
		}

	}

	/**
	 * Rebuilds the notification from the current remoteViews and runs the service in the
	 * foreground under NOTIF_ID; callers run it after changing view visibility so the change
	 * shows.
	 */
	private void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.notification_icon)
				.setContent(remoteViews);

		notification = builder.build();

		startForeground(NOTIF_ID, notification);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Scales the 0 to 100 percentage to an alpha out of 240, not 255: 50 gives (int)(0.5 × 240) =
	 * 120, and 100 gives 240. A filter_color of "Black" gives pure black, and any other stored
	 * value gives dark red (153, 0, 0).
	 */
	public void setColor(int alphaValue) {
		if (topView != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if (sp.getString("filter_color", "Black").equals("Black")) {
				topView.setBackgroundColor(Color
						.argb((int) (alphaValue / 100.0f * 240), 0, 0, 0));
			} else {
				topView.setBackgroundColor(Color
						.argb((int) (alphaValue / 100.0f * 240), 153, 0, 0));
			}
		}
	}

	/**
	 * Takes the level as sent, with no clamping, and updates the indicator before recoloring.
	 */
	@Subscribe
	public void opacityChanged(OpacityChanged opacityChanged) {
		currentOpacity = opacityChanged.getOpacityLevel();
		setOpacIndicator();
		setColor(opacityChanged.getOpacityLevel());
	}

	/**
	 * Otto dispatches by parameter type, so each of these overloads handles its own event. The
	 * step is 10, capped at 100: 85 becomes 95, and 91 or 95 becomes 100.
	 */
	@Subscribe
	public void opacityChanged(OpacityIncrease inc) {
		if (currentOpacity < 91) {
			currentOpacity = currentOpacity + 10;
		} else {
			currentOpacity = 100;
		}
		setOpacIndicator();
		setColor(currentOpacity);
	}

	/**
	 * The step is 10, with a floor of 0: 15 becomes 5, and 9 or 5 becomes 0.
	 */
	@Subscribe
	public void opacityChanged(OpacityDecrease dec) {
		if (currentOpacity > 9) {
			currentOpacity = currentOpacity - 10;
		} else {
			currentOpacity = 0;
		}
		setOpacIndicator();
		setColor(currentOpacity);
	}

	/**
	 * In normal mode turning off stops the whole service, and onDestroy then cleans up. In always
	 * mode the service keeps running: it removes the overlay and clears instance, so startStop
	 * switches the notification back to its on control.
	 */
	@Subscribe
	public void cancelServ(Disable disable) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!sp.getBoolean("always", false)) {
			stopSelf();
		} else {
			if (wm != null && topView != null) {
				wm.removeView(topView);
			}
			topView = null;
			instance = null;
			startStop(null);
		}
	}

	/**
	 * With instance null it shows on_top and removes the overlay; otherwise it shows off_top and
	 * the progress bar and adds the overlay. Both branches post ServiceStart(true), and both then
	 * repost the notification.
	 */
	@Subscribe
	public void startStop(StartStopAction s) {
		Log.d(TAG, "startStop");
		if (instance == null) {
			remoteViews.setViewVisibility(R.id.on_top, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.off_top, View.GONE);
			remoteViews.setViewVisibility(R.id.progress, View.GONE);
			hideNightScreen();
			((App) getApplicationContext()).getBus().post(
					new ServiceStart(true));

		} else {
			remoteViews.setViewVisibility(R.id.on_top, View.GONE);
			remoteViews.setViewVisibility(R.id.off_top, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

			showNightScreen();
			((App) getApplicationContext()).getBus().post(
					new ServiceStart(true));
		}
		showNotification();
	}

	/**
	 * Removes only the overlay; dispose also cancels the notification.
	 */
	private void hideNightScreen() {
		if (wm != null && topView != null) {
			wm.removeView(topView);
		}
		topView = null;
	}

	private void dispose() {
		if (wm != null && topView != null) {
			wm.removeView(topView);
		}
		NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mManager.cancel(NOTIF_ID);
		topView = null;
	}

	/**
	 * Sets the notification progress bar (max 100) to currentOpacity and reposts the notification
	 * built by showNotification. It then saves the value under "opa" synchronously with commit,
	 * refreshes the widgets and posts OpacityChangedInService.
	 */
	private void setOpacIndicator() {
		NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		remoteViews.setProgressBar(R.id.progress, 100, currentOpacity, false);
		mManager.notify(NOTIF_ID, notification);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		sp.edit().putInt("opa", currentOpacity).commit();
		updateWidget();
		((App) getApplicationContext()).getBus().post(
				new OpacityChangedInService(currentOpacity));

	}

	/**
	 * Sends an explicit UPDATE_ACTION broadcast to each of the three widget providers.
	 */
	private void updateWidget() {
		Intent signal = new Intent(this, HorizontalWidget.class);
		signal.putExtra("action", UPDATE_ACTION);
		sendBroadcast(signal);

		signal = new Intent(this, VerticalWidget.class);
		signal.putExtra("action", UPDATE_ACTION);
		sendBroadcast(signal);

		signal = new Intent(this, SingleWidget.class);
		signal.putExtra("action", UPDATE_ACTION);
		sendBroadcast(signal);
	}

	/**
	 * Posts ServiceDestroy while still registered on the bus and tells the widgets to refresh.
	 */
	@Override
	public void onDestroy() {
		((App) getApplicationContext()).getBus()
				.post(new ServiceDestroy());
		updateWidget();
		Log.d(TAG, "onDestroy");
		((App) getApplicationContext()).getBus().unregister(this);

		// Cleared before dispose, which removes the overlay and cancels the notification.
		instance = null;
		super.onDestroy();
		dispose();

	}
}
