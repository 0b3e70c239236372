/*
 * Configuration screen for a home-screen or lock-screen app widget, built on the wallpaper
 * settings form. The host's options tell it which kind of widget it is configuring. Each setting
 * is stored in the "widgetPrefs" file under a key made of a name plus the widget id, so several
 * widgets keep separate settings. Saving writes these keys, updates the widget at once and returns
 * RESULT_OK with the id. Leaving any other way keeps the RESULT_CANCELED set at the start of
 * onCreate.
 */
package com.syveria.android.worldwebcams.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.receiver.WorldWebcamsAppWidgetProvider;

public class AppWidgetActivity extends WallpaperPrefsActivity {
	/**
	 * Read from the launching intent in onCreate; it suffixes every preference key, so widget 42
	 * stores its group under "group42".
	 */
	private int widgetId;
	/**
	 * True when the host placed the widget on the lock screen; it changes some defaults and which
	 * controls are shown.
	 */
	private boolean isKeyguard = false;
	
	private class SaveButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			Settings settings = readSettings();
			
			SharedPreferences prefs = getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("group" + widgetId, settings.getGroup());
			editor.putInt("webcam" + widgetId, settings.getWebcam());
			editor.putBoolean("refreshEnabled" + widgetId, settings.isRefreshEnabled());
			editor.putBoolean("wifiOnly" + widgetId, settings.isWifiOnly());
			editor.putInt("refreshHour" + widgetId, settings.getRefreshHour());
			editor.putInt("refreshMinute" + widgetId, settings.getRefreshMinute());
			editor.putBoolean("refreshNotif" + widgetId, settings.isRefreshNotif());
			editor.putBoolean("frame" + widgetId, settings.getFrameWidget());
			editor.putBoolean("refreshButton" + widgetId, settings.getRefreshButtonWidget());
			// widgetSet marks that this widget has been configured, and widgetWaitTime restarts at
			// 0 for each new configuration.
			editor.putBoolean("widgetSet" + widgetId, true);
			editor.putBoolean("keyguard" + widgetId, isKeyguard);
			editor.putLong("widgetWaitTime" + widgetId, 0L);
			// commit writes synchronously, so the new values are on disk before updateWidget runs.
			editor.commit();
			
			Analytics.logEvent(Analytics.EventCategory.WIDGET, "webcam", settings.getGroup() + "_" + settings.getWebcam(), null);
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppWidgetActivity.this);
			WorldWebcamsAppWidgetProvider.updateWidget(AppWidgetActivity.this, appWidgetManager, widgetId);
			
			// The host matches the result to the widget through EXTRA_APPWIDGET_ID; RESULT_OK
			// confirms the placement.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}
	
	@Override
	protected Settings createSettings() {
		SharedPreferences prefs = getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
		
		String group = prefs.getString("group" + widgetId, "NorthAmerica");
		int webcam = prefs.getInt("webcam" + widgetId, 1);
		boolean refreshEnabled = prefs.getBoolean("refreshEnabled" + widgetId, false);
		boolean wifiOnly = prefs.getBoolean("wifiOnly" + widgetId, false);
		int refreshHour = prefs.getInt("refreshHour" + widgetId, 1);
		int refreshMinute = prefs.getInt("refreshMinute" + widgetId, 0);
		boolean refreshNotif = prefs.getBoolean("refreshNotif" + widgetId, false);
		boolean frame = prefs.getBoolean("frame" + widgetId, !isKeyguard);
		boolean refreshButton = prefs.getBoolean("refreshButton" + widgetId, isKeyguard);
		return new Settings(group, webcam, 
				refreshEnabled, wifiOnly, refreshHour, refreshMinute, refreshNotif,
				frame, refreshButton);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, so pressing back or finishing without saving tells the host to drop the
		// widget.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
		}
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// widgetId and isKeyguard are worked out before super.onCreate, because createSettings
		// reads both.
		Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
		
		// A missing category gives -1, which is treated as a home-screen widget.
		int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
		isKeyguard = (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		
		super.onCreate(savedInstanceState);
	
		Button button = findViewById(R.id.wallpaper_set_button);
		button.setText(R.string.widget_set_button);
		button.setOnClickListener(new SaveButtonListener());
		
		findViewById(R.id.widget_frame).setVisibility(View.VISIBLE);
		findViewById(R.id.widget_refresh_button).setVisibility(View.VISIBLE);
		
		// Scheduled refresh, wifi-only and notification controls are hidden for lock-screen
		// widgets; their stored values keep the createSettings defaults.
		if (isKeyguard) {
			findViewById(R.id.wallpaper_auto_refresh).setVisibility(View.GONE);
			findViewById(R.id.wallpaper_wifi_only_label).setVisibility(View.GONE);
			findViewById(R.id.wallpaper_wifi_checkBox).setVisibility(View.GONE);
			findViewById(R.id.wallpaper_refresh_label).setVisibility(View.GONE);
			findViewById(R.id.wallpaper_timePicker).setVisibility(View.GONE);
			findViewById(R.id.wallpaper_refresh_notif_label).setVisibility(View.GONE);
			findViewById(R.id.wallpaper_notif_checkBox).setVisibility(View.GONE);
		}
	}
}
