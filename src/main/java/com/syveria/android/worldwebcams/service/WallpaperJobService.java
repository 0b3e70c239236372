/*
 * Refreshes the device wallpaper from a chosen webcam as a scheduled job. onStartJob checks the
 * "wallpaperPrefs" wait time and Wi-Fi setting. It then either hands off to
 * WallpaperChangedReceiver when a live wallpaper is set, or moves the wait time forward and starts
 * a WallpaperJobTask that downloads the webcam image to a fixed file. applyWallpaper sets that
 * file as the wallpaper, records it, may post a notification, and ends the job through the stored
 * JobParameters.
 */
package com.syveria.android.worldwebcams.service;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.WallpaperJobTask;
import com.syveria.android.worldwebcams.activity.WallpaperActivity;
import com.syveria.android.worldwebcams.receiver.WallpaperChangedReceiver;
import com.syveria.android.worldwebcams.storage.WallpaperUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WallpaperJobService extends JobService {
    /**
     * Grows with each notification, so notifications posted by this instance get distinct ids and
     * none replaces an earlier one.
     */
    private int notificationId = 1;
    /**
     * Kept so applyWallpaper can finish the job later; each onStartJob overwrites it.
     */
    JobParameters jobParams;

    public WallpaperJobService() {
    }

    private void showNotification(CharSequence text) {
        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notif_channel")
                .setSmallIcon(R.drawable.notif_icon).setContentText(text).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId++, builder.build());
    }

    private String getWallpaperPath() {
        // Both the download target and the file read back in applyWallpaper come from here, so the
        // two always match.
        return getFilesDir().getAbsolutePath() + File.separator + "wallpaper.jpg";
    }

    private void downloadWallpaper() {
        SharedPreferences webcamInfo = getSharedPreferences("wallpaperPrefs", MODE_PRIVATE);
        String webcamURL = WebcamGroupUtils.getWebcamUrl(webcamInfo.getString("group", "NorthAmerica"),
                webcamInfo.getInt("webcam", 0));
        String wallpaperPath = getWallpaperPath();
        WallpaperJobTask wallpaperJobTask = new WallpaperJobTask(this);
        wallpaperJobTask.execute(webcamURL, wallpaperPath);
    }

    public void applyWallpaper(String fileLocation) {
        // The argument only decides whether to apply; the stream is always opened on
        // getWallpaperPath(), not on fileLocation.
        if (fileLocation != null && fileLocation.startsWith("file:")) {
            FileInputStream iStream = null;

            try {
                iStream = new FileInputStream(getWallpaperPath());
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setStream(iStream);
                SharedPreferences wallpaperInfo = getSharedPreferences("wallpaperPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = wallpaperInfo.edit();
                // Reached only after setStream returns; if opening or setting the file throws, the
                // exception is dropped, the flag is left as it was and no notification is shown.
                editor.putBoolean("wallpaperSet", true);
                editor.commit();
                boolean refreshOn = wallpaperInfo.getBoolean("refreshEnabled", false);
                boolean notificationOn = wallpaperInfo.getBoolean("refreshNotif", false);
                // A notification needs both refresh and its notification option enabled.
                if (refreshOn && notificationOn) {
                    CharSequence text = getResources().getString(R.string.wallpaper_refresh_notif);
                    showNotification(text);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (iStream != null) {
                        iStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        // Runs whether or not the wallpaper was applied; false means the job is not rescheduled as
        // a retry.
        jobFinished(jobParams, false);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        SharedPreferences wallpaperInfo = getSharedPreferences("wallpaperPrefs", MODE_PRIVATE);
        long nextRefresh = wallpaperInfo.getLong("wallpaperWaitTime", 0);
        // A stored wait time of 0 lets the first run through, while a time still in the future
        // makes the run end at once with false.
        if (System.currentTimeMillis() > nextRefresh) {
            boolean refreshOn = wallpaperInfo.getBoolean("refreshEnabled", false);
            boolean wifiOnly = wallpaperInfo.getBoolean("wifiOnly", false);
            // The run is skipped only when refresh and Wi-Fi-only are both on and Wi-Fi is not
            // connected; with refresh off, any network is used.
            if (!refreshOn || !wifiOnly || WallpaperUtils.isWifiConnected(this)) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                // getWallpaperInfo is non-null only when a live wallpaper is set, not a static
                // image.
                boolean wallpaperChanged = (wallpaperManager.getWallpaperInfo() != null);
                // A live wallpaper plus an earlier scheduled refresh hands off to
                // WallpaperChangedReceiver with a null Intent, and the job returns false as
                // already done.
                if (wallpaperChanged && nextRefresh > 0) {
                    WallpaperChangedReceiver wallpaperReceiver = new WallpaperChangedReceiver();
                    wallpaperReceiver.onReceive(this, null);
                } else {
                    // postpone further runs by 10 seconds while downloading
                    SharedPreferences.Editor sharedPrefsEditor = wallpaperInfo.edit();
                    // For example, at now = 1,000,000 this stores 1,010,000, so a job run at
                    // 1,005,000 does nothing.
                    sharedPrefsEditor.putLong("wallpaperWaitTime", System.currentTimeMillis() + (10 * 1000));
                    sharedPrefsEditor.commit();
                    downloadWallpaper();
                    // the job keeps running until applyWallpaper() finishes it
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule the job after it is stopped.
        return false;
    }

}
