/*
 * Checks for a WiFi-type connection and schedules wallpaper refreshes: each call asks for one
 * immediate refresh run, then sets or cancels a repeating alarm based on the hour and minute
 * stored in "wallpaperPrefs". The return value tells whether the repeating alarm is active.
 */
package com.syveria.android.worldwebcams.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.syveria.android.worldwebcams.receiver.WallpaperBroadcastReceiver;
import com.syveria.android.worldwebcams.service.WallpaperJobService;
import com.syveria.android.worldwebcams.service.WallpaperService;

public abstract class WallpaperUtils {

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // WiMAX counts as WiFi here, and the network must also report itself connected; no active
        // network gives false.
        return activeInfo != null && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI || activeInfo.getType() == ConnectivityManager.TYPE_WIMAX)
            && activeInfo.isConnected();
    }

    public static boolean scheduleWallpaperRefresh(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 100 is fixed, so scheduling again replaces the pending job. A zero override
            // deadline lets it run right away on any network.
            JobInfo.Builder builder = new JobInfo.Builder(100, new ComponentName(context, WallpaperJobService.class));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setOverrideDeadline(0);
            jobScheduler.schedule(builder.build());
        }
        else {
            context.startService(new Intent(context, WallpaperService.class));
        }

        SharedPreferences prefs = context.getSharedPreferences("wallpaperPrefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("refreshEnabled", false);
        int hour = prefs.getInt("refreshHour", 0);
        int minute = prefs.getInt("refreshMinute", 0);

        boolean active = false;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WallpaperBroadcastReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Zero hours and zero minutes counts as disabled. The period is hour*60+minute minutes in
        // milliseconds: 1 hour 30 minutes gives 90*60000 = 5,400,000.
        if(enabled && (hour > 0 || minute > 0)) {
            long intervalMillisec = (hour * 60 + minute) * 60000;
            // With ELAPSED_REALTIME, a start time of 0 is already past, so the first alarm is due
            // at once. This type does not wake a sleeping device, and inexact timing lets the
            // system batch it.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, intervalMillisec, pendingIntent);
            active = true;
        }
        else {
            // Cancelling matches the PendingIntent by receiver and request code 0, so it removes
            // any alarm set by an earlier call.
            alarmManager.cancel(pendingIntent);
        }

        return active;
    }
}
