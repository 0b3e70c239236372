/*
 * Covers the set-as-wallpaper flow end to end: WallpaperActivity's pickers and refresh settings,
 * the job that downloads the image and hands it to WallpaperManager, the repeating alarm that
 * schedules that job again, the boot receiver that brings both back, and the reaction to
 * ACTION_WALLPAPER_CHANGED. The pieces share state through the wallpaperPrefs preferences, the
 * JobScheduler's job 100, the alarm manager and the boot receiver's enabled setting.
 * WallpaperShadow captures the decoded bitmap in place of a system wallpaper, and runJob drives
 * WallpaperJobService directly.
 */
package com.syveria.android.worldwebcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.view.View;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.syveria.android.worldwebcams.activity.WallpaperActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.receiver.StartAtBootServiceReceiver;
import com.syveria.android.worldwebcams.receiver.WallpaperBroadcastReceiver;
import com.syveria.android.worldwebcams.service.WallpaperJobService;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.InputStream;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import webcamserver.StandInWebcamServer;

/** Set as wallpaper: the settings screen, the wallpaper job, the refresh alarm, boot and outside changes. */
@RunWith(RobolectricTestRunner.class)
// the job service's clock is Robolectric's, so the 10 s wait can pass without sleeping
@Config(shadows = WallpaperTest.WallpaperShadow.class, instrumentedPackages = "com.syveria.android.worldwebcams.service")
public class WallpaperTest {
	/**
	 * Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class and cannot load on SDK 35; this one keeps
	 * the image the app sets, and no live wallpaper is set.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		/**
		 * Last image passed to setStream; null until a job sets one, which
		 * tenSecondGateWifiOnlyAndFailedDownload checks.
		 */
		Bitmap wallpaper;

		@Implementation
		protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
			// The stream the app writes is decoded, so tests can compare its size and pixels.
			wallpaper = BitmapFactory.decodeStream(data);
			// A nonzero value, which setStream returns when the wallpaper was set.
			return 1;
		}

		@Implementation
		protected WallpaperInfo getWallpaperInfo() {
			return null;
		}
	}

	private static StandInWebcamServer server;
	/**
	 * These fields are created per test instance, so each test reads its own application's
	 * preferences and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The keys the tests use here (group, webcam, refreshEnabled, wifiOnly, wallpaperSet,
	 * wallpaperWaitTime) are the ones the app's wallpaper code reads and writes.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("wallpaperPrefs", Context.MODE_PRIVATE);
	/**
	 * The app schedules the wallpaper job under id 100, as the assertions show.
	 */
	private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * The boot receiver's enabled setting follows the refresh: enabled when the wallpaper is set,
	 * disabled when another wallpaper replaces it.
	 */
	private final ComponentName boot = new ComponentName(app, StartAtBootServiceReceiver.class);

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInWebcamServer.start(0);
		// Spinner.setSelection as on a device (Robolectric's default only calls the listener)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Cleared so other test classes get Robolectric's default spinner behaviour again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Runs the wallpaper job as the system would: it is done when onStartJob says so or when it reports itself finished. */
	private ShadowJobService runJob() {
		// Built and created without JobParameters, so onStartJob receives null.
		WallpaperJobService service = Robolectric.buildService(WallpaperJobService.class).create().get();
		ShadowJobService shadow = shadowOf(service);
		// true means the job goes on in the background and ends by calling jobFinished, which the
		// shadow records; false means it is already done.
		if (service.onStartJob(null)) {
			TestSupport.waitFor(shadow::getIsJobFinished);
		}
		return shadow;
	}

	private Bitmap wallpaper() {
		// Shadow.extract returns the WallpaperShadow tied to this application's manager, whose
		// field holds the last image set.
		return ((WallpaperShadow) Shadow.extract(WallpaperManager.getInstance(app))).wallpaper;
	}

	@Test
	public void setAsWallpaperSchedulesJobThatSetsTheImage() throws Exception {
		// The main screen is opened on Custom0/0, then the menu's wallpaper item starts
		// WallpaperActivity by an intent, which the activity's shadow records.
		WorldWebcamsActivity main = SaveShareTest.openStillImage(server.url("/image.jpg"));
		SaveShareTest.chooseFromContextMenu(main, R.string.menu_wallpaper);
		Intent started = shadowOf(main).getNextStartedActivity();
		// The recorded intent is replayed into a new activity, since Robolectric does not start it
		// itself.
		WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class, started).setup().get();

		Spinner groups = activity.findViewById(R.id.wallpaper_spinner_group);
		Spinner webcams = activity.findViewById(R.id.wallpaper_spinner_webcam);
		// The pickers open on the webcam the main screen showed: Custom0, position 0.
		assertEquals("Custom0", groups.getSelectedItem());
		assertEquals(0, webcams.getSelectedItemPosition());
		// in another group the webcams a wallpaper can't show (video, YouTube, HLS) are disabled
		groups.setSelection(0);
		// Changing group loads the webcam list again; it is waited for until it holds
		// NorthAmerica's six webcams.
		TestSupport.waitFor(() -> webcams.getAdapter().getCount() == 6);
		WebcamSpinnerAdapter northAmerica = (WebcamSpinnerAdapter) webcams.getAdapter();
		assertTrue(northAmerica.isEnabled(0) && northAmerica.isEnabled(1));
		// In MainScreenTest, NorthAmerica's positions 2, 3 and 4 are the video, YouTube and HLS
		// webcams.
		assertFalse(northAmerica.isEnabled(2) || northAmerica.isEnabled(3) || northAmerica.isEnabled(4));
		// Back to Custom0, position 2 in the group list, whose single webcam is the one
		// openStillImage saved.
		groups.setSelection(2);
		TestSupport.waitFor(() -> webcams.getAdapter().getCount() == 1);

		((CheckBox) activity.findViewById(R.id.wallpaper_checkBox)).setChecked(true);
		// Ticking refresh shows the warning at once.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wallpaper_refresh_warning).getVisibility());
		((CheckBox) activity.findViewById(R.id.wallpaper_notif_checkBox)).setChecked(true);
		TimePicker interval = activity.findViewById(R.id.wallpaper_timePicker);
		// 2 h 30 min is 150 minutes, which appears below as an alarm interval of 150 × 60 000 ms.
		interval.setCurrentHour(2);
		interval.setCurrentMinute(30);
		// Set saves the choice, schedules the job and the alarm, enables the boot receiver and
		// finishes the activity.
		activity.findViewById(R.id.wallpaper_set_button).performClick();

		assertEquals(app.getString(R.string.menu_wallpaper_success), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals("Custom0", prefs.getString("group", null));
		assertTrue(prefs.getBoolean("refreshEnabled", false));
		// The job is pending right after the click, before it has run.
		JobInfo job = jobs.getPendingJob(100);
		assertEquals(WallpaperJobService.class.getName(), job.getService().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(150 * 60000L, alarm.getIntervalMs());
		// The alarm's PendingIntent targets WallpaperBroadcastReceiver, which schedules the job
		// when it fires, as alarmBootAndOutsideChange shows.
		assertEquals(WallpaperBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		// The job is run by hand; it downloads from the server and sets the wallpaper.
		ShadowJobService finished = runJob();
		// The job ends without asking to be rescheduled.
		assertFalse(finished.getIsRescheduleNeeded());
		assertEquals(320, wallpaper().getWidth());
		// wallpaperSet marks the change as the app's own, so the ACTION_WALLPAPER_CHANGED handling
		// can tell it from a change made elsewhere.
		assertTrue(prefs.getBoolean("wallpaperSet", false));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the notification box ticked, the job posts a notification whose text is
		// wallpaper_refresh_notif.
		assertEquals(app.getString(R.string.wallpaper_refresh_notif),
				shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void alarmBootAndOutsideChange() throws Exception {
		// Preferences as WallpaperActivity would save them, with a refresh interval of 1 h 0 min.
		WebcamStorage.saveWebcam("Custom0", 0, "Stand-in", server.url("/image.jpg"), 0);
		prefs.edit().putString("group", "Custom0").putInt("webcam", 0).putBoolean("refreshEnabled", true)
				.putInt("refreshHour", 1).putInt("refreshMinute", 0).commit();

		// the repeating alarm fires: the job is scheduled
		app.sendBroadcast(new Intent(app, WallpaperBroadcastReceiver.class));
		// The receiver's work may end after sendBroadcast returns, so the pending job is waited
		// for.
		TestSupport.waitFor(() -> jobs.getPendingJob(100) != null);

		// after a reboot the job and the alarm come back
		jobs.cancelAll();
		// The boot receiver is enabled as setting the wallpaper would have left it; cancelAll just
		// before empties the scheduler, so a pending job afterwards comes from the boot broadcast.
		app.getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.waitFor(() -> jobs.getPendingJob(100) != null);
		// From refreshHour 1 and refreshMinute 0: 60 minutes, 3 600 000 ms.
		assertEquals(60 * 60000L, alarms.getScheduledAlarms().get(0).getIntervalMs());

		// the app's own change only clears its flag
		prefs.edit().putBoolean("wallpaperSet", true).commit();
		// With wallpaperSet true, the change is taken as the app's own: only the flag is cleared
		// and the alarm stays.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		TestSupport.waitFor(() -> !prefs.getBoolean("wallpaperSet", true));
		// Still the single alarm from the boot step.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// a wallpaper set elsewhere stops the refresh
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		// wallpaperSet is now false, so the same broadcast counts as a change made elsewhere: the
		// alarm is cancelled and the boot receiver disabled.
		TestSupport.waitFor(() -> alarms.getScheduledAlarms().isEmpty());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
	}

	@Test
	public void tenSecondGateWifiOnlyAndFailedDownload() throws Exception {
		WebcamStorage.saveWebcam("Custom0", 0, "Stand-in", server.url("/image.jpg"), 0);
		// wifiOnly is set, so the job checks the active network type before downloading.
		prefs.edit().putString("group", "Custom0").putInt("webcam", 0).putBoolean("refreshEnabled", true)
				.putBoolean("wifiOnly", true).commit();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		// on the mobile network nothing is downloaded, and the job still ends
		runJob();
		assertNull(wallpaper());
		// wallpaperWaitTime stays 0, so the skipped run did not start the 10 s gate.
		assertEquals(0, prefs.getLong("wallpaperWaitTime", 0));

		// A connected Wi-Fi network becomes the active one, so the next run downloads.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		runJob();
		Bitmap first = wallpaper();
		assertNotNull(first);

		// a second run within 10 s does nothing
		runJob();
		// sameAs compares pixels: the wallpaper is still the first bitmap, as this run came within
		// 10 s of the last.
		assertTrue(first.sameAs(wallpaper()));

		// after 10 s it runs again, and a download that fails leaves the wallpaper as it was
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// The webcam now points at /missing.jpg on the server, so this download fails.
		WebcamStorage.saveWebcam("Custom0", 0, "Stand-in", server.url("/missing.jpg"), 0);
		// Read before the run, so the check below shows the run passed the gate and recorded a new
		// time.
		long waitTime = prefs.getLong("wallpaperWaitTime", 0);
		runJob();
		// A later wait time proves the run got past the gate even though its download failed.
		assertTrue(prefs.getLong("wallpaperWaitTime", 0) > waitTime);
		assertTrue(first.sameAs(wallpaper()));
	}
}
