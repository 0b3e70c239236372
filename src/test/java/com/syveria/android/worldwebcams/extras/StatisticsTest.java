/*
 * Robolectric tests replace FirebaseAnalytics with a shadow that records each event, user property
 * and screen as a string in a static list. This lets them check what the app's Analytics class
 * sends while preference_statistics is on, after it is turned off, and after setup fails.
 * Analytics keeps its setup in static fields. Before each test those fields are reset by
 * reflection and the list is cleared, so each test starts unset up.
 */
package com.syveria.android.worldwebcams.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.RatingActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Statistics: what the app hands firebase-analytics while preference_statistics is on or off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatisticsTest.RecordingAnalytics.class)
public class StatisticsTest {

	/** Records what the app hands the served FirebaseAnalytics; setting a property fails while failSetup. */
	@Implements(FirebaseAnalytics.class)
	public static class RecordingAnalytics {
		/**
		 * Entries look like "name:sorted,param,keys", "property:name" or "screen:name". The list
		 * is static because Robolectric creates the shadow instances, and the tests read the list
		 * without holding any of them.
		 */
		static final List<String> sent = new ArrayList<>();
		static boolean failSetup;

		@Implementation
		protected void logEvent(String name, Bundle params) {
			// Sorting makes the string independent of bundle order, and dropping "value" leaves
			// only the other keys: a bundle with keys value and refresh under event menu gives
			// "menu:refresh".
			Set<String> keys = new TreeSet<>(params.keySet());
			keys.remove("value");
			sent.add(name + ":" + String.join(",", keys));
		}

		@Implementation
		protected void setUserProperty(String name, String value) {
			// Throwing here makes the user property set during setup fail, which the last test
			// expects to switch statistics off.
			if (failSetup) {
				throw new IllegalStateException("measurement unavailable");
			}
			sent.add("property:" + name);
		}

		@Implementation
		protected void setCurrentScreen(Activity activity, String name, String className) {
			sent.add("screen:" + name);
		}
	}

	@Before
	public void freshProcess() {
		// Analytics keeps its setup in static fields: start each test as a new process would.
		try {
			for (String name : new String[] {"analytics", "initialized"}) {
				Field field = Analytics.class.getDeclaredField(name);
				field.setAccessible(true);
				// Analytics is set to null and initialized to false. If either field name no
				// longer matches a static field of Analytics, reflection throws and the test fails
				// with an AssertionError.
				field.set(null, name.equals("analytics") ? null : false);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		RecordingAnalytics.sent.clear();
		RecordingAnalytics.failSetup = false;
	}

	@Test
	public void statisticsOnLogsTheAppsEvents() {
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		List<String> sent = RecordingAnalytics.sent;
		// The first start, with the preference at its default, sends the infos events and the
		// bought property.
		assertTrue(sent.toString(), sent.contains("infos:new_version"));
		assertTrue(sent.toString(), sent.contains("infos:days_used"));
		assertTrue(sent.toString(), sent.contains("property:bought"));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("menu:refresh", sent.get(sent.size() - 1));
	}

	@Test
	public void statisticsOffSendsNothing() {
		// Turned off in the preferences: the switch itself is the last event.
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_preferences);
		// The preferences screen is started for a result. The preference is changed before that
		// result is delivered, so the only event seen is the switch itself.
		Intent preferences = shadowOf(activity).getNextStartedActivityForResult().intent;
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preference_statistics", false).commit();
		RecordingAnalytics.sent.clear();
		shadowOf(activity).receiveResult(preferences, Activity.RESULT_OK, null);
		assertEquals("[preferences:statistics]", RecordingAnalytics.sent.toString());
		RecordingAnalytics.sent.clear();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("[]", RecordingAnalytics.sent.toString());

		// Off from the start of a new process: neither the main screen nor the rating screen sends.
		freshProcess();
		WorldWebcamsActivity second = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		shadowOf(second).clickMenuItem(R.id.menu_refresh);
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
		rating.findViewById(R.id.RateLaterButton).performClick();
		assertEquals("[]", RecordingAnalytics.sent.toString());
	}

	@Test
	public void failingSetupTurnsStatisticsOff() {
		RecordingAnalytics.failSetup = true;
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		// A failing setup must not stop the main screen from being built; its spinner is still
		// present, and later menu clicks send nothing.
		assertNotNull(activity.findViewById(R.id.spinner));
		RecordingAnalytics.sent.clear();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("[]", RecordingAnalytics.sent.toString());
	}
}
