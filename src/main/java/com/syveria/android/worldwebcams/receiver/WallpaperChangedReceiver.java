/*
 * Checks the wallpaperSet flag in wallpaperPrefs on each broadcast. A true flag is consumed: it is
 * reset to false and nothing else happens, so it excuses exactly one broadcast. A false flag turns
 * refreshing off: the refresh alarm is cancelled and the boot receiver is disabled, so nothing is
 * rescheduled at startup.
 */
package com.syveria.android.worldwebcams.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class WallpaperChangedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences wallpaperPrefs = context.getSharedPreferences("wallpaperPrefs", Context.MODE_PRIVATE);
    if (!wallpaperPrefs.getBoolean("wallpaperSet", false)) {
      //stop the refresh alarm if it's enabled
      if (wallpaperPrefs.getBoolean("refreshEnabled", false)) {
        Intent wallpaperBroadcastIntent = new Intent(context, WallpaperBroadcastReceiver.class);
        // cancel only matches an alarm whose PendingIntent was built from an equal intent with
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, wallpaperBroadcastIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
      }

      //disable the startAtBoot receiver
      ComponentName receiver = new ComponentName(context, StartAtBootServiceReceiver.class);
      PackageManager pm = context.getPackageManager();
      // The setting changes only when the receiver is explicitly enabled; DONT_KILL_APP keeps the
      // running app alive.
      if (pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      }
    } else {
      SharedPreferences.Editor editor = wallpaperPrefs.edit();
      editor.putBoolean("wallpaperSet", false);
      // commit writes synchronously, so the reset is stored before onReceive returns.
      editor.commit();
    }
  }
}
