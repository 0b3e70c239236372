/*
 * Takes one time-lapse image per start and re-arms itself with an alarm until the stored end time
 * passes. Each start calls scheduleNextCapture, which reads the session from the "timeLapsePrefs"
 * preferences. If the end time is still ahead, it calls downloadNextImage and sets an exact alarm
 * that starts this service again after the stored interval; otherwise it ends the session through
 * TimeLapseUtils.stopTimeLapse. downloadNextImage advances the saved image index and passes the
 * webcam URL and a numbered file name to a TimeLapseTask.
 */
package com.syveria.android.worldwebcams.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.syveria.android.worldwebcams.TimeLapseTask;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;

import java.text.NumberFormat;

public class TimeLapseService extends Service {

    private void scheduleNextCapture() {
        // get shared preferences
        SharedPreferences timeLapseSharedPref = getSharedPreferences("timeLapsePrefs", MODE_PRIVATE);
        // A missing end time reads as 0, so it counts as already passed and stops the session.
        boolean makeNextImage = (timeLapseSharedPref.getLong("endTimeMillisec", 0) > System.currentTimeMillis());
        if (makeNextImage) {
            downloadNextImage();

            // schedule next time lapse service run
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Request code 0 and an equal Intent give an equal PendingIntent, so setting the
                // alarm again replaces the pending one instead of adding a second.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, TimeLapseService.class), 0);
                AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The interval defaults to one hour.
                long interval = timeLapseSharedPref.getLong("intervalMillisec", AlarmManager.INTERVAL_HOUR);
                // For example, with no stored interval the next start is now + 3,600,000 ms.
                long nextTime = System.currentTimeMillis() + interval;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Wakes up the device in Idle Mode
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
                } else {
                    alarms.setExact(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
                }
            }
        } else {
            TimeLapseUtils.stopTimeLapse(this);
        }
    }


    private void downloadNextImage() {
        SharedPreferences timeLapseSharedPref = getSharedPreferences("timeLapsePrefs", MODE_PRIVATE);
        // get webcam url
        String webcamUrl = WebcamGroupUtils.getWebcamUrl(
                timeLapseSharedPref.getString("group", "NorthAmerica"), timeLapseSharedPref.getInt("webcam", 0));
        // get folder for time lapse session
        String folder = timeLapseSharedPref.getString("folder", "");
        // get current image index
        int imgIndex = timeLapseSharedPref.getInt("imageIndex", 0);
        // update image index - will be used for next download
        SharedPreferences.Editor editor = timeLapseSharedPref.edit();
        // The index is incremented and committed before the download starts, so a session with no
        // stored index begins at image 1, and the next run gets a new number even if this download
        // fails.
        imgIndex++;
        editor.putInt("imageIndex", imgIndex);
        editor.commit();
        // format index & generate file name
        NumberFormat f = NumberFormat.getInstance();
        // Grouping is off and at least four digits are kept, so index 7 gives folder +
        // "/image_0007.jpg" and 12345 gives "image_12345.jpg", not "12,345".
        f.setMinimumIntegerDigits(4);
        f.setGroupingUsed(false);
        String filename = folder + "/image_" + f.format(imgIndex) + ".jpg";

        TimeLapseTask timeLapseTask = new TimeLapseTask(this);
        timeLapseTask.execute(webcamUrl, filename);
    }


    public TimeLapseService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        scheduleNextCapture();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleNextCapture();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
