/*
 * Refreshes the wallpaper from a chosen webcam as a started service. Each start runs checkRefresh,
 * which reads "wallpaperPrefs" and then does one of three things: hands off to
 * WallpaperChangedReceiver, starts a WallpaperTask download into the app's files directory, or
 * stops the service. When a download was started, the service stays up until applyWallpaper runs.
 * applyWallpaper sets the downloaded file as the wallpaper, marks "wallpaperSet", may post a
 * notification, and then stops the service.
 */
package com.syveria.android.worldwebcams.service;

import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.WallpaperTask;
import com.syveria.android.worldwebcams.activity.WallpaperActivity;
import com.syveria.android.worldwebcams.receiver.WallpaperChangedReceiver;
import com.syveria.android.worldwebcams.storage.WallpaperUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WallpaperService extends Service {

    /**
     * Starts at 1 and grows with each notification, so notifications from this instance don't
     * replace each other; it goes back to 1 when the service is recreated.
     */
    private int notificationId = 1;

    private void showNotification(CharSequence text) {
        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notif_channel")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId++, builder.build());
    }

    private String getWallpaperPath() {
        // Used both as the download target and as the file applyWallpaper reads, so the two always
        // match.
        return getFilesDir().getAbsolutePath() + File.separator + "wallpaper.jpg";
    }

    /**
     * "wallpaperWaitTime" gates runs: nothing happens before it passes, and 0 means no refresh has
     * been scheduled yet. A run that starts no download stops the service.
     */
    private void checkRefresh() {
        SharedPreferences wallpaperInfo = getSharedPreferences(
                "wallpaperPrefs", MODE_PRIVATE);
        long nextRefresh = wallpaperInfo.getLong("wallpaperWaitTime", 0);
        // The comparison is strict: a run at exactly the stored time is treated like one before it
        // and stops the service.
        if (System.currentTimeMillis() > nextRefresh) {
            boolean refreshOn = wallpaperInfo.getBoolean("refreshEnabled",
                    false);
            boolean wifiOnly = wallpaperInfo.getBoolean("wifiOnly", false);
            // Only the combination of refresh on, Wi-Fi-only on and no Wi-Fi connection skips the
            // download; with refresh off, the Wi-Fi setting is ignored.
            if (!refreshOn
                    || !wifiOnly
                    || WallpaperUtils
                    .isWifiConnected(this)) {
                WallpaperManager wallpaperManager = WallpaperManager
                        .getInstance(this);
                // WallpaperManager returns non-null info only when a live wallpaper is set, not a
                // static image.
                boolean wallpaperChanged = (wallpaperManager
                        .getWallpaperInfo() != null);
                // After the hand-off to WallpaperChangedReceiver, control falls through to
                // finishService, so no download is started.
                if (wallpaperChanged && nextRefresh > 0) {
                    WallpaperChangedReceiver wallpaperReceiver = new WallpaperChangedReceiver();
                    wallpaperReceiver.onReceive(this, null);
                } else {
                    // postpone further runs by 10 seconds while downloading
                    SharedPreferences.Editor sharedPrefsEditor = wallpaperInfo
                            .edit();
                    // For example, at now = 2,000,000 this stores 2,010,000; a start at 2,004,000
                    // then fails the check above and stops the service.
                    sharedPrefsEditor.putLong("wallpaperWaitTime",
                            System.currentTimeMillis() + (10 * 1000));
                    sharedPrefsEditor.commit();
                    downloadWallpaper();
                    // the service keeps running until applyWallpaper() stops it
                    return;
                }
            }
        }
        // Reached when the wait time is still ahead, when the Wi-Fi condition blocks the run, or
        // after the hand-off to WallpaperChangedReceiver.
        finishService();
    }

    private void downloadWallpaper() {
        SharedPreferences webcamInfo = getSharedPreferences("wallpaperPrefs", MODE_PRIVATE);
        String webcamURL = WebcamGroupUtils.getWebcamUrl(webcamInfo.getString("group", "NorthAmerica"),
                webcamInfo.getInt("webcam", 0));
        String wallpaperPath = getWallpaperPath();
        WallpaperTask wallpaperTask = new WallpaperTask(this);
        wallpaperTask.execute(webcamURL, wallpaperPath);
    }

    private void finishService() {
        // stopSelf() without a start id stops the service however many starts it has received.
        stopSelf();
    }

    public void applyWallpaper(String fileLocation) {
        // fileLocation only decides whether to apply; the bytes always come from
        // getWallpaperPath().
        if (fileLocation != null && fileLocation.startsWith("file:")) {
            FileInputStream iStream = null;

            try {
                iStream = new FileInputStream(getWallpaperPath());
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setStream(iStream);
                SharedPreferences wallpaperInfo = getSharedPreferences(
                        "wallpaperPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = wallpaperInfo.edit();
                // Written only after setStream succeeds; a missing file or an I/O error is dropped
                // silently and leaves the flag as it was.
                editor.putBoolean("wallpaperSet", true);
                editor.commit();
                boolean refreshOn = wallpaperInfo.getBoolean("refreshEnabled", false);
                boolean notificationOn = wallpaperInfo.getBoolean("refreshNotif", false);
                // A notification needs both the refresh option and the notification option.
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
        // The service stops whether or not the wallpaper was applied.
        finishService();
    }

    public WallpaperService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        checkRefresh();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkRefresh();
        // START_STICKY asks the system to recreate the service if its process is killed.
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
