package com.syveria.android.worldwebcams.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.syveria.android.worldwebcams.TimeLapseJobTask;
import com.syveria.android.worldwebcams.receiver.TimeLapseBroadcastReceiver;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;

import java.text.NumberFormat;

public class TimeLapseJobService extends JobService {
    JobParameters jobParams;

    /**
     * Reads the session settings, claims the next image number and starts the async download into
     * the session folder.
     */
    private void startImageDownload() {
        SharedPreferences timeLapseSharedPref = getSharedPreferences(
                "timeLapsePrefs", MODE_PRIVATE);
        // get webcam url
        String webcamUrl = WebcamGroupUtils.getWebcamUrl(
                timeLapseSharedPref.getString("group", "NorthAmerica"),
                timeLapseSharedPref.getInt("webcam", 0));
        // get folder for time lapse session
        String folder = timeLapseSharedPref.getString("folder", "");
        // get current image index
        int imgIndex = timeLapseSharedPref.getInt("imageIndex", 0);
        // update image index - will be used for next download
        SharedPreferences.Editor editor = timeLapseSharedPref.edit();
        // The index is committed before the download starts, so the first image is 1 and a failed
        // download still uses up its number.
        imgIndex++;
        editor.putInt("imageIndex", imgIndex);
        editor.commit();
        // format index & generate file name
        NumberFormat f = NumberFormat.getInstance();
        // Pads to at least four digits with no grouping: 7 gives "image_0007.jpg" and 12345 gives
        // "image_12345.jpg", not "12,345".
        f.setMinimumIntegerDigits(4);
        f.setGroupingUsed(false);
        String filename = folder + "/image_" + f.format(imgIndex) + ".jpg";

        TimeLapseJobTask timeLapseJobTask = new TimeLapseJobTask(this);
        timeLapseJobTask.execute(webcamUrl, filename);
    }

    /**
     * Passing false means the system does not reschedule this job; the next capture comes from the
     * alarm.
     */
    public void finishJob() {
        jobFinished(jobParams, false);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Kept so finishJob() can report completion for this same job.
        jobParams = jobParameters;

        SharedPreferences timeLapseSharedPref = getSharedPreferences(
                "timeLapsePrefs", MODE_PRIVATE);
        // check if end time > now
        boolean makeNextImage = (timeLapseSharedPref.getLong("endTimeMillisec",
                0) > System.currentTimeMillis());
        // A missing end time reads as 0, so capturing stops unless the end is strictly later than
        // now.
        if (makeNextImage) {
            startImageDownload();
            // schedule next time lapse service run
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Request code 0 and the same receiver intent give the same PendingIntent each
                // run, so each new alarm replaces the pending one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                        0, new Intent(this, TimeLapseBroadcastReceiver.class),
                        0);

                AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The interval defaults to one hour when none is stored.
                long interval = timeLapseSharedPref.getLong(
                        "intervalMillisec", AlarmManager.INTERVAL_HOUR);
                long nextTime = System.currentTimeMillis() + interval;
                // setExact needs API 19 and setExactAndAllowWhileIdle needs API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Wakes up the device in Idle Mode
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            nextTime, pendingIntent);
                } else {
                    alarms.setExact(AlarmManager.RTC_WAKEUP, nextTime,
                            pendingIntent);
                }
            }
        } else {
            TimeLapseUtils.stopTimeLapse(this);
        }
        // while capturing, the job keeps running until finishJob() is called; once stopped it is done
        return makeNextImage;
    }

    /**
     * Returning false means a job stopped by the system is not retried.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
