/*
 * Starts wallpaper work when a broadcast arrives. On Lollipop and later it schedules
 * WallpaperJobService through JobScheduler to run once any network is available, with no deadline
 * set; older versions start WallpaperService directly.
 */
package com.syveria.android.worldwebcams.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syveria.android.worldwebcams.service.WallpaperJobService;
import com.syveria.android.worldwebcams.service.WallpaperService;

/**
 * A broadcast receiver responsible for starting the WallpaperService
 */
public class WallpaperBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      ComponentName serviceName = new ComponentName(context, WallpaperJobService.class);
      // Job id 100 is fixed, so a new schedule replaces a pending wallpaper job; it is distinct
      // from the time-lapse job's id 200.
      JobInfo jobInfo = new JobInfo.Builder(100, serviceName)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build();
      scheduler.schedule(jobInfo);
    } else {
      Intent wallpaperService = new Intent(context, WallpaperService.class);
      context.startService(wallpaperService);
    }
  }
}
