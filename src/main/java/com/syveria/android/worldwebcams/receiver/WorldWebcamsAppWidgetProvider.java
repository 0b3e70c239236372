/*
 * Drives home-screen widgets that show a webcam image, keeping each widget's settings in
 * widgetPrefs under keys suffixed with its id. updateWidget sets the layout and click intents.
 * Once the widget is set up, it also starts a refresh and schedules the repeating refresh alarm. A
 * refresh hands the webcam URL and a fresh file path to AppWidgetImageTask. displayImage draws a
 * "file:" path onto the widget, or loads a page in a WebcamView, captures it and calls itself with
 * the saved file. The alarm and refresh button send a custom broadcast that onReceive throttles
 * and checks against the Wi-Fi setting before refreshing, and onDeleted removes a widget's files,
 * alarm and settings.
 */
package com.syveria.android.worldwebcams.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

import com.syveria.android.worldwebcams.AppWidgetImageTask;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.WebcamView;
import com.syveria.android.worldwebcams.activity.AppWidgetActivity;
import com.syveria.android.worldwebcams.storage.WallpaperUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class WorldWebcamsAppWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int i = 0; i < appWidgetIds.length; i++) {
      updateWidget(context, appWidgetManager, appWidgetIds[i]);
    }
  }

  /**
   * Both targets are rebound whenever views are built, since each new RemoteViews carries no
   * earlier click intents.
   */
  private static void bindClickIntents(Context context, RemoteViews views, int widgetId) {
    //register click action for refresh button and image
    views.setOnClickPendingIntent(R.id.appwidget_imageView, createActivityIntent(context, widgetId));
    views.setOnClickPendingIntent(R.id.appwidget_refresh, createRefreshIntent(context, widgetId));
  }

  private static PendingIntent createActivityIntent(Context context, int appWidgetId) {
    Intent intent = new Intent(context, AppWidgetActivity.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // The request code is 0 for every widget, so this per-widget data URI keeps each widget's
    // PendingIntent distinct; without it, widgets would share one intent and FLAG_UPDATE_CURRENT
    // would overwrite the id extra.
    intent.setData(Uri.withAppendedPath(Uri.parse("tju://widget/id/"), String.valueOf(appWidgetId)));
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent createRefreshIntent(Context context, int appWidgetId) {
    // Uses the same per-widget data URI; updateWidget and onDeleted cancel the alarm by rebuilding
    // this identical intent.
    Intent refreshIntent = new Intent("com.syveria.android.worldwebcams.APPWIDGET_UPDATE",
      Uri.withAppendedPath(Uri.parse("tju://widget/id/"), String.valueOf(appWidgetId)),
      context, WorldWebcamsAppWidgetProvider.class);
    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    return PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
  }

  private static void showRefreshNotification(Context context, int appWidgetId, CharSequence subtext) {
    PendingIntent pendingIntent = createActivityIntent(context, appWidgetId);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_channel");
    builder.setSmallIcon(R.drawable.notif_icon);
    builder.setContentText(subtext);
    builder.setContentIntent(pendingIntent);
    builder.setPriority(NotificationCompat.PRIORITY_LOW);
    builder.setAutoCancel(true);
    Notification notification = builder.build();

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    // The widget id doubles as the notification id, so each widget has at most one refresh
    // notification, replaced on every refresh.
    notificationManager.notify(appWidgetId, notification);
  }

  private static int getLayoutId(SharedPreferences widgetPrefs, int appWidgetId) {
    // The frame is shown unless it is turned off for this widget.
    boolean displayFrame = widgetPrefs.getBoolean("frame" + appWidgetId, true);
    if (displayFrame) {
      return R.layout.appwidget;
    } else {
      return R.layout.appwidget_no_frame;
    }
  }

  /**
   * As a side effect, it deletes every stored image of this widget before returning a new path, so
   * the current image is gone even if the new one is never written.
   */
  private static String getImageFilePath(Context context, int appWidgetId) {
    File widgetDir = new File(context.getFilesDir(), "widget");
    if (!widgetDir.exists()) {
      widgetDir.mkdir();
    }
    // The trailing underscore keeps widget 1's prefix "widget1_" from matching files of widget 12,
    // which start with "widget12_".
    final String filePrefix = "widget" + appWidgetId + "_";

    //remove any old widget images
    File[] files = widgetDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.startsWith(filePrefix);
      }
    });
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        files [i].delete();
      }
    }
    // The millisecond timestamp makes each path new; a clock reading of 123456 for widget 5 gives
    // widget/widget5_123456.jpg.
    return widgetDir + File.separator + filePrefix + System.currentTimeMillis() + ".jpg";
  }

  private static void refreshWidget(Context context, int appWidgetId) {
    SharedPreferences widgetPrefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
    // An unset widget falls back to group "NorthAmerica" and webcam 0.
    String groupId = widgetPrefs.getString("group" + appWidgetId, "NorthAmerica");
    int webcamId = widgetPrefs.getInt("webcam" + appWidgetId, 0);

    String url = WebcamGroupUtils.getWebcamUrl(groupId, webcamId);
    String fileName = getImageFilePath(context, appWidgetId);

    AppWidgetImageTask task = new AppWidgetImageTask(context, appWidgetId);
    task.execute(url, fileName);
  }

  /**
   * A "file:" value is drawn onto the widget; any other non-null value is loaded as a page in a
   * WebcamView and captured. null, missing and undecodable files are ignored.
   */
  public static void displayImage(String fileName, Context context, int appWidgetId) {
    if (fileName != null) {
      if (fileName.startsWith("file:")) {
        //draw file onto the widget
        String path = fileName.substring(5);
        final File file;
        try {
          file = new File(path);
        } catch (NullPointerException npe) {
          return;
        }
        if (file.exists()) {
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
          SharedPreferences widgetPrefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
          // keyguard only serves as the default for the refresh-button setting below.
          boolean keyguard = widgetPrefs.getBoolean("keyguard" + appWidgetId, false);

          int layoutId = getLayoutId(widgetPrefs, appWidgetId);
          RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
          InputStream in = null;
          try {
            in = new FileInputStream(file);
          } catch (FileNotFoundException e) {
            return;
          }
          Bitmap image = BitmapFactory.decodeStream(in);
          try {
            in.close();
          } catch (IOException e) {
          }
          // An empty or broken file decodes to null and leaves the widget as it is.
          if (image == null) {
            return;
          }
          int bmHeight = image.getHeight();
          int bmWidth = image.getWidth();

          // Scale down to the maximum widget size if the image is larger.
          Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
          DisplayMetrics metrics = context.getResources().getDisplayMetrics();
          // Widget option sizes are in dp and are converted to pixels; a maximum of 300 x 400 dp
          // at density 2 gives 600 x 800 px.
          int maxWidth = (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) * metrics.density);
          int maxHeight = (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * metrics.density);
          Bitmap tmpImage = null;
          if (bmWidth > maxWidth || bmHeight > maxHeight) {
            // The smaller ratio keeps the aspect ratio and fits both bounds: a 1200 x 900 image
            // against 600 x 800 gives min(0.5, 0.89) = 0.5, so 600 x 450.
            float resizeRatio = Math.min((float) maxWidth / (float) bmWidth, (float) maxHeight / (float) bmHeight);
            tmpImage = Bitmap.createScaledBitmap(image, (int) (bmWidth * resizeRatio), (int) (bmHeight * resizeRatio), false);
          } else {
            tmpImage = image;
          }
          views.setImageViewBitmap(R.id.appwidget_imageView, tmpImage);

          //show or hide refresh button
          boolean refreshButton = widgetPrefs.getBoolean("refreshButton" + appWidgetId, keyguard);
          if (!refreshButton) {
            views.setViewVisibility(R.id.appwidget_refresh, View.GONE);
          } else {
            views.setViewVisibility(R.id.appwidget_refresh, View.VISIBLE);
          }

          // Rebound here because this RemoteViews is new and would otherwise replace the widget
          // without click handlers.
          bindClickIntents(context, views, appWidgetId);

          // Tell the AppWidgetManager to perform an update on the current app widget
          appWidgetManager.updateAppWidget(appWidgetId, views);

          boolean refreshEnabled = widgetPrefs.getBoolean("refreshEnabled" + appWidgetId, false);
          boolean displayNotif = widgetPrefs.getBoolean("refreshNotif" + appWidgetId, false);
          // A notification is shown only when both automatic refresh and its notification are
          // enabled for this widget.
          if (refreshEnabled && displayNotif) {
            String groupId = widgetPrefs.getString("group" + appWidgetId, "");
            int webcamId = widgetPrefs.getInt("webcam" + appWidgetId, 0);
            String webcamName = WebcamGroupUtils.getWebcamName(groupId, webcamId);
            String text = String.format(context.getResources().getString(R.string.widget_refresh_notif), webcamName);
            showRefreshNotification(context, appWidgetId, text);
          }

          // A file that doesn't exist skips this block and leaves the widget unchanged.
          return;
        }
      } else {
        //webcam URL, capture screenshot
        WebcamView webcamView = new WebcamView(context);
        webcamView.setWebViewClient(new WebViewClient() {
          // Once any load error is reported for this view, the finished page is not captured.
          boolean errorReceived = false;

          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);

            if (!errorReceived) {
              // This call deletes the widget's previous images before the capture is written.
              String fileName = getImageFilePath(view.getContext(), appWidgetId);
              try {
                boolean saved = ((WebcamView) view).saveCapture(fileName);
                if (saved) {
                  // Feeds the saved file back through the "file:" branch to draw it.
                  displayImage("file:" + fileName, view.getContext(), appWidgetId);
                }
              } catch (FileNotFoundException e) {
                //ignore
              }
            }
          }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            errorReceived = true;
          }
        });
        // Any value without the "file:" prefix is loaded as a URL.
        webcamView.loadUrl(fileName);
      }
    }
  }

  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // Get the layout for the App Widget and attach the click intents
    SharedPreferences widgetPrefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
    int layoutId = getLayoutId(widgetPrefs, appWidgetId);
    RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
    bindClickIntents(context, views, appWidgetId);

    // Pushed before any refresh, so a new widget shows its layout and responds to taps right away.
    appWidgetManager.updateAppWidget(appWidgetId, views);

    //if the widget has already been set up, refresh it
    boolean widgetSet = widgetPrefs.getBoolean("widgetSet" + appWidgetId, false);
    if (widgetSet) {
      refreshWidget(context, appWidgetId);

      //schedule refresh intent
      boolean refreshEnabled = widgetPrefs.getBoolean("refreshEnabled" + appWidgetId, false);
      int refreshHour = widgetPrefs.getInt("refreshHour" + appWidgetId, 0);
      int refreshMinute = widgetPrefs.getInt("refreshMinute" + appWidgetId, 0);
      PendingIntent pendingIntent = createRefreshIntent(context, appWidgetId);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The interval in ms is (hours * 60 + minutes) * 60000, so 1 h 30 min gives 90 * 60000 =
      // 5,400,000. Trigger time 0 on ELAPSED_REALTIME is already past, so the first alarm fires at
      // once, and this clock does not wake the device. A zero interval or disabled refresh cancels
      // the alarm instead.
      if (refreshEnabled && (refreshHour > 0 || refreshMinute > 0)) {
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0,
          (refreshHour * 60 + refreshMinute) * 60000, pendingIntent);
      } else {
        alarmManager.cancel(pendingIntent);
      }
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);

    SharedPreferences widgetPrefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = widgetPrefs.edit();

    // The editor collects removals for every id and commits once after the loop.
    for (int i = 0; i < appWidgetIds.length; i++) {
      int appWidgetId = appWidgetIds[i];
      //remove any images stored for this widget
      File widgetDir = new File(context.getFilesDir().getAbsoluteFile(), "widget");
      final String filePrefix = "widget" + appWidgetId + "_";
      File[] files = widgetDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith(filePrefix);
        }
      });
      if (files != null) {
        for (int j = 0; j < files.length; j++) {
          files[j].delete();
        }
      }

      //stop the refresh alarm if it's set
      boolean refreshEnabled = widgetPrefs.getBoolean("refreshEnabled" + appWidgetId, false);
      // Cancels only when refresh was enabled; the rebuilt intent matches the one scheduled in
      // updateWidget.
      if (refreshEnabled) {
        PendingIntent pendingIntent = createRefreshIntent(context, appWidgetId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
      }

      //remove widget preferences
      editor.remove("group" + appWidgetId);
      editor.remove("webcam" + appWidgetId);
      editor.remove("refreshEnabled" + appWidgetId);
      editor.remove("refreshHour" + appWidgetId);
      editor.remove("refreshMinute" + appWidgetId);
      editor.remove("refreshNotif" + appWidgetId);
      editor.remove("frame" + appWidgetId);
      editor.remove("refreshButton" + appWidgetId);
      editor.remove("widgetSet" + appWidgetId);
      editor.remove("keyguard" + appWidgetId);
    }
    editor.commit();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Lets AppWidgetProvider dispatch the standard widget broadcasts, such as update and delete,
    // first.
    super.onReceive(context, intent);

    if (intent != null && "com.syveria.android.worldwebcams.APPWIDGET_UPDATE".equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Broadcasts without a widget id are ignored.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
          SharedPreferences widgetPrefs = context.getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
          long waitTime = widgetPrefs.getLong("widgetWaitTime"+ appWidgetId, 0);
          // A refresh at t = 1,000,000 ms stores 1,010,000, so a broadcast at 1,005,000 is
          // ignored. The wait time is stored only when a refresh actually runs, so an attempt
          // skipped for lack of Wi-Fi stores nothing.
          if (System.currentTimeMillis() > waitTime) {
            boolean wifiOnly = widgetPrefs.getBoolean("wifiOnly" + appWidgetId, false);
            if (!wifiOnly || WallpaperUtils.isWifiConnected(context)) {
              //store a timestamp so that the widget is refreshed at most once every 10 seconds
              SharedPreferences.Editor prefsEditor = widgetPrefs.edit();
              prefsEditor.putLong("widgetWaitTime" + appWidgetId, System.currentTimeMillis() + 10000);
              prefsEditor.commit();

              refreshWidget(context, appWidgetId);
            }
          }
        }
      }
    }
  }
}
