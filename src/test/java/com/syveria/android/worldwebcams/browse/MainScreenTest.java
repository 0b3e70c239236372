/*
 * Drives WorldWebcamsActivity through user-level actions: dialog rows tapped with choose and pick,
 * menu items clicked through the activity's shadow, and touches and key events dispatched to
 * views. A new StandInWebcamServer per test serves images, redirects, /forbidden.jpg, MJPEG
 * streams and paths it doesn't have; own and WebcamStorage.saveWebcam point Custom0 webcams at it.
 * launch writes the default group, webcam and fullscreen preferences before building the activity,
 * so each test's starting state comes from those three values. Background downloads are awaited
 * with TestSupport.waitFor, and posted UI work by idling the main looper.
 */
package com.syveria.android.worldwebcams.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import com.syveria.android.worldwebcams.IFrameYouTubePlayerView;
import com.syveria.android.worldwebcams.MjpegView;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.WebcamView;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import webcamserver.StandInWebcamServer;

/**
 * The main screen from the app's start: pick a group, pick a webcam of each type, refresh,
 * fullscreen, About, Back and Options. Own webcams (Custom0) point at the stand-in webcam server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenTest.SizedWebView.class)
public class MainScreenTest {

	/** A device's WebView engine takes the frame its parent lays out; Robolectric's keeps none. */
	@Implements(WebView.class)
	public static class SizedWebView extends ShadowWebView {
		/**
		 * The real WebView whose layout fields this shadow writes.
		 */
		@RealObject private WebView view;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			ReflectionHelpers.setField(view, "mLeft", left);
			ReflectionHelpers.setField(view, "mTop", top);
			ReflectionHelpers.setField(view, "mRight", right);
			ReflectionHelpers.setField(view, "mBottom", bottom);
			return true;
		}
	}

	private StandInWebcamServer server;
	/**
	 * Set by launch; every helper below reads it, so launch must come first.
	 */
	private WorldWebcamsActivity activity;

	@Before
	public void startServer() throws IOException {
		server = StandInWebcamServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Own webcams in Custom0, one per stand-in path, all of the given type. */
	private void own(int type, String... paths) throws IOException {
		// Webcam i of Custom0 gets paths[i], so list positions follow the argument order.
		for (int i = 0; i < paths.length; i++) {
			WebcamStorage.saveWebcam("Custom0", i, "Webcam " + i, server.url(paths[i]), type);
		}
	}

	private void launch(String group, String webcam, boolean fullscreen) {
		// Written before the activity is built so that it starts from them; putString with null
		// removes the key, which gives the first-start group picker, and "-1" as webcam opens the
		// webcam list instead of a webcam.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("preference_default_webcam_group", group).putString("preference_default_webcam", webcam)
			.putBoolean("preference_fullscreen", fullscreen).commit();
		// Built without an intent, unlike LauncherTest; setup() takes it through to the resumed
		// state.
		activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
	}

	private static AlertDialog latest() {
		// The most recent dialog, whatever opened it, so each test reads it right after the action
		// that shows it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a row of a dialog's list. */
	private static void choose(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		// The row's view is built from the adapter and passed with the position as both position
		// and id, as a tap reports them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens the webcam list from its head and taps a row. */
	private void pick(int position) {
		// Clicking the spinner's head opens its rows as a dialog, which is then the latest one.
		activity.findViewById(R.id.spinner).performClick();
		choose(latest(), position);
	}

	private boolean shown(int id) {
		// Checks only the view's own visibility, not its parents'; isShown is used where parents
		// matter.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private void waitForPage(WebcamView webcam, Object previous) {
		// Compares references: a new page object from loadDataWithBaseURL ends the wait, and null
		// as previous waits for the first load.
		TestSupport.waitFor(() -> shadowOf(webcam).getLastLoadDataWithBaseURL() != previous);
	}

	@Test
	public void firstStartOpensGroupPickerAndTheChosenGroupsList() {
		// No default group or webcam, so the first start shows the group picker.
		launch(null, null, false);
		AlertDialog picker = latest();
		assertTrue(picker.isShowing());
		// Rows 3 and 4 have nothing in them yet: each shows a message dialog and leaves the picker
		// open.
		choose(picker, 3);
		assertEquals(activity.getString(R.string.favorite_no_webcam_msg), message(latest()));
		choose(picker, 4);
		assertEquals(activity.getString(R.string.timelapse_no_record_msg), message(latest()));
		assertTrue(picker.isShowing());

		// Row 0 closes the picker and opens that group's webcam list of six rows.
		choose(picker, 0);
		assertFalse(picker.isShowing());
		ListView list = latest().getListView();
		ListAdapter rows = list.getAdapter();
		assertEquals(6, rows.getCount());
		// Row 3 is the YouTube webcam: its row shows the video icon, which row 0 hides.
		View youTube = rows.getView(3, null, list);
		assertEquals("Mountain lake", ((TextView) youTube.findViewById(R.id.TextView)).getText().toString());
		assertTrue(((TextView) youTube.findViewById(R.id.TextView2)).getText().toString().startsWith("Alberta, Canada  -  "));
		assertEquals(View.VISIBLE, youTube.findViewById(R.id.VideoIcon).getVisibility());
		assertEquals(View.GONE, rows.getView(0, null, list).findViewById(R.id.VideoIcon).getVisibility());

		// Reopened from the menu, the picker checks the current group, row 0, and lists five
		// groups.
		shadowOf(activity).clickMenuItem(R.id.menu_groups);
		assertEquals(0, latest().getListView().getCheckedItemPosition());
		assertEquals(5, latest().getListView().getAdapter().getCount());
	}

	@Test
	public void stillImageIsDownloadedAndShownWithProgress() throws IOException {
		// Type 0 with webcam "-1": the list opens, and tapping row 0 starts the download with the
		// progress layout shown.
		own(0, "/image.jpg");
		launch("Custom0", "-1", false);
		choose(latest(), 0);
		assertTrue(shown(R.id.ProgressLayout));
		WebcamView webcam = activity.getWebcamView();
		waitForPage(webcam, null);
		// The page is HTML built around the downloaded file's file: URI, which must appear in an
		// img tag.
		String image = new File(webcam.getImageFileName()).toURI().toString();
		assertTrue(shadowOf(webcam).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + image + "\"/>"));
		assertFalse(shown(R.id.ProgressLayout));
		// The progress text ends at 100% while the layout is already hidden.
		assertEquals("100%", text(R.id.ProgressTextView));
		// Finishing the page by hand, as the renderer would, makes the webcam view visible.
		shadowOf(webcam).getWebViewClient().onPageFinished(webcam, image);
		assertTrue(webcam.isShown());
	}

	@Test
	public void stillImageFollowsRedirectReadsForbiddenImageAndTakesFirstMjpegFrame() throws Exception {
		// Three still-image webcams with different sources: a redirect, /forbidden.jpg and an
		// MJPEG stream; each must give the 320-pixel-wide image.
		own(0, "/redirect", "/forbidden.jpg", "/mjpeg");
		launch("Custom0", "0", false);
		WebcamView webcam = activity.getWebcamView();
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				pick(i);
			}
			// The first load waits for any page; later ones wait for a page other than the one
			// current right after pick.
			waitForPage(webcam, i == 0 ? null : shadowOf(webcam).getLastLoadDataWithBaseURL());
			assertEquals(320, BitmapFactory.decodeFile(webcam.getImageFileName()).getWidth());
			// TextView02 holds the connection error, as unreachableWebcamsShowConnectionError
			// shows, so none of the three failed.
			assertFalse(shown(R.id.TextView02));
		}
		// with its frame taken, the stream is closed at once, not when its socket is collected
		for (int wait = 0; wait < 60 && server.openStreams() > 0; wait++) {
			Thread.sleep(50);
		}
		assertEquals(0, server.openStreams());
	}

	@Test
	public void mjpegStreamPlaysWithPlayPauseAndZoom() throws IOException {
		// Type 1 plays the stream in MjpegView.
		own(1, "/mjpeg");
		launch("Custom0", "-1", false);
		choose(latest(), 0);
		MjpegView mjpeg = (MjpegView) activity.getMjpegView();
		TestSupport.waitFor(() -> mjpeg.getDrawable() != null);
		Drawable first = mjpeg.getDrawable();
		// A second, different drawable proves frames keep arriving, not just the first.
		TestSupport.waitFor(() -> mjpeg.getDrawable() != first);
		assertTrue(shown(R.id.MjpegLayout));
		assertFalse(shown(R.id.ProgressLayout));

		View controls = activity.findViewById(R.id.MjpegAnimationControls);
		// The image matrix is read before and after the click on child 1 of the zoom controls; its
		// x scale must grow by 1.4, e.g. from 1.0 to 1.4.
		float[] before = new float[9];
		mjpeg.getImageMatrix().getValues(before);
		((ViewGroup) controls.findViewById(R.id.ZoomControls)).getChildAt(1).performClick();
		float[] after = new float[9];
		mjpeg.getImageMatrix().getValues(after);
		assertEquals(before[Matrix.MSCALE_X] * 1.4f, after[Matrix.MSCALE_X], 0.01f);

		ImageButton playPause = controls.findViewById(R.id.PlayPauseButton);
		assertTrue(playPause.isEnabled());
		// The button toggles: the first click pauses, the second plays again.
		playPause.performClick();
		assertFalse(mjpeg.isPlaying());
		playPause.performClick();
		assertTrue(mjpeg.isPlaying());
	}

	@Test
	public void videoYouTubeAndHlsWebcamsShowInTheirViews() {
		// Position 2 of NorthAmerica plays in a VideoView; its URL is read from the same resource
		// array the list uses.
		launch("NorthAmerica", "2", false);
		String[] urls = activity.getResources().getStringArray(R.array.webcamsNorthAmericaURLs);
		// Runs the work the activity posted before the views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(R.id.VideoLayout));
		assertEquals(urls[2], shadowOf((VideoView) activity.getVideoView()).getVideoURIString());
		assertTrue(shown(R.id.VideoProgressBar));

		shadowOf(activity).clickMenuItem(R.id.menu_webcams);
		// Picked through the menu item this time, not the spinner's head; the YouTube controls
		// appear once the player is ready.
		choose(latest(), 3);
		TestSupport.waitFor(() -> shown(R.id.YouTubeAnimationControls));
		assertTrue(shown(R.id.YouTubeLayout));
		assertFalse(shown(R.id.VideoLayout));
		// For YouTube the resource array holds a video id, not a URL.
		assertEquals(urls[3], activity.getYouTubeView().getCurrentVideoId());

		// Position 4 is played by ExoPlayer from the array's URL.
		pick(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(R.id.ExoPlayerLayout));
		assertFalse(shown(R.id.YouTubeLayout));
		assertEquals(urls[4], activity.getExoPlayerView().getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
		assertTrue(shown(R.id.ExoPlayerProgressBar));
	}

	@Test
	public void fallbackDevicesPlayYouTubeInTheIFramePlayer() {
		// With Amazon as manufacturer, YouTube plays in the IFrame player, a WebView that loads
		// its asset page at start.
		ShadowBuild.setManufacturer("Amazon");
		launch("NorthAmerica", "0", false);
		IFrameYouTubePlayerView iframe = activity.findViewById(R.id.IFrameYouTubePlayerView);
		assertEquals("file:///android_asset/iframe_youtube_player.html", shadowOf(iframe).getLastLoadedUrl());
		// onReady is called by hand, as the page would report it.
		iframe.onReady();
		pick(3);
		shadowOf(Looper.getMainLooper()).idle();
		String videoId = activity.getResources().getStringArray(R.array.webcamsNorthAmericaURLs)[3];
		// The video is loaded by running loadVideo with the id through a javascript: URL.
		assertEquals("javascript:loadVideo('" + videoId + "')", shadowOf(iframe).getLastLoadedUrl());
		assertTrue(shown(R.id.YouTubeProgressBar));
		assertFalse(iframe.isShown());
		// State "1" is the YouTube player's playing state: it hides the progress bar and shows the
		// player.
		iframe.onStateChange("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(R.id.YouTubeProgressBar));
		assertTrue(iframe.isShown());
	}

	@Test
	public void unreachableWebcamsShowConnectionError() throws IOException {
		// One failing webcam per type: a missing image (type 0), a missing stream (type 1), and a
		// JPEG given as type 4, which ExoPlayer can't play.
		WebcamStorage.saveWebcam("Custom0", 0, "Image", server.url("/gone.jpg"), 0);
		WebcamStorage.saveWebcam("Custom0", 1, "Stream", server.url("/gone"), 1);
		WebcamStorage.saveWebcam("Custom0", 2, "Not HLS", server.url("/image.jpg"), 4);
		launch("Custom0", "-1", false);
		int[] layouts = {R.id.WebcamView, R.id.MjpegLayout, R.id.ExoPlayerLayout};
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				choose(latest(), 0);
			} else {
				pick(i);
			}
			// The error isn't shown at first; it appears once the background attempt fails.
			assertFalse(shown(R.id.TextView02));
			TestSupport.waitFor(() -> shown(R.id.TextView02));
			assertEquals(activity.getString(R.string.connection_error), text(R.id.TextView02));
			// The failed type's own view stays hidden: WebcamView, MjpegLayout or ExoPlayerLayout
			// in turn.
			assertFalse(shown(layouts[i]));
		}
	}

	@Test
	public void refreshDownloadsTheImageAgain() throws IOException {
		own(0, "/image.jpg");
		launch("Custom0", "0", false);
		WebcamView webcam = activity.getWebcamView();
		waitForPage(webcam, null);
		Path image = new File(webcam.getImageFileName()).toPath();
		// The first download's bytes are kept, so the refresh must bring different bytes into the
		// same file.
		byte[] first = Files.readAllBytes(image);
		Object page = shadowOf(webcam).getLastLoadDataWithBaseURL();
		// Refresh shows the progress layout at once and downloads into the same file name.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertTrue(shown(R.id.ProgressLayout));
		waitForPage(webcam, page);
		assertFalse(Arrays.equals(first, Files.readAllBytes(image)));
	}

	@Test
	public void fullscreenHidesActionBarAndATouchShowsItForAWhile() throws IOException {
		own(1, "/mjpeg");
		// Fullscreen is on in the preferences; the MJPEG webcam fills the screen that is touched.
		launch("Custom0", "0", true);
		TestSupport.waitFor(() -> ((MjpegView) activity.getMjpegView()).getDrawable() != null);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View layout = activity.getDisplayLayout();
		long now = SystemClock.uptimeMillis();
		// A press shows the action bar at once.
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(activity.getSupportActionBar().isShowing());
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		// Still showing 2 s after the release and hidden at 4 s, so the bar hides between 2 and 4
		// s after the touch ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.getSupportActionBar().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		launch("NorthAmerica", "0", false);
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The expected text is the about_version label, a space, then the package's versionName.
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertEquals(activity.getString(R.string.about_version) + " " + version,
			((TextView) latest().findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void backAsksBeforeQuitting() {
		launch("NorthAmerica", "0", false);
		// First No, which keeps the activity, then Yes, which finishes it.
		for (boolean quit : new boolean[] {false, true}) {
			// Both down and up are sent, as a key press delivers them.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog question = latest();
			assertEquals(activity.getString(R.string.quit_question), message(question));
			assertFalse(activity.isFinishing());
			question.getButton(quit ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// The dialog's dismissal and the button's action run on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(question.isShowing());
			assertEquals(quit, activity.isFinishing());
		}
	}

	@Test
	public void optionsOpensTheContextMenuOfTheCurrentView() throws IOException {
		own(1, "/mjpeg");
		launch("Custom0", "0", false);
		TestSupport.waitFor(() -> ((MjpegView) activity.getMjpegView()).getDrawable() != null);
		// Options lists the current view's context menu, nine items in this order; the item
		// SaveShareTest reaches by id 9 is not among them.
		shadowOf(activity).clickMenuItem(R.id.menu_options);
		ListAdapter items = latest().getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			// Each title is followed by '|', so the expected string is joined with '|' and gets
			// one more at its end.
			titles.append(items.getItem(i)).append('|');
		}
		assertEquals(String.join("|", activity.getString(R.string.menu_share), activity.getString(R.string.menu_save),
			activity.getString(R.string.menu_save_time_lapse), activity.getString(R.string.menu_wallpaper),
			activity.getString(R.string.menu_default), activity.getString(R.string.menu_favorite),
			activity.getString(R.string.menu_edit), activity.getString(R.string.menu_save_thumbnail),
			activity.getString(R.string.menu_remove_custom)) + "|", titles.toString());
	}
}
