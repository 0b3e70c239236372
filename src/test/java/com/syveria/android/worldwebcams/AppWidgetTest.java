/*
 * Tests the home and lock screen widgets end to end under Robolectric. Each test saves a custom
 * webcam that points at a local StandInWebcamServer, adds a widget as a host would and configures
 * it through AppWidgetActivity. It then waits for the image, fires the refresh alarm or button,
 * and checks what is left in the preferences, alarms and files.
 */
package com.syveria.android.worldwebcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.syveria.android.worldwebcams.activity.AppWidgetActivity;
import com.syveria.android.worldwebcams.receiver.WorldWebcamsAppWidgetProvider;
import com.syveria.android.worldwebcams.receiver.WorldWebcamsAppWidgetProviderLarge;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import webcamserver.StandInWebcamServer;

/** Home and lock screen widgets: configuration, image, refresh, deletion. */
@RunWith(RobolectricTestRunner.class)
// the widget provider's clock is Robolectric's, so the 10 s wait can pass without sleeping
@Config(instrumentedPackages = "com.syveria.android.worldwebcams.receiver")
public class AppWidgetTest {
	/**
	 * One server is shared by all tests and started once per class.
	 */
	private static StandInWebcamServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager host = shadowOf(widgets);
	/**
	 * The widget provider's settings file, read here to check what the configuration stored per
	 * widget id.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free port. server.url builds addresses on that port.
		server = StandInWebcamServer.start(0);
		// Spinner.setSelection as on a device (Robolectric's default only calls the listener)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Adds a widget of 160 x 100 dp as a host does and opens its configuration screen on the stand-in webcam. */
	private AppWidgetActivity addWidget(Class<? extends AppWidgetProvider> provider, int category) throws Exception {
		// Index 0 of "Custom0" is overwritten on every call, so the group always holds exactly
		// this one webcam.
		WebcamStorage.saveWebcam("Custom0", 0, "Stand-in", server.url("/image.jpg"), 0);
		// The id comes from the shadow host, and every following step uses it.
		int id = host.createWidget(provider, R.layout.appwidget);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 160);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
		// The category decides between home screen and lock screen, which changes the options the
		// configuration screen offers.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, category);
		widgets.updateAppWidgetOptions(id, options);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Starts configuration with the widget id in the intent, as a host does after adding a
		// widget.
		AppWidgetActivity activity = Robolectric.buildActivity(AppWidgetActivity.class, configure).setup().get();
		((Spinner) activity.findViewById(R.id.wallpaper_spinner_group)).setSelection(2);
		Spinner webcams = activity.findViewById(R.id.wallpaper_spinner_webcam);
		// The webcam list fills after the group is selected, so the test waits until it holds the
		// single saved webcam.
		TestSupport.waitFor(() -> webcams.getAdapter().getCount() == 1);
		webcams.setSelection(0);
		return activity;
	}

	private static int idOf(Activity activity) {
		// Returns 0 when the extra is missing, which no widget in these tests has as its id.
		return activity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	/** The image the widget shows once it is the stand-in webcam's, scaled into 160 x 100. */
	private Bitmap waitForImage(int id, Bitmap previous) {
		ImageView image = host.getViewFor(id).findViewById(R.id.appwidget_imageView);
		// A width of 133 at a height of 100 means the image was fitted by height into the 160 x
		// 100 box.
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 133
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != previous);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private File[] images(int id) {
		// Keeps only this widget's image files, those named "widget<id>_..." in the "widget"
		// folder.
		return new File(app.getFilesDir(), "widget").listFiles((dir, name) -> name.startsWith("widget" + id + "_"));
	}

	/** Fires the widget's repeating alarm (the same broadcast as its refresh button). */
	private void fireRefresh() throws Exception {
		// Sends the first scheduled alarm's PendingIntent and then idles the main looper, so the
		// broadcast is handled before the test continues.
		alarms.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void configuredWidgetShowsRefreshesAndIsDeleted() throws Exception {
		AppWidgetActivity activity = addWidget(WorldWebcamsAppWidgetProvider.class, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
		int id = idOf(activity);
		((CheckBox) activity.findViewById(R.id.wallpaper_checkBox)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.wallpaper_notif_checkBox)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.widget_refresh_button_checkBox)).setChecked(true);
		((TimePicker) activity.findViewById(R.id.wallpaper_timePicker)).setCurrentHour(1);
		activity.findViewById(R.id.wallpaper_set_button).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The spinner position chosen in addWidget is stored as the group "Custom0".
		assertEquals("Custom0", prefs.getString("group" + id, null));
		Bitmap first = waitForImage(id, null);
		assertEquals(100, first.getHeight());
		View widget = host.getViewFor(id);
		// A home screen widget keeps its frame, which shows as a background.
		assertNotNull(widget.getBackground());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_refresh).getVisibility());
		assertEquals(60 * 60000L, alarms.getScheduledAlarms().get(0).getIntervalMs());

		// Clicking refresh must fetch a new image and, with notifications checked, post a
		// notification under the widget id.
		widget.findViewById(R.id.appwidget_refresh).performClick();
		waitForImage(id, first);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.widget_refresh_notif, "Stand-in"),
				shadowOf(notifications).getNotification(id).extras.getCharSequence("android.text").toString());

		// tapping the image opens the configuration of this widget
		host.getViewFor(id).findViewById(R.id.appwidget_imageView).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AppWidgetActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Deleting the widget must remove its image files, its alarm and its settings.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WorldWebcamsAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, images(id).length);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(prefs.contains("group" + id));
		assertFalse(prefs.contains("widgetSet" + id));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: an empty file gives no image
	public void emptyImageFileLeavesTheWidgetAsItIs() throws Exception {
		int id = host.createWidget(WorldWebcamsAppWidgetProvider.class, R.layout.appwidget);
		Drawable shown = ((ImageView) host.getViewFor(id).findViewById(R.id.appwidget_imageView)).getDrawable();
		File empty = new File(app.getFilesDir(), "empty.jpg");
		empty.createNewFile();
		// Shows the empty file through the provider. The test then checks that the drawable is the
		// same object as before.
		WorldWebcamsAppWidgetProvider.displayImage(empty.toURI().toString(), app, id);
		assertSame(shown, ((ImageView) host.getViewFor(id).findViewById(R.id.appwidget_imageView)).getDrawable());
	}

	@Test
	public void lockScreenLargeWidgetWithoutFrame() throws Exception {
		AppWidgetActivity activity = addWidget(WorldWebcamsAppWidgetProviderLarge.class, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		int id = idOf(activity);
		// On the lock screen the auto refresh options are hidden, the frame is off and the refresh
		// button is on by default.
		assertEquals(View.GONE, activity.findViewById(R.id.wallpaper_auto_refresh).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.wallpaper_timePicker).getVisibility());
		assertFalse(((CheckBox) activity.findViewById(R.id.widget_frame_checkBox)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.widget_refresh_button_checkBox)).isChecked());
		activity.findViewById(R.id.wallpaper_set_button).performClick();

		waitForImage(id, null);
		View widget = host.getViewFor(id);
		// No frame means no background.
		assertNull(widget.getBackground());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_refresh).getVisibility());
		// Auto refresh was never turned on, so no alarm is scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void refreshAtMostOnceIn10SecondsAndWifiOnly() throws Exception {
		AppWidgetActivity activity = addWidget(WorldWebcamsAppWidgetProvider.class, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
		int id = idOf(activity);
		((CheckBox) activity.findViewById(R.id.wallpaper_checkBox)).setChecked(true);
		((TimePicker) activity.findViewById(R.id.wallpaper_timePicker)).setCurrentHour(1);
		activity.findViewById(R.id.wallpaper_set_button).performClick();
		Bitmap image = waitForImage(id, null);

		// The first alarm after configuration goes through and shows a new image.
		fireRefresh();
		image = waitForImage(id, image);
		// within 10 s the refresh is skipped: the image file stays
		String shown = images(id)[0].getName();
		fireRefresh();
		assertEquals(shown, images(id)[0].getName());

		// Just over the 10 s wait, so the next alarm refreshes again and writes a new file.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		fireRefresh();
		image = waitForImage(id, image);
		assertNotEquals(shown, images(id)[0].getName());

		// Wi-Fi only: skipped on the mobile network, without starting the 10 s wait
		prefs.edit().putBoolean("wifiOnly" + id, true).commit();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		shown = images(id)[0].getName();
		// Kept so the test can show that a skipped refresh does not touch the wait time.
		long waitTime = prefs.getLong("widgetWaitTime" + id, 0);
		fireRefresh();
		assertEquals(shown, images(id)[0].getName());
		assertEquals(waitTime, prefs.getLong("widgetWaitTime" + id, 0));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With an active Wi-Fi network reported, the same alarm now refreshes the image.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		fireRefresh();
		waitForImage(id, image);
	}
}
