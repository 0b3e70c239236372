/*
 * Exercises the main screen's context-menu actions on a still image served by StandInWebcamServer:
 * saving the JPEG to external storage and having it scanned, sharing it through the app's
 * FileProvider, writing a thumbnail file, and refusing the storage permission. One server is
 * started for the whole class and stopped after it. openStillImage stores webcam Custom0/0, makes
 * it the default in preferences, launches the activity and completes the WebView's load by hand;
 * chooseFromContextMenu then picks an item by its title. Both helpers are package-visible and
 * WallpaperTest reuses them.
 */
package com.syveria.android.worldwebcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import webcamserver.StandInWebcamServer;

/** Save image, share, save thumbnail file: from the main screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {
	/**
	 * Shared by every test in the class; tests only reach it through server.url(path).
	 */
	private static StandInWebcamServer server;

	/** Stands in for the media store, whose scan call the media scanner connection makes: records the paths. */
	public static class MediaScans extends ContentProvider {
		/**
		 * Static because the tests never hold the provider instance Robolectric builds; checks use
		 * contains, so other recorded paths don't disturb them.
		 */
		static final List<String> scanned = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every call is recorded by its arg, whatever the method name;
			// saveImageWritesJpegAndScansIt looks for the saved file's absolute path here.
			scanned.add(arg);
			return null;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per class, so all four tests share the same server.
		server = StandInWebcamServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Opens the main screen on a still-image webcam (Custom0, 0) and waits for its image. */
	static WorldWebcamsActivity openStillImage(String url) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Type 0 is the still-image type, as MainScreenTest's own(0, ...) calls show.
		WebcamStorage.saveWebcam("Custom0", 0, "Stand-in", url, 0);
		// The default webcam is stored as a string position, so "0" opens Custom0's first webcam
		// at start, whereas MainScreenTest's "-1" opens the webcam list instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_default_webcam_group", "Custom0")
				.putString("preference_default_webcam", "0").commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume before the view is read.
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class, launch).setup().get();
		WebcamView view = activity.getWebcamView();
		// Robolectric's WebView has no renderer: its frame is set here as the renderer would set it.
		View parent = (View) view.getParent();
		view.setRight(parent.getWidth());
		view.setBottom(parent.getHeight());
		// The download runs off the main thread; once loadDataWithBaseURL has been called, the
		// image file is written and the page holding it has been handed to the view.
		TestSupport.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		// and would report the page holding the image as loaded.
		shadowOf(view).getWebViewClient().onPageFinished(view, "fake://not/needed");
		return activity;
	}

	/** Opens the context menu of the webcam image and picks the item with that title. */
	static void chooseFromContextMenu(WorldWebcamsActivity activity, int title) {
		activity.getWebcamView().showContextMenu();
		// Here the context menu is shown as an AlertDialog, so its rows are read from the dialog's
		// ListView.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String wanted = activity.getString(title);
		// Rows are matched by their text against the string resource, so the item's position in
		// the menu is not relied on.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (wanted.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Reached when the menu doesn't list the title, as happens with the item
		// saveThumbnailFileIs96PixelsHigh reaches by id.
		throw new AssertionError("no menu item " + wanted);
	}

	private static File[] savedFiles(String prefix) {
		// listFiles returns null when the WorldWebcams folder doesn't exist, which
		// refusedStoragePermissionGivesFailureToasts relies on; an empty prefix matches every
		// file.
		return new File(Environment.getExternalStorageDirectory(), "WorldWebcams").listFiles((dir, name) -> name.startsWith(prefix));
	}

	private static void grantStorage() {
		// Without this grant the activity asks for the permission before saving or sharing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void saveImageWritesJpegAndScansIt() throws Exception {
		// Registered under MediaStore.AUTHORITY so that the scan the save triggers reaches
		// MediaScans.
		Robolectric.buildContentProvider(MediaScans.class).create(MediaStore.AUTHORITY);
		grantStorage();
		WorldWebcamsActivity activity = openStillImage(server.url("/image.jpg"));
		chooseFromContextMenu(activity, R.string.menu_save);

		assertEquals(activity.getString(R.string.menu_save_success), ShadowToast.getTextOfLatestToast());
		// Custom0 is the third group: webcam<group position>_<webcam>_<time>.jpg
		File[] saved = savedFiles("webcam2_0_");
		// Exactly one file with the prefix: a single save wrote a single JPEG, named by group
		// position 2 and webcam 0.
		assertEquals(1, saved.length);
		// The served image is 320 pixels wide, so the full image was saved, not a scaled copy.
		assertEquals(320, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		// The scan is waited for rather than asserted at once, as it may complete after the toast.
		TestSupport.waitFor(() -> MediaScans.scanned.contains(saved[0].getAbsolutePath()));
	}

	@Test
	public void shareOffersImageThroughFileProvider() throws Exception {
		// Must come before sharing, so that the provider resolves its path inside this test's
		// external storage.
		TestSupport.forgetFileProviderRoots();
		grantStorage();
		WorldWebcamsActivity activity = openStillImage(server.url("/image.jpg"));
		chooseFromContextMenu(activity, R.string.menu_share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The read grant lets the app picked in the chooser open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared copy is published under the app's provider authority and the
		// worldwebcams/share path, as webcam.jpg.
		assertEquals("content://com.syveria.android.worldwebcams.provider/worldwebcams/share/webcam.jpg", uri.toString());
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			// Opening the URI through the content resolver proves it maps to a real file: 240
			// high, the served image being 320 by 240.
			assertEquals(240, BitmapFactory.decodeStream(in).getHeight());
		}
	}

	@Test
	public void saveThumbnailFileIs96PixelsHigh() throws Exception {
		grantStorage();
		WorldWebcamsActivity activity = openStillImage(server.url("/image.jpg"));
		// The menu never lists this item; its handler is reached by the item's id (after "Save thumbnail").
		activity.onContextItemSelected(new RoboMenuItem(9));

		assertEquals(activity.getString(R.string.menu_save_thumbnail_success), ShadowToast.getTextOfLatestToast());
		Bitmap thumbnail = BitmapFactory.decodeFile(savedFiles("tn_custom0_0_")[0].getPath());
		// The thumbnail keeps the 320 by 240 source's 4:3 shape: both sides scaled by 0.4 give 128
		// by 96.
		assertEquals(96, thumbnail.getHeight());
		assertEquals(128, thumbnail.getWidth());
	}

	@Test
	public void refusedStoragePermissionGivesFailureToasts() throws Exception {
		// No grantStorage here, so each action first asks for the permission.
		WorldWebcamsActivity activity = openStillImage(server.url("/image.jpg"));
		ShadowActivity shadow = shadowOf(activity);
		// One result entry, for the single permission requested.
		int[] refused = {PackageManager.PERMISSION_DENIED};

		chooseFromContextMenu(activity, R.string.menu_save);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The request's own code and permissions are passed back, as the system does when the user
		// refuses.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
		assertEquals(activity.getString(R.string.menu_save_failure), ShadowToast.getTextOfLatestToast());

		chooseFromContextMenu(activity, R.string.menu_share);
		request = shadow.getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
		assertEquals(activity.getString(R.string.menu_share_failure), ShadowToast.getTextOfLatestToast());
		// Neither refused action wrote anything: the WorldWebcams folder doesn't exist, so
		// listFiles gives null.
		assertNull(savedFiles(""));
	}
}
