/*
 * Wallpaper settings screen built on WallpaperPrefsActivity. createSettings fills the form from
 * the "wallpaperPrefs" preferences, with intent extras overriding the group and webcam, and the
 * set button writes the form back to those preferences. After saving, it schedules the wallpaper
 * refresh and turns the boot receiver on or off depending on whether a refresh was scheduled, then
 * closes.
 */
package com.syveria.android.worldwebcams.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.receiver.StartAtBootServiceReceiver;
import com.syveria.android.worldwebcams.storage.WallpaperUtils;

public class WallpaperActivity extends WallpaperPrefsActivity {

    private class SetWallpaperListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // readSettings reads the views, so the values saved are the ones currently on screen.
            Settings settings = readSettings();

            SharedPreferences preferences = getSharedPreferences("wallpaperPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("group", settings.getGroup());
            editor.putInt("webcam", settings.getWebcam());
            editor.putBoolean("refreshEnabled", settings.isRefreshEnabled());
            editor.putBoolean("wifiOnly", settings.isWifiOnly());
            editor.putInt("refreshHour", settings.getRefreshHour());
            editor.putInt("refreshMinute", settings.getRefreshMinute());
            editor.putBoolean("refreshNotif", settings.isRefreshNotif());
            // Reset the wallpaper wait time
            editor.putLong("wallpaperWaitTime", 0);

            // commit writes synchronously, so the new values are stored before
            // scheduleWallpaperRefresh runs.
            editor.commit();

            Analytics.logEvent(Analytics.EventCategory.WALLPAPER, "webcam", settings.getGroup() + "_" + settings.getWebcam(), null);

            boolean isSchedule = WallpaperUtils.scheduleWallpaperRefresh(WallpaperActivity.this);

            // The boot receiver is enabled only when scheduleWallpaperRefresh returns true and is
            // disabled otherwise. DONT_KILL_APP keeps the app's process running through the
            // change.
            ComponentName receiver = new ComponentName(WallpaperActivity.this, StartAtBootServiceReceiver.class);
            PackageManager packageManager = WallpaperActivity.this.getPackageManager();
            packageManager.setComponentEnabledSetting(receiver, isSchedule ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            Toast.makeText(WallpaperActivity.this, R.string.menu_wallpaper_success, Toast.LENGTH_LONG).show();

            WallpaperActivity.this.finish();
        }
    }

    /**
     * Called by the base class's onCreate to fill the form. The group and webcam extras are
     * checked separately, so an intent with only one of them takes the other from preferences.
     * Refresh defaults to off, at 01:00. The last two arguments, frameWidget and
     * refreshButtonWidget, are always false here.
     */
    @Override
    protected Settings createSettings() {
        SharedPreferences preferences = getSharedPreferences("wallpaperPrefs", MODE_PRIVATE);

        String group;
        int webcam;
        boolean refreshEnabled;
        boolean wifiOnly;
        int refreshHour;
        int refreshMinute;
        boolean refreshNotif;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("group") ) {
            group = intent.getStringExtra("group");
        } else {
            group = preferences.getString("group", "NorthAmerica");
        }
        if (intent != null && intent.hasExtra("webcam") ) {
            webcam = intent.getIntExtra("webcam", 0);
        } else {
            webcam = preferences.getInt("webcam", 0);
        }
        refreshEnabled = preferences.getBoolean("refreshEnabled", false);
        wifiOnly = preferences.getBoolean("wifiOnly", false);
        refreshHour = preferences.getInt("refreshHour", 1);
        refreshMinute = preferences.getInt("refreshMinute", 0);
        refreshNotif = preferences.getBoolean("refreshNotif", false);

        return new Settings(group, webcam, refreshEnabled, wifiOnly, refreshHour, refreshMinute, refreshNotif, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate, which sets the content view that holds this button.
        Button setButton = findViewById(R.id.wallpaper_set_button);
        setButton.setOnClickListener(new SetWallpaperListener());
    }
}
