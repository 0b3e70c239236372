/*
 * Reschedules the wallpaper refresh through WallpaperUtils on any broadcast it receives; the
 * intent's action is not checked.
 */
package com.syveria.android.worldwebcams.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syveria.android.worldwebcams.storage.WallpaperUtils;

public class StartAtBootServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    WallpaperUtils.scheduleWallpaperRefresh(context);
  }
}
