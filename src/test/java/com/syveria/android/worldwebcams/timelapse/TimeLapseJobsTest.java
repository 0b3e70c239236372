/*
 * Tests time-lapse recording from start to cancel, one capture step fired by an alarm, and playing
 * and removing a recorded time lapse. setUp starts a StandInWebcamServer and saves webcam
 * "Harbour" at Custom0 index 0 with its still-image address. Starting from the main context menu
 * opens TimeLapseActivity, whose save creates the folder, schedules an alarm for
 * TimeLapseBroadcastReceiver and posts notification 30000. That notification reopens the screen
 * with its inputs locked, and cancel clears the alarm, the notification and the "running" flag.
 * startMain, fill and text are static helpers; the alarm test also calls TimeLapseRulesTest's
 * static helpers.
 */
package com.syveria.android.worldwebcams.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.TimeLapseView;
import com.syveria.android.worldwebcams.activity.TimeLapseActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.receiver.TimeLapseBroadcastReceiver;
import com.syveria.android.worldwebcams.storage.WebcamGroups;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import webcamserver.StandInWebcamServer;

@RunWith(RobolectricTestRunner.class)
public class TimeLapseJobsTest {
	private StandInWebcamServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StandInWebcamServer.start(0);
		app = RuntimeEnvironment.getApplication();
		WebcamStorage.saveWebcam("Custom0", 0, "Harbour", server.url("/image.jpg"), 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void saveTimeLapseFromContextMenuStartsRecordingAndCancelStopsIt() throws Exception {
		WorldWebcamsActivity main = startMain("Custom0");
		// Waits for the first image before opening the context menu on the webcam view.
		TestSupport.waitFor(main.getWebcamView()::hasImageFile);
		clickContextItem(main.getWebcamView(), R.string.menu_save_time_lapse);
		// The menu item asks for write permission, so the grant is fed back by hand before the
		// time-lapse screen is started.
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		TimeLapseActivity screen = Robolectric.buildActivity(TimeLapseActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Harbour", ((TextView) screen.findViewById(R.id.timelapse_webcam)).getText().toString());
		// The screen derives "Number of images: 20" from these duration and frequency entries.
		fill(screen, "10", 1, "30", 2);
		assertEquals("Number of images: 20", text(screen, R.id.timelapse_desc));
		// Recordings go into a folder named after the webcam under WorldWebcams/timelapse, and the
		// screen shows that path.
		String folder = new File(Environment.getExternalStorageDirectory(), "WorldWebcams/timelapse/Harbour").getAbsolutePath();
		assertTrue(text(screen, R.id.timelapse_folder).contains(folder));

		screen.findViewById(R.id.timelapse_save_button).performClick();
		assertTrue(new File(folder).isDirectory());
		assertTrue(screen.isFinishing());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(TimeLapseBroadcastReceiver.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30000);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TimeLapseActivity.class.getName(), open.getComponent().getClassName());

		// Opened from the notification while recording runs, all inputs and the save button are
		// disabled; only cancel stays usable.
		TimeLapseActivity running = Robolectric.buildActivity(TimeLapseActivity.class, open).setup().get();
		assertTrue(text(running, R.id.timelapse_folder).contains(folder));
		for (int id : new int[] {R.id.timelapse_start_now_checkBox, R.id.timelapse_start_label,
				R.id.timelapse_start_timePicker, R.id.timelapse_recording_duration_text,
				R.id.timelapse_recording_duration_spinner, R.id.timelapse_recording_frequency_text,
				R.id.timelapse_recording_frequency_spinner, R.id.timelapse_save_button}) {
			assertFalse(running.findViewById(id).isEnabled());
		}
		running.findViewById(R.id.timelapse_cancel_button).performClick();
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30000));
		// The default of true means the check passes only if "running" was stored as false.
		assertFalse(app.getSharedPreferences("timeLapsePrefs", 0).getBoolean("running", true));
	}

	@Test
	public void alarmSchedulesCaptureJobThatSavesNextImageAndArmsNextAlarm() throws Exception {
		// Replaces the still image with the MJPEG address and type 1, so the capture takes a frame
		// from the stream.
		WebcamStorage.saveWebcam("Custom0", 0, "Harbour", server.url("/mjpeg"), 1);
		File folder = TimeLapseRulesTest.startRecording("1", 0, "20", 1);
		long before = System.currentTimeMillis();
		assertTrue(TimeLapseRulesTest.fireAlarm());

		Bitmap image = BitmapFactory.decodeFile(new File(folder, "image_0001.jpg").getPath());
		// The frame saved as image_0001.jpg is 320 wide.
		assertEquals(320, image.getWidth());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30000);
		// The notification text ends with "(1/3)": the first of three images.
		assertTrue(shadowOf(notification).getContentText().toString().endsWith("(1/3)"));
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The next alarm comes no earlier than 20 minutes (1,200,000 ms) after the time taken
		// before the alarm fired.
		assertTrue(next.triggerAtTime >= before + 20 * 60 * 1000L);
		assertEquals(TimeLapseBroadcastReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void timeLapseGroupPlaysFramesAndRemoveTimeLapseDeletesIt() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "WorldWebcams/timelapse/Harbour");
		folder.mkdirs();
		// Three 160×120 frames in red 80, 160 and 240 are written as image_0001 to image_0003.jpg
		// in the folder the TimeLapse group reads.
		for (int i = 1; i <= 3; i++) {
			Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.rgb(80 * i, 0, 0));
			try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("image_%04d.jpg", i)))) {
				frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		WorldWebcamsActivity main = startMain("TimeLapse");
		TestSupport.waitFor(() -> main.getTimeLapseLayout().getVisibility() == View.VISIBLE);
		Spinner spinner = main.findViewById(R.id.spinner);
		View item = spinner.getAdapter().getDropDownView(0, null, spinner);
		assertEquals("Harbour", ((TextView) item.findViewById(R.id.TextView)).getText().toString());
		// The drop-down icon for the recording is 96 pixels high.
		assertEquals(96, ((android.widget.ImageView) item.findViewById(R.id.ImageView)).getDrawable().getIntrinsicHeight());

		TimeLapseView view = main.findViewById(R.id.TimeLapseView);
		View controls = main.findViewById(R.id.AnimationControls);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// Drawing once lays out the fit scale; clicking the second zoom control must make the
		// scale larger.
		float fit = scaleOf(view);
		((ViewGroup) controls.findViewById(R.id.ZoomControls)).getChildAt(1).performClick();
		view.draw(canvas);
		assertTrue(scaleOf(view) > fit);
		// Next is disabled while the frames play; after pausing, Next goes to image 2. Two steps
		// back reach image 1 and then wrap to image 3.
		assertFalse(controls.findViewById(R.id.NextButton).isEnabled());
		controls.findViewById(R.id.PlayPauseButton).performClick();
		controls.findViewById(R.id.NextButton).performClick();
		assertTrue(view.getImageFileName().endsWith("image_0002.jpg"));
		controls.findViewById(R.id.PreviousButton).performClick();
		controls.findViewById(R.id.PreviousButton).performClick();
		assertTrue(view.getImageFileName().endsWith("image_0003.jpg"));

		// Removing the time lapse deletes its folder and empties the spinner.
		clickContextItem(view, R.string.menu_remove_time_lapse);
		assertFalse(folder.exists());
		assertEquals(0, spinner.getAdapter().getCount());
		main.findViewById(R.id.GroupButton).performClick();
		// The position of TimeLapse among the group values is the row clicked. With no recordings
		// left, picking it shows timelapse_no_record_msg.
		int timeLapse = java.util.Arrays.asList(WebcamGroups.getGroupValues()).indexOf("TimeLapse");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, timeLapse, timeLapse);
		TestSupport.waitFor(() -> true);
		assertEquals(main.getString(R.string.timelapse_no_record_msg),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	private static float scaleOf(TimeLapseView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// values[0] is the matrix's horizontal scale.
		return values[0];
	}

	/**
	 * Stores the group and webcam 0 as the default before the activity is built, so it opens on
	 * that group.
	 */
	static WorldWebcamsActivity startMain(String group) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preference_default_webcam_group", group).putString("preference_default_webcam", "0").commit();
		return Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
	}

	static void fill(TimeLapseActivity screen, String duration, int durationUnit, String frequency, int frequencyUnit) {
		((EditText) screen.findViewById(R.id.timelapse_recording_duration_text)).setText(duration);
		((Spinner) screen.findViewById(R.id.timelapse_recording_duration_spinner)).setSelection(durationUnit);
		((EditText) screen.findViewById(R.id.timelapse_recording_frequency_text)).setText(frequency);
		((Spinner) screen.findViewById(R.id.timelapse_recording_frequency_spinner)).setSelection(frequencyUnit);
		// Lets the screen update its derived text after the spinner selections.
		TestSupport.waitFor(() -> true);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void clickContextItem(View view, int title) {
		// The context menu appears as the latest dialog, and its rows are matched against the
		// string of the given resource.
		assertTrue(view.showContextMenu());
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = view.getResources().getString(title);
		for (int i = 0; i < list.getCount(); i++) {
			if (wanted.equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(null, i, i);
				TestSupport.waitFor(() -> true);
				return;
			}
		}
		// Fails with the wanted text when no row matches.
		throw new AssertionError("no context item " + wanted);
	}
}
