/*
 * Tests the settings screen and the groups list. choose drives one preference the way a user does.
 * The first test starts under a German locale and checks several things: English is used, the
 * default-webcam list follows the chosen group, choosing French reloads the screen, and on return
 * the main activity applies fullscreen and French. A fresh start then opens the chosen default.
 * The second test checks that EditGroupsActivity lists five groups with icons plus an add row that
 * opens a dialog titled with the app name.
 */
package com.syveria.android.worldwebcams.own;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.EditGroupsActivity;
import com.syveria.android.worldwebcams.activity.WebcamPreferenceActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsGroupsTest {

	/** Picks a row of a list preference's dialog, or ticks a check box, as a person does. */
	private static void choose(WebcamPreferenceActivity screen, String key, String row) {
		// Clicking against the preference screen opens a list preference's dialog or toggles a
		// check box; for a check box, row is null and nothing else happens.
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		if (row != null) {
			OwnWebcamsTest.clickRow(row);
			// the dismiss that the list preference posts to its dialog's window
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			TestSupport.waitFor(() -> true);
		}
	}

	/** A device language that is not offered gives English. */
	@Test
	@Config(qualifiers = "de")
	public void settingsApplyOnReturnAndAtNextStart() {
		ActivityController<WorldWebcamsActivity> main = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		assertFalse(main.get().isFullscreen());
		assertEquals("en", main.get().getResources().getConfiguration().locale.getLanguage());
		shadowOf(main.get()).clickMenuItem(R.id.menu_preferences);
		// The same intent both builds the settings activity and later delivers its result back to
		// main.
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		ActivityController<WebcamPreferenceActivity> settings = Robolectric.buildActivity(WebcamPreferenceActivity.class, intent).setup();
		WebcamPreferenceActivity screen = settings.get();
		ListPreference webcam = (ListPreference) screen.findPreference("preference_default_webcam");
		// The default webcam stays disabled until a group gives it entries.
		assertFalse(webcam.isEnabled());
		// the webcam list follows the group
		choose(screen, "preference_default_webcam_group", "Europe");
		assertArrayEquals(new CharSequence[] {"Old town square", "Alpine pass", "Canal"}, webcam.getEntries());
		assertTrue(webcam.isEnabled());
		choose(screen, "preference_default_webcam", "Canal");
		choose(screen, "preference_fullscreen", null);
		choose(screen, "preference_language", "Français");
		// the screen reloads in the language
		assertNotSame(screen, settings.get());
		assertEquals("fr", settings.get().getResources().getConfiguration().locale.getLanguage());

		// The result is RESULT_CANCELED with no data, yet fullscreen and French still apply. The
		// main activity takes them from the stored settings.
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(() -> true);
		WorldWebcamsActivity activity = main.get();
		assertTrue(activity.isFullscreen());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(activity.getSupportActionBar().isShowing());
		// the main screen reloads in French too
		assertEquals("Groupes", activity.findViewById(R.id.GroupButton).getContentDescription().toString());
		// Destroying and building a new main activity checks that the chosen default webcam,
		// Canal, was stored.
		main.pause().stop().destroy();
		activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		assertEquals("Canal", activity.getSelectedWebcamName());
	}

	@Test
	public void groupsListWithIconsAndAbout() {
		Activity activity = Robolectric.buildActivity(EditGroupsActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		// Rows 0 to 4 are groups with a name and icon; row 5 is the add row, a bare TextView.
		assertEquals(6, adapter.getCount());
		for (int i = 0; i < 5; i++) {
			View row = adapter.getView(i, null, new FrameLayout(activity));
			assertEquals(adapter.getItem(i), ((TextView) row.findViewById(R.id.TextView)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.ImageView)).getDrawable());
		}
		View addRow = adapter.getView(5, null, list);
		assertEquals(activity.getString(R.string.custom_add_group), ((TextView) addRow).getText().toString());
		// Clicking the add row shows a dialog titled with app_name.
		list.performItemClick(addRow, 5, 5);
		assertEquals(activity.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
