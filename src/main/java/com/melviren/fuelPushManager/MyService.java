/*
 * Counts down six timers kept in the "TimeToNotify" shared preferences, one tick about every
 * second, and posts a notification when a timer reaches its end. onCreate posts the first tick to
 * a Handler. On the first tick of a run, updateTime loads all six values. After that, each tick
 * decrements them, commits them back, checks which have just ended, and posts the next tick. The
 * static StopService flag, set from elsewhere in the process, makes the next tick zero every key
 * and stop the service. The static isServiceActive flag decides when the values are reloaded.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	/**
	 * Package whose icon and launch intent showPush uses for every notification.
	 */
	public final String PackageName = "com.cbg.riseofmonsters";//Change this to your package name
	/**
	 * False means the next tick reloads all timers from preferences; the first load sets it true.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;

	/**
	 * energyPushTimeLeft is in milliseconds because it drops by 1000 each tick; the other five
	 * drop by 1 each tick, so they count ticks.
	 */
	int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weeklyTimeLeft, monthlyTimeLeft;

	public static String EnergyText, ReminderText;

	private final Handler mHandler = new Handler();
	/**
	 * Catching here stops the service on any failure in updateTime, and no further tick is posted.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try {
				updateTime();
			}
			catch (Exception e) {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Resets the static flags, which can outlive an earlier instance in the same process, so
		// the first tick reloads stored values.
		MyService.isServiceActive = false;
		MyService.StopService = false;
		// Drops any pending tick so that only one chain of ticks runs.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it; onCreate then
		// resumes from the last committed values.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	void updateTime() {
		Log.e("", " timer started ");
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");

			// Zeroed timers never notify on a later run. Energy goes to -1000 and the others to
			// -1, all outside their windows, and the run ends on the second tick.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", 0);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			MyService.isServiceActive = false;
			stopSelf();
		}
		else {
			// Getting Time in Milliseconds
			if (!MyService.isServiceActive) {
				MyService.isServiceActive = true;


				SharedPreferences settings = getSharedPreferences("TimeToNotify", 0);

				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);

				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);

				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;

				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weeklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}

			// Decreasing One Second from timer
			energyPushTimeLeft -= 1000;
			Log.e("", "" + energyPushTimeLeft);

			// Storing remaining Time in SharedPreference
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", 0);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft -= 1;
			Log.e("", "" + reminderTimeLeft);

			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft -= 1;
			Log.e("Health Time Left", "" + healthTimeLeft);

			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft -= 1;
			Log.e("Daily Time Left", "" + dailyTimeLeft);

			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weeklyTimeLeft -= 1;
			Log.e("Weekly Time Left", "" + weeklyTimeLeft);

			prefEditor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft -= 1;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);

			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			/*-------------- Showing Push when timer is over ----------------*/

			// For Power Push Notification
			if (energyPushTimeLeft <= 0 && energyPushTimeLeft > -1000) {
				showPush("Energy is Full", "Your Energy is now Full!!\nCome back and take on the zombie threat.", 1);
			}

			// For Reminder Push Notification
			if (reminderTimeLeft <= 0 && reminderTimeLeft > -1) {
				showPush("Come Back!", "Come Back! Take on the zombies.", 2);
			}

			// For Health Push Notification

			if (healthTimeLeft <= 0 && healthTimeLeft > -1) {
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}

			// For Daily Push Notification

			if (dailyTimeLeft <= 0 && dailyTimeLeft > -1) {
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			}

			// For Weekly Push Notification

			if (weeklyTimeLeft <= 0 && weeklyTimeLeft > -1) {
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			}

			// For Monthly Push Notification

			if (monthlyTimeLeft <= 0 && monthlyTimeLeft > -1) {
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}

			/*-------------- Ending of Showing Push when timer is over ----------------*/

			if (monthlyTimeLeft < -1 && weeklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				// Stopping Service
				Log.e("", " Stopping Service ");
				stopSelf();
			}
			else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}

		}// end else

	}// end updateTime method

	/**
	 * id serves as both the notification id and the PendingIntent request code, so each kind
	 * replaces only its own earlier notification and intent.
	 */
	void showPush(CharSequence title, CharSequence text, int id) {
		Log.e("showPush", title.toString());

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);


		Resources res = this.getResources();

		int icon = 0;
		// If the package lookup fails, falls back to a drawable named app_icon in that package.
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(PackageName, 0);
			icon = appInfo.icon;
		}
		catch (PackageManager.NameNotFoundException e1) {
			icon = res.getIdentifier("app_icon", "drawable", PackageName);
			e1.printStackTrace();
		}

		Notification notification = new Notification(icon, title, System.currentTimeMillis());


		Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request code
		// before creating this one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, title, text, contentIntent);
		// The notification clears itself when tapped and uses the default sound and vibration.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;


		if (mNotificationManager != null) {
			mNotificationManager.notify(id, notification);
		}
	}

	/**
	 * Removes queued ticks only; it does not change the stored timers or the flags.
	 */
	public void stopTimer() {
		try {
			mHandler.removeCallbacks(mUpdateTime);
		}
		catch (Exception e) {
		}
	}
}
