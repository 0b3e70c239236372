package com.syveria.android.worldwebcams.own;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.WindowManager;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.WebcamPreferenceActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SettingsTest {

	/** Picks a row of a list preference's dialog, or ticks a check box, as a person does. */
	private static void choose(WebcamPreferenceActivity screen, String key, String row) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		if (row != null) {
			OwnWebcamsTest.clickRow(row);
		}
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("attached " + d.getWindow().getDecorView().isAttachedToWindow() + " showing " + d.isShowing() + " value " + ((ListPreference) screen.findPreference(key)).getValue() + " checked " + d.getListView().getCheckedItemPosition());
	}

	@Test
	public void settingsApplyOnReturn() {
		ActivityController<WorldWebcamsActivity> main = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		System.out.println("locale " + main.get().getResources().getConfiguration().locale);
		shadowOf(main.get()).clickMenuItem(R.id.menu_preferences);
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		ActivityController<WebcamPreferenceActivity> settings = Robolectric.buildActivity(WebcamPreferenceActivity.class, intent).setup();
		WebcamPreferenceActivity screen = settings.get();
		ListPreference webcam = (ListPreference) screen.findPreference("preference_default_webcam");
		System.out.println("enabled " + webcam.isEnabled());
		choose(screen, "preference_default_webcam_group", "Europe");
		System.out.println("group " + ((ListPreference) screen.findPreference("preference_default_webcam_group")).getValue() + " dialog " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		System.out.println(Arrays.toString(webcam.getEntries()) + " " + webcam.getValue() + " " + webcam.isEnabled());
		choose(screen, "preference_default_webcam", "Canal");
		System.out.println(webcam.getValue());
		choose(screen, "preference_fullscreen", null);
		choose(screen, "preference_language", "English");
		System.out.println("recreated " + (settings.get() != screen));
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(() -> true);
		WorldWebcamsActivity activity = main.get();
		System.out.println("fullscreen " + activity.isFullscreen() + " flags " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) + " ab " + activity.getSupportActionBar().isShowing() + " locale " + activity.getResources().getConfiguration().locale);
	}
}
