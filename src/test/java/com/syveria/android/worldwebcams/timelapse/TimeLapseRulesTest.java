package com.syveria.android.worldwebcams.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.TimeLapseActivity;
import com.syveria.android.worldwebcams.service.TimeLapseJobService;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TimeLapseRulesTest {

	static File startRecording(String duration, int durationUnit, String frequency, int frequencyUnit) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLapseActivity.class)
				.putExtra("group", "Custom0").putExtra("webcam", 0);
		TimeLapseActivity screen = Robolectric.buildActivity(TimeLapseActivity.class, intent).setup().get();
		TimeLapseJobsTest.fill(screen, duration, durationUnit, frequency, frequencyUnit);
		screen.findViewById(R.id.timelapse_save_button).performClick();
		return new File(RuntimeEnvironment.getApplication().getSharedPreferences("timeLapsePrefs", 0).getString("folder", ""));
	}

	static TimeLapseJobService fireAlarm() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		TestSupport.waitFor(() -> true);
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(200);
		assertNotNull(job);
		assertEquals(TimeLapseJobService.class.getName(), job.getService().getClassName());
		TimeLapseJobService service = Robolectric.setupService(TimeLapseJobService.class);
		service.onStartJob(null);
		TestSupport.waitFor(() -> shadowOf(service).getIsJobFinished());
		return service;
	}
}
