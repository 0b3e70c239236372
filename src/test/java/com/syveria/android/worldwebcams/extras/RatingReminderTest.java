/*
 * Robolectric tests cover the day-of-use counter kept in the default preferences under days_used
 * and last_day_used. A start on a new day raises the count, and reaching a multiple of five posts
 * notification 1, which opens RatingActivity. The tests set the counter, run the main screen's
 * whole lifecycle, then read the posted reminder. The rating screen's buttons decide, through
 * ask_for_rating, whether later reminders come.
 */
package com.syveria.android.worldwebcams.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.RatingActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rating reminder: posted by the main screen every fifth day of use, answered in RatingActivity. */
@RunWith(RobolectricTestRunner.class)
public class RatingReminderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final NotificationManager notifications =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Opens and closes the main screen as the launcher would; returns the reminder it posted. */
	private Notification startApp() {
		// Clearing first means notification 1 can only come from this start; otherwise a reminder
		// from an earlier start would hide a missing one.
		notifications.cancelAll();
		Robolectric.buildActivity(WorldWebcamsActivity.class).setup().pause().stop().destroy();
		return shadowOf(notifications).getNotification(1);
	}

	private Notification startOnNewDay(int daysUsed) {
		// A last_day_used of 0 makes the next start count as a new day, so passing 4 leads the app
		// to count day 5.
		prefs.edit().putInt("days_used", daysUsed).putLong("last_day_used", 0).commit();
		return startApp();
	}

	private RatingActivity openRating(Notification reminder) {
		// The intent saved in the reminder's PendingIntent starts RatingActivity just as tapping
		// the notification would.
		Intent intent = shadowOf(reminder.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
	}

	@Test
	public void fifthDayReminderOpensRating() {
		Notification reminder = startOnNewDay(4);
		assertEquals(context.getString(R.string.notif_text), reminder.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(RatingActivity.class.getName(),
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

		RatingActivity later = openRating(reminder);
		// Later only finishes and writes no ask_for_rating, so the next fifth day still reminds.
		later.findViewById(R.id.RateLaterButton).performClick();
		assertTrue(later.isFinishing());
		assertFalse(prefs.contains("ask_for_rating"));

		RatingActivity rate = openRating(reminder);
		// Rate opens the store page for the app's package and writes false to ask_for_rating.
		rate.findViewById(R.id.RateButton).performClick();
		Intent store = shadowOf(rate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.syveria.android.worldwebcams", store.getDataString());
		assertFalse(prefs.getBoolean("ask_for_rating", true));
		assertTrue(rate.isFinishing());
	}

	@Test
	public void reminderEveryFifthDayUntilSwitchedOff() {
		// Days_used 3 becomes 4 on the new day, not a multiple of five, so no reminder is posted.
		assertNull(startOnNewDay(3));
		assertEquals(4, prefs.getInt("days_used", 0));
		Notification reminder = startOnNewDay(9);
		assertNotNull(reminder);
		// A second start on the same day neither counts nor reminds.
		assertNull(startApp());
		assertEquals(10, prefs.getInt("days_used", 0));

		// Already rated switches reminders off, so day 15 is still counted but posts nothing.
		openRating(reminder).findViewById(R.id.AlreadyRatedButton).performClick();
		assertFalse(prefs.getBoolean("ask_for_rating", true));
		assertNull(startOnNewDay(14));
		assertEquals(15, prefs.getInt("days_used", 0));
	}
}
