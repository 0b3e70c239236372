/*
 * Drives the main activity's export and import menu items through their dialogs, then checks the
 * CSV file, the own webcams stored in group Custom0 and the favorites list. start builds the
 * activity. open clicks a menu item and, if the matching permission request was made, grants it
 * and feeds the grant back. run ticks check boxes, presses the positive button and waits.
 * webcamsAndFavorites turns the stored state into one string that can be compared. start must run
 * before open, because open and run work on the activity field.
 */
package com.syveria.android.worldwebcams.own;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.FavoritesStore;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
	/**
	 * Export writes into this folder and import reads from it; the second test writes its own CSV
	 * here.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(), "WorldWebcams/importExport");
	private WorldWebcamsActivity activity;

	private void start() {
		activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
	}

	/** Opens the dialog of a menu item; the first time, answers the permission request. */
	private AlertDialog open(int menuItem, String permission, int requestCode) {
		shadowOf(activity).clickMenuItem(menuItem);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Later calls pass -1, which never matches a request code, so the grant step runs only on
		// the first opening in a test.
		if (request != null && request.requestCode == requestCode) {
			assertEquals(permission, request.requestedPermissions[0]);
			shadowOf(activity.getApplication()).grantPermissions(permission);
			// Sending the grant back through the activity's own callback is what lets it go on to
			// show the dialog that is returned below.
			activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		}
		// Whichever dialog was shown last is returned, so the click or the permission callback
		// must have shown the right one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void run(AlertDialog dialog, int... checkBoxes) {
		for (int id : checkBoxes) {
			((CheckBox) dialog.findViewById(id)).toggle();
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Every result checked after a click is read only after this waitFor call with a condition
		// that already holds.
		TestSupport.waitFor(() -> true);
	}

	private String webcamsAndFavorites() {
		StringBuilder text = new StringBuilder(Arrays.toString(WebcamStorage.getNames("Custom0")) + Arrays.toString(WebcamStorage.getUrls("Custom0")));
		for (int i = 0; i < FavoritesStore.getFavoriteCount(); i++) {
			text.append(' ').append(FavoritesStore.getFavorite(i));
		}
		return text.toString();
	}

	@Test
	public void exportReadBackByImportGivesTheSameWebcamsAndFavorites() throws Exception {
		TestSupport.forgetFileProviderRoots();
		// This name holds the field separator ';', and the next webcam has an empty name, so the
		// file must show how both are written.
		WebcamStorage.saveWebcam("Custom0", 0, "Harbour; north", "http://localhost:1/harbour.jpg", 0);
		WebcamStorage.saveWebcam("Custom0", 1, "", "rtsp://localhost:1/live", 2);
		FavoritesStore.addFavorite("Europe", 2);
		FavoritesStore.addFavorite("Custom0", 1);
		String before = webcamsAndFavorites();
		start();
		// Ticking checkBoxEmail makes the export also start an activity whose intent carries, as
		// EXTRA_INTENT, a send intent holding the file.
		run(open(R.id.menu_export, Manifest.permission.WRITE_EXTERNAL_STORAGE, 5), R.id.checkBoxEmail);
		assertEquals(activity.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
		File file = new File(dir, "worldWebcams.csv");
		// Each section has a title line, a header line and rows of two fields separated by ';',
		// and ends with a blank line. The empty name is written as "Webcam 2", meaning index 1
		// plus one.
		assertEquals("MY WEBCAMS\nName;Address (URL)\nHarbour, north;http://localhost:1/harbour.jpg\nWebcam 2;rtsp://localhost:1/live\n\n"
				+ "FAVORITES\nGroup;Index\nEurope;2\nCustom0;1\n\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// offered for e-mail through the file provider
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.syveria.android.worldwebcams.provider/worldwebcams/importExport/worldWebcams.csv",
				send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
		// a second export keeps the first as .bak
		run(open(R.id.menu_export, null, -1));
		assertTrue(new File(dir, "worldWebcams.bak").exists());

		// These changes come after the export, so only the import can bring back the exported
		// state.
		WebcamStorage.removeWebcam("Custom0", 0);
		WebcamStorage.saveWebcam("Custom0", 1, "Other", "http://localhost:1/other.jpg", 0);
		FavoritesStore.addFavorite("NorthAmerica", 1);
		// With checkBoxOverwrite ticked, the result must equal the exported state exactly, which
		// means the NorthAmerica favorite added above is gone.
		run(open(R.id.menu_import, Manifest.permission.READ_EXTERNAL_STORAGE, 4), R.id.checkBoxOverwrite);
		assertEquals(activity.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
		// For example, "[Harbour; north, ]" becomes "[Harbour, north, Webcam 2]", because both
		// names went through the file.
		assertEquals(before.replace("Harbour;", "Harbour,").replace(", ]", ", Webcam 2]"), webcamsAndFavorites());
	}

	@Test
	public void importSkipsBadRowsAndResetsARemovedDefault() throws Exception {
		start();
		// No CSV exists yet at this point, so this checks the no-file message.
		run(open(R.id.menu_import, Manifest.permission.READ_EXTERNAL_STORAGE, 4));
		assertEquals(activity.getString(R.string.import_no_file), ShadowToast.getTextOfLatestToast());

		// The default points at Custom0 index 2, but the import below keeps only two webcams, at 0
		// and 1.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("preference_default_webcam_group", "Custom0")
				.putString("preference_default_webcam", "2").commit();
		dir.mkdirs();
		// From this input the expected result keeps Good, Short, Custom0;1 and a single Europe;1.
		// It drops the empty and non-URL addresses, Custom0;2, the non-number index, the unknown
		// group, NorthAmerica;6 and the repeated Europe;1.
		Files.write(new File(dir, "worldWebcams.csv").toPath(), ("MY WEBCAMS\nName;Address (URL)\nGood;http://localhost:1/good.jpg\nNo address;\n"
				+ "Bad;not an address\nShort;www.example.com/cam.jpg\n\nFAVORITES\nGroup;Index\nCustom0;1\nCustom0;2\nEurope;x\nNowhere;0\n"
				+ "NorthAmerica;6\nEurope;1\nEurope;1\n\n").getBytes(StandardCharsets.UTF_8));
		run(open(R.id.menu_import, null, -1), R.id.checkBoxOverwrite);
		assertEquals(activity.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
		assertEquals("[Good, Short][http://localhost:1/good.jpg, http://www.example.com/cam.jpg] Custom0;1 Europe;1", webcamsAndFavorites());
		// the default webcam 2 is gone; its group stays
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("preference_default_webcam"));
		assertEquals("Custom0", PreferenceManager.getDefaultSharedPreferences(activity).getString("preference_default_webcam_group", ""));
	}
}
