/*
 * Runs MyService inside Robolectric with timer values taken from system properties. installGame
 * registers the package MyService names, with a launcher activity. run writes the parsed timers
 * into the "TimeToNotify" preferences and starts the service through startService. It then
 * advances the main looper until the service stops itself or 120 seconds pass, optionally raising
 * the static StopService flag at a chosen second. It prints each newly posted notification and, at
 * the end, the stored values.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the game's part, which this project doesn't hold: installs the game's package, stores the
 * timers, starts MyService and runs Android's main looper one second at a time. Run only by the
 * README's start command, e.g. -Dtimers=5000,3,2,4,6,7 -Dstop=4.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * Position i matches the i-th value of the timers property and, as MyServiceTest expects,
	 * notification id i + 1. The first key is counted in milliseconds and the rest in seconds.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	/** Installs the game's package with its icon and its launcher activity. */
	static void installGame(Context context) {
		// Taking the name from the service's own field keeps the installed package equal to
		// whatever the service looks up.
		String game = new MyService().PackageName;
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = game;
		app.icon = android.R.drawable.sym_def_app_icon;
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = app;
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.installPackage(info);
		// The MAIN/LAUNCHER filter lets getLaunchIntentForPackage resolve to this component, which
		// the notifications' content intents are compared against.
		ComponentName launcher = new ComponentName(game, game + ".MainActivity");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	/** Starts the service as the game does, and has Android create the service that it resolves to. */
	static MyService startService(Context context) throws Exception {
		context.startService(new Intent(context, MyService.class));
		// Under Robolectric, startService only records the intent, so it is pulled back here and
		// the service is built by hand.
		Intent started = shadowOf((Application) context).getNextStartedService();
		String name = context.getPackageManager().resolveService(started, 0).serviceInfo.name;
		// startCommand(0, 1) passes flags 0 and start id 1 after create has run onCreate.
		return Robolectric.buildService(Class.forName(name).asSubclass(MyService.class), started)
				.create().startCommand(0, 1).get();
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		installGame(context);
		// The -1 limit keeps empty fields, so "5000,,3" leaves the second key unwritten.
		String[] timers = System.getProperty("timers", "5000,3,2,4,6,7").split(",", -1);
		// The default of -1 never equals a second, so no stop is requested.
		int stop = Integer.getInteger("stop", -1);
		SharedPreferences.Editor editor = context.getSharedPreferences("TimeToNotify", 0).edit();
		for (int i = 0; i < KEYS.length && i < timers.length; i++) {
			if (!timers[i].isEmpty()) {
				// trim allows spaces around values; a non-numeric field throws
				// NumberFormatException.
				editor.putInt(KEYS[i], Integer.parseInt(timers[i].trim()));
			}
		}
		// commit writes synchronously, so the values are stored before the service starts.
		editor.commit();
		MyService service = startService(context);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Seven slots let ids 1 to 6 index directly; slot 0 stays unused.
		Notification[] shown = new Notification[7];
		int second = 0;
		while (second < 120 && !shadowOf(service).isStoppedBySelf()) {
			// The flag is set before the tick, so with stop=4 the service sees it during the fifth
			// second.
			if (second == stop) {
				MyService.StopService = true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			second++;
			for (int id = 1; id <= 6; id++) {
				Notification n = shadowOf(notifications).getNotification(id);
				// The check compares references, so a value is printed again only when a different
				// Notification object replaces the earlier one.
				if (n != null && n != shown[id]) {
					shown[id] = n;
					System.out.println("second " + second + ": notification " + id + " \""
							+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
							+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" icon " + n.icon
							+ " opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent());
				}
			}
		}
		SharedPreferences stored = context.getSharedPreferences("TimeToNotify", 0);
		for (String key : KEYS) {
			System.out.println(key + " = " + stored.getInt(key, 0));
		}
		System.out.println(shadowOf(service).isStoppedBySelf() ? "stopped itself at second " + second
				: "still running after " + second + " s");
	}
}
