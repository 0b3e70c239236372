/*
 * Robolectric tests drive the main screen through its list dialogs, using OwnWebcamsTest.clickRow,
 * to add and remove favorites and to set a default webcam. They check toasts, FavoritesStore's
 * count, the rows of the webcam spinner and what the screen opens with on the next start.
 */
package com.syveria.android.worldwebcams.own;

import static com.syveria.android.worldwebcams.own.OwnWebcamsTest.clickRow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.FavoritesStore;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesDefaultTest {
	private WorldWebcamsActivity activity;
	private ActivityController<WorldWebcamsActivity> controller;

	/**
	 * The options menu opens a list of actions, and the action is picked by the row carrying its
	 * title text.
	 */
	private void contextMenu(int title) {
		shadowOf(activity).clickMenuItem(R.id.menu_options);
		clickRow(activity.getString(title));
	}

	/**
	 * GroupButton opens the group list, and picking a group then opens that group's webcam list.
	 */
	private void pick(String group, String webcam) {
		activity.findViewById(R.id.GroupButton).performClick();
		clickRow(group);
		clickRow(webcam);
	}

	/** The rows of the webcam list as name and second line. */
	private String rows() {
		SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.spinner)).getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Drop-down views are built with a throwaway FrameLayout as parent, so both text lines
			// of each row can be read without showing the spinner.
			View row = adapter.getDropDownView(i, null, new FrameLayout(activity));
			rows.append(((TextView) row.findViewById(R.id.TextView)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.TextView2)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void addListAndRemoveFavorites() {
		activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		// On a first start with no default webcam, the group list opens by itself, so its row can
		// be clicked directly.
		clickRow("Europe");
		clickRow("Old town square");
		contextMenu(R.string.menu_favorite);
		assertEquals(activity.getString(R.string.menu_favorite_success), ShadowToast.getTextOfLatestToast());
		// Adding the same webcam a second time is refused with the failure toast.
		contextMenu(R.string.menu_favorite);
		assertEquals(activity.getString(R.string.menu_favorite_failure), ShadowToast.getTextOfLatestToast());
		pick("North America", "Downtown");
		contextMenu(R.string.menu_favorite);
		// the Favorites group lists them with their own states (and local time where the group has one)
		pick("Favorites", "Downtown");
		// Downtown's second line is its state, then "  -  ", then a local time that changes from
		// run to run, hence ".+".
		assertTrue(rows(), rows().matches("Old town square \\| Czech Republic\nDowntown \\| Ontario, Canada  -  .+\n"));
		contextMenu(R.string.menu_remove_favorite);
		assertEquals(activity.getString(R.string.menu_remove_favorite_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Old town square | Czech Republic\n", rows());
		clickRow("Old town square");
		contextMenu(R.string.menu_remove_favorite);
		assertEquals(0, FavoritesStore.getFavoriteCount());
		// the last one gone, the group picker opens
		assertEquals("North America", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
	}

	private void restart() {
		// Resetting the recorded dialogs means getLatestAlertDialog after a restart sees only
		// dialogs from the new start, and null means none opened.
		controller.pause().stop().destroy();
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void defaultWebcamOpensOnNextStartUntilRemoved() throws Exception {
		// Two custom webcams are stored in Custom0, which the group list shows as "My webcams".
		WebcamStorage.saveWebcam("Custom0", 0, "First", "http://localhost:1/first.jpg", 0);
		WebcamStorage.saveWebcam("Custom0", 1, "Second", "http://localhost:1/second.jpg", 0);
		controller = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		activity = controller.get();
		clickRow("My webcams");
		clickRow("Second");
		contextMenu(R.string.menu_default);
		assertEquals(activity.getString(R.string.menu_default_success), ShadowToast.getTextOfLatestToast());
		restart();
		// With a default set, the new start opens straight on "Second" and shows no group list.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Second", activity.getSelectedWebcamName());
		// Removing the custom webcam "Second" also removes it as the default, so the next start
		// falls back to its group's list.
		contextMenu(R.string.menu_remove_custom);
		restart();
		// no default webcam any more: the group opens with its list
		assertEquals("First", activity.getSelectedWebcamName());
		assertEquals("First", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
	}
}
