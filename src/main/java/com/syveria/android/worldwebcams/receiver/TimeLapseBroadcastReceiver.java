/*
 * Starts time-lapse work when a broadcast arrives. On Lollipop and later it schedules
 * TimeLapseJobService through JobScheduler, needing any network and with a zero override deadline;
 * older versions start TimeLapseService directly.
 */
package com.syveria.android.worldwebcams.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syveria.android.worldwebcams.service.TimeLapseJobService;
import com.syveria.android.worldwebcams.service.TimeLapseService;

/**
 * A broadcast receiver responsible for starting the TimeLapseService
 */
public class TimeLapseBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      ComponentName serviceName = new ComponentName(context, TimeLapseJobService.class);
      // The fixed job id 200 means scheduling again replaces a still-pending job rather than
      // adding a second one.
      JobInfo jobInfo = new JobInfo.Builder(200, serviceName)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setOverrideDeadline(0) //schedule to run immediately
        .build();
      scheduler.schedule(jobInfo);
    } else {
      Intent timeLapseService = new Intent(context, TimeLapseService.class);
      context.startService(timeLapseService);
    }
  }
}
