/*
 * Checks MyService's per-second countdown, notifications and stopping. Each test writes timers
 * into the "TimeToNotify" preferences, starts the service through GameExample.startService and
 * advances the main looper one second per tick. It then reads the stored values back or inspects
 * the shadow notification manager.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes timers in KEYS order. Passing more than six throws ArrayIndexOutOfBoundsException,
	 * and passing fewer leaves the remaining keys unwritten. Unlike GameExample.run, it does not
	 * install the game package.
	 */
	private MyService start(int... timers) throws Exception {
		SharedPreferences.Editor editor = context.getSharedPreferences("TimeToNotify", 0).edit();
		for (int i = 0; i < timers.length; i++) {
			editor.putInt(GameExample.KEYS[i], timers[i]);
		}
		editor.commit();
		return GameExample.startService(context);
	}

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private int[] stored() {
		SharedPreferences settings = context.getSharedPreferences("TimeToNotify", 0);
		int[] values = new int[6];
		for (int i = 0; i < 6; i++) {
			// The default of 99 tells a missing key apart from a stored 0.
			values[i] = settings.getInt(GameExample.KEYS[i], 99);
		}
		return values;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void countdownStoresEveryTickAndANewInstanceResumesFromStoredValues() throws Exception {
		// Each tick lowers the first value by 1000 and each of the others by 1, e.g. 50000 becomes
		// 49000 and 10 becomes 9.
		MyService first = start(50000, 10, 20, 30, 40, 50);
		tick();
		assertArrayEquals(new int[] {49000, 9, 19, 29, 39, 49}, stored());
		tick();
		assertArrayEquals(new int[] {48000, 8, 18, 28, 38, 48}, stored());
		first.stopTimer();
		// The new instance continues from 48000 rather than the 50000 first written, so it must
		// read back the stored values.
		GameExample.startService(context);
		tick();
		assertArrayEquals(new int[] {47000, 7, 17, 27, 37, 47}, stored());
	}

	@Test
	public void eachNotificationPostsOnceWhenItsTimerRunsOutAndNoneForAZeroTimer() throws Exception {
		// Installing the package makes the launch intent and the default icon resolvable for the
		// assertions below.
		GameExample.installGame(context);
		String[][] texts = {{"Energy is Full", "Your Energy is now Full!!\nCome back and take on the zombie threat."},
				{"Come Back!", "Come Back! Take on the zombies."}, {"Your purchase is complete", "Your purchase is complete"},
				{"Your upgrade is complete", "Your upgrade is complete"}, {"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		// This is the second at which each id first appears: 2000 ms gives 2, timers 1 to 5 give
		// their own value, and the 0 timer gives 7, past the six-second loop, so id 2 never posts.
		int[] postedAt = {2, 7, 1, 3, 4, 5};
		Notification[] first = new Notification[6];
		start(2000, 0, 1, 3, 4, 5);
		for (int second = 1; second <= 6; second++) {
			tick();
			for (int i = 0; i < 6; i++) {
				Notification n = notifications().getNotification(i + 1);
				assertEquals("id " + (i + 1) + " at " + second, second >= postedAt[i], n != null);
				if (second == postedAt[i]) {
					first[i] = n;
					assertEquals(texts[i][0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
					assertEquals(texts[i][1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
					assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
					assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
					assertEquals(context.getPackageManager().getLaunchIntentForPackage("com.cbg.riseofmonsters").getComponent(),
							shadowOf(n.contentIntent).getSavedIntent().getComponent());
				}
				else if (n != null) {
					// After its first second a notification must remain the same object, so it is
					// not posted again.
					assertSame(first[i], n);
				}
			}
		}
	}

	@Test
	public void notificationWithoutTheGamesPackageFallsBackToAppIconLookup() throws Exception {
		// Without installGame, id 2 with a 1-second timer posts on the first tick.
		start(5000, 1, 5, 5, 5, 5);
		tick();
		Notification n = notifications().getNotification(2);
		assertNotNull(n);
		assertEquals(context.getResources().getIdentifier("app_icon", "drawable", "com.cbg.riseofmonsters"), n.icon);
	}

	@Test
	public void stopRequestZeroesAllSixAndStops() throws Exception {
		MyService service = start(50000, 10, 20, 30, 40, 50);
		tick();
		// The flag is raised after one tick, so the service must stop within the next tick.
		MyService.StopService = true;
		tick();
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		// new int[6] is all zeros, so each of the six values must be zero.
		assertArrayEquals(new int[6], stored());
	}

	@Test
	public void stopsItselfOnTheFirstTickWhereAllSixArePast() throws Exception {
		// Only the last timer is nonzero (2), yet the service keeps running for three ticks and
		// stops on the fourth.
		MyService service = start(0, 0, 0, 0, 0, 2);
		for (int second = 1; second <= 3; second++) {
			tick();
			assertFalse("stopped at " + second, shadowOf(service).isStoppedBySelf());
		}
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		// The fifth tick changes nothing, so each value is lowered by exactly four ticks: 0
		// becomes -4000 ms, 0 becomes -4, and 2 becomes -2.
		assertArrayEquals(new int[] {-4000, -4, -4, -4, -4, -2}, stored());
	}
}
