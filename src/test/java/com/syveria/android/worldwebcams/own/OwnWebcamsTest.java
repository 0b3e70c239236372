/*
 * Tests, through the main activity's editor, adding an own webcam, testing its address, saving it,
 * making its thumbnail, editing it and removing it. Also tests that an unsaved editor survives a
 * recreate, and that webcams kept in the older "Custom" storage move to Custom0 on start. setUp
 * starts a StandInWebcamServer whose /mjpeg and /image.jpg addresses serve as webcam URLs.
 * tearDown stops the activity's players and the server, so every test must set the activity field.
 * clickRow is static because SettingsGroupsTest also uses it to pick rows of list dialogs.
 */
package com.syveria.android.worldwebcams.own;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ListView;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.FavoritesStore;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import webcamserver.StandInWebcamServer;

@RunWith(RobolectricTestRunner.class)
public class OwnWebcamsTest {
	private StandInWebcamServer server;
	private WorldWebcamsActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StandInWebcamServer.start(0);
	}

	@After
	public void tearDown() {
		// Throws if a test never assigned activity, so each test assigns it first.
		activity.stopAllPlayers();
		server.stop();
	}

	/** Clicks the row of the latest list dialog whose text is the given string. */
	static void clickRow(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The first row whose item, as a String, equals text is clicked, and the method returns
		// after waiting. The test fails if no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				TestSupport.waitFor(() -> true);
				return;
			}
		}
		fail("no row " + text);
	}

	private void contextMenu(int title) {
		shadowOf(activity).clickMenuItem(R.id.menu_options);
		clickRow(activity.getString(title));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void addTestSaveThumbnailEditRemove() {
		activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		// a first start holds the example webcam; the group picker is open
		assertArrayEquals(new String[] {activity.getString(R.string.custom_example_url)}, WebcamStorage.getUrls("Custom0"));
		clickRow("My webcams");
		clickRow(activity.getString(R.string.custom_add_webcam));
		TestSupport.waitFor(() -> activity.getEditLayout().isShown());

		// Text that is not an address fails both the test and the save, so Custom0 still holds
		// only the example.
		type(R.id.EditWebcam_Address, "no address");
		activity.findViewById(R.id.EditWebcam_TestButton).performClick();
		assertEquals("Test failed.", toast());
		activity.findViewById(R.id.EditWebcam_SaveButton).performClick();
		assertEquals(activity.getString(R.string.edit_webcam_invalid_url), toast());
		assertEquals(1, WebcamStorage.countWebcams("Custom0"));

		// an rtsp address is tried with the media player
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost/live"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		type(R.id.EditWebcam_Address, "rtsp://localhost/live");
		activity.findViewById(R.id.EditWebcam_TestButton).performClick();
		TestSupport.waitFor(() -> toast().equals("Test succeeded."));

		type(R.id.EditWebcam_Name, "Stand-in");
		type(R.id.EditWebcam_Address, server.url("/mjpeg"));
		activity.findViewById(R.id.EditWebcam_TestButton).performClick();
		TestSupport.waitFor(() -> toast().equals("Test succeeded.\nContent type: mjpg"));
		activity.findViewById(R.id.EditWebcam_SaveButton).performClick();
		assertEquals(activity.getString(R.string.edit_webcam_save_success), toast());
		// on selection the stream check types it as MJPEG, and it plays
		TestSupport.waitFor(() -> WebcamStorage.getTypes("Custom0")[1] == 1 && activity.getMjpegView().isShown());
		assertEquals("Stand-in", activity.getSelectedWebcamName());

		// its first frame made a thumbnail; the menu makes it again, and the list shows it
		TestSupport.waitFor(() -> WebcamStorage.thumbnailExists("Custom0", 1));
		// Deleting the thumbnail first means the menu item has to make it again from the playing
		// stream.
		WebcamStorage.deleteThumbnail("Custom0", 1);
		contextMenu(R.string.menu_save_thumbnail);
		assertEquals(activity.getString(R.string.menu_save_thumbnail_success), toast());
		ImageView icon = ((Spinner) activity.findViewById(R.id.spinner)).getAdapter().getDropDownView(1, null, new FrameLayout(activity)).findViewById(R.id.ImageView);
		// The drop-down row at position 1 shows the thumbnail, which is 96 pixels high.
		assertEquals(96, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());

		contextMenu(R.string.menu_edit);
		assertEquals(server.url("/mjpeg"), ((EditText) activity.findViewById(R.id.EditWebcam_Address)).getText().toString());
		// Changing the address to a still image resets the type to 0 and discards the old stream's
		// thumbnail.
		type(R.id.EditWebcam_Address, server.url("/image.jpg"));
		activity.findViewById(R.id.EditWebcam_SaveButton).performClick();
		TestSupport.waitFor(() -> WebcamStorage.getTypes("Custom0")[1] == 0);
		assertFalse(WebcamStorage.thumbnailExists("Custom0", 1));

		contextMenu(R.string.menu_remove_custom);
		assertEquals(activity.getString(R.string.menu_remove_custom_success), toast());
		// Removal leaves only the example webcam again.
		assertEquals(1, WebcamStorage.countWebcams("Custom0"));
	}

	@Test
	public void unsavedEditorComesBackAfterRecreate() {
		ActivityController<WorldWebcamsActivity> controller = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		activity = controller.get();
		clickRow("My webcams");
		clickRow(activity.getString(R.string.custom_add_webcam));
		type(R.id.EditWebcam_Name, "Unsaved");
		type(R.id.EditWebcam_Address, "www.example.com/cam.jpg");
		// recreate destroys the activity and builds a new one. The open editor and its typed text
		// must come back in the new instance.
		activity = controller.recreate().get();
		TestSupport.waitFor(() -> true);
		assertTrue(activity.getEditLayout().isShown());
		assertEquals("Unsaved", ((EditText) activity.findViewById(R.id.EditWebcam_Name)).getText().toString());
		activity.findViewById(R.id.EditWebcam_SaveButton).performClick();
		assertArrayEquals(new String[] {"Example webcam", "Unsaved"}, WebcamStorage.getNames("Custom0"));
		assertEquals("http://www.example.com/cam.jpg", WebcamStorage.getUrls("Custom0")[1]);
	}

	@Test
	public void newVersionMovesLegacyWebcamsToCustom0() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A stored version of "2.1.0" makes this start run as an upgrade, with the default
		// pointing at group "Custom", index 1.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("version", "2.1.0")
				.putString("preference_default_webcam_group", "Custom").putString("preference_default_webcam", "1").commit();
		// Old webcams are kept as nameN, urlN and typeN keys in the webcamPrefsCustom file; only
		// the second one has a type, 1.
		context.getSharedPreferences("webcamPrefsCustom", 0).edit().putString("name0", "Old 1").putString("url0", server.url("/image.jpg"))
				.putString("name1", "Old 2").putString("url1", server.url("/mjpeg")).putInt("type1", 1).commit();
		FavoritesStore.addFavorite("Custom", 1);
		activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		// After start, both webcams are in Custom0, Custom is empty, the favorite refers to
		// Custom0, and the default follows, so "Old 2" is selected.
		assertArrayEquals(new String[] {"Old 1", "Old 2"}, WebcamStorage.getNames("Custom0"));
		assertEquals(0, WebcamStorage.countWebcams("Custom"));
		assertEquals("Custom0;1", FavoritesStore.getFavorite(0).toString());
		assertEquals("Old 2", activity.getSelectedWebcamName());
	}
}
