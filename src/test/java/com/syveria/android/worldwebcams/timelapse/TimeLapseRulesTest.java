/*
 * Checks the time-lapse rules under Robolectric against a loopback webcam server started for each
 * test: how duration and frequency become an image count, when recording starts and stops, and the
 * order in which the viewer plays saved frames. Tests drive TimeLapseActivity and read the results
 * from the shadow AlarmManager, the timeLapsePrefs preferences, the capture folder and the view.
 * Captures never happen on their own: fireAlarm triggers each one by sending the next scheduled
 * alarm and then running TimeLapseJobService itself.
 */
package com.syveria.android.worldwebcams.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TimePicker;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.TimeLapseView;
import com.syveria.android.worldwebcams.activity.TimeLapseActivity;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.service.TimeLapseJobService;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import webcamserver.StandInWebcamServer;

@RunWith(RobolectricTestRunner.class)
public class TimeLapseRulesTest {
	private StandInWebcamServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInWebcamServer.start(0);
		// Saved as group Custom0, index 0, which is the webcam that openSetup's extras select; its
		// URL points at the server's generated JPEG.
		WebcamStorage.saveWebcam("Custom0", 0, "Harbour", server.url("/image.jpg"), 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void imageCountFollowsDurationAndFrequencyAndLargeCountsAskFirst() {
		TimeLapseActivity screen = openSetup();
		// Each row holds duration text, duration unit, frequency text, frequency unit and expected
		// count. Unit 0 is hours (the end-time test shows this), which makes unit 1 minutes and
		// unit 2 seconds. One hour every minute gives 60. Ninety seconds every minute gives 2 and
		// 59 seconds gives 1, so a partial interval rounds up. An empty duration or frequency
		// counts as 1 (60/5 = 12, and 2 hours every minute = 120). A zero frequency also counts as
		// 1 (10 seconds every second = 10).
		String[][] cases = {{"1", "0", "1", "1", "60"}, {"90", "2", "1", "1", "2"}, {"59", "2", "1", "1", "1"},
				{"", "0", "5", "1", "12"}, {"2", "0", "", "1", "120"}, {"10", "2", "0", "2", "10"}};
		for (String[] c : cases) {
			TimeLapseJobsTest.fill(screen, c[0], Integer.parseInt(c[1]), c[2], Integer.parseInt(c[3]));
			assertEquals(Arrays.toString(c), "Number of images: " + c[4], TimeLapseJobsTest.text(screen, R.id.timelapse_desc));
		}
		// One hour every second is 3600 images, so saving must ask first, quote the count and
		// schedule nothing until the dialog is accepted.
		TimeLapseJobsTest.fill(screen, "1", 0, "1", 2);
		screen.findViewById(R.id.timelapse_save_button).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("3600"));
		assertNull(alarms().getNextScheduledAlarm());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> alarms().getNextScheduledAlarm() != null);
		assertEquals(3600, prefs().getInt("imageCount", 0));
	}

	@Test
	public void captureStopsAtEndTimeAfterTheCountedImages() throws Exception {
		File folder = startRecording("2", 2, "1", 2);
		assertTrue(fireAlarm());
		assertTrue(fireAlarm());
		// Sleeps until 50 ms past the stored end time, never for a negative time, so the third
		// alarm finds the recording over and captures nothing.
		Thread.sleep(Math.max(0, prefs().getLong("endTimeMillisec", 0) - System.currentTimeMillis() + 50));
		assertFalse(fireAlarm());
		// Images are numbered from 1 with four digits; sorting removes File.list's unspecified
		// order.
		assertEquals(Arrays.asList("image_0001.jpg", "image_0002.jpg"), Arrays.asList(folder.list()).stream().sorted().toList());
		assertEquals(2, prefs().getInt("imageCount", 0));
		assertFalse(prefs().getBoolean("running", true));
		assertNull(alarms().getNextScheduledAlarm());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(30000));
	}

	@Test
	public void laterStartTimeArmsFirstAlarmThenAndEndsDurationAfterIt() {
		TimeLapseActivity screen = openSetup();
		Calendar start = Calendar.getInstance();
		// A time one hour ago has already passed today, so the first alarm must fall at that time
		// tomorrow, which is what the day added below expects.
		start.add(Calendar.HOUR_OF_DAY, -1);
		((CheckBox) screen.findViewById(R.id.timelapse_start_now_checkBox)).setChecked(false);
		TimePicker picker = screen.findViewById(R.id.timelapse_start_timePicker);
		assertTrue(picker.isEnabled());
		picker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(start.get(Calendar.MINUTE));
		TimeLapseJobsTest.fill(screen, "2", 0, "10", 1);
		screen.findViewById(R.id.timelapse_save_button).performClick();
		start.add(Calendar.DAY_OF_YEAR, 1);
		long trigger = alarms().getNextScheduledAlarm().triggerAtTime;
		// Compares whole minutes only, because the picker sets just the hour and minute while
		// start keeps the current seconds.
		assertEquals(start.getTimeInMillis() / 60000, trigger / 60000);
		// The end is the first trigger plus the 2-hour duration.
		assertEquals(trigger + 2 * 3600 * 1000L, prefs().getLong("endTimeMillisec", 0));
	}

	@Test
	public void framesPlayInNumberOrderHoldingTheLastBeforeWrapping() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "WorldWebcams/timelapse/Harbour");
		folder.mkdirs();
		// Written out of order as real JPEGs; the empty image_0003 and notes.txt must never be
		// shown.
		for (String name : new String[] {"image_0010.jpg", "image_0002.jpg", "image_0001.jpg"}) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
				Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		new File(folder, "image_0003.jpg").createNewFile();
		new File(folder, "notes.txt").createNewFile();
		WorldWebcamsActivity main = TimeLapseJobsTest.startMain("TimeLapse");
		TimeLapseView view = main.findViewById(R.id.TimeLapseView);
		TestSupport.waitFor(view::isImageLoaded);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			view.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
			shown.add(new File(view.getImageFileName()).getName());
			// Moving the shadow clock just past one frame duration makes the next draw advance to
			// the next frame.
			ShadowSystemClock.advanceBy(Duration.ofMillis(view.getFrameDuration() + 1));
		}
		// 0010 is drawn three times, two more than the other frames, before the loop returns to
		// 0001.
		assertEquals(Arrays.asList("image_0001.jpg", "image_0002.jpg", "image_0010.jpg", "image_0010.jpg",
				"image_0010.jpg", "image_0001.jpg"), shown);
	}

	private static TimeLapseActivity openSetup() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLapseActivity.class)
				.putExtra("group", "Custom0").putExtra("webcam", 0);
		return Robolectric.buildActivity(TimeLapseActivity.class, intent).setup().get();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("timeLapsePrefs", 0);
	}

	static File startRecording(String duration, int durationUnit, String frequency, int frequencyUnit) {
		TimeLapseActivity screen = openSetup();
		TimeLapseJobsTest.fill(screen, duration, durationUnit, frequency, frequencyUnit);
		screen.findViewById(R.id.timelapse_save_button).performClick();
		return new File(prefs().getString("folder", ""));
	}

	/**
	 * Needs a scheduled alarm, or getNextScheduledAlarm gives null and this throws. Returns
	 * whether the job began a capture and, if it did, waits until the service reports the job
	 * finished.
	 */
	static boolean fireAlarm() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		alarms().getNextScheduledAlarm().operation.send();
		TestSupport.waitFor(() -> true);
		// The alarm must have queued job 200 for TimeLapseJobService; the service is then started
		// here, because Robolectric does not run scheduled jobs.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(200);
		assertEquals(TimeLapseJobService.class.getName(), job.getService().getClassName());
		TimeLapseJobService service = Robolectric.setupService(TimeLapseJobService.class);
		boolean capturing = service.onStartJob(null);
		TestSupport.waitFor(() -> !capturing || shadowOf(service).getIsJobFinished());
		return capturing;
	}
}
