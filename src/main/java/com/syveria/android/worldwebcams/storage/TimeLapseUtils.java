/*
 * Manages time lapse captures kept as subfolders of a "timelapse" folder in external storage: it
 * lists them, reads their images and first-frame thumbnails, deletes them, and starts or stops the
 * alarm that drives capturing. The folder list is rebuilt from the file system on every call, so
 * the index passed to getImageFiles, getThumbnail or deleteTimeLapse is a position in the current
 * listing and shifts once a folder is deleted. startTimeLapse, stopTimeLapse and
 * showProgressNotification share the "timeLapsePrefs" preferences and one notification id, so the
 * progress text and the cancel act on the notification that start posted.
 */
package com.syveria.android.worldwebcams.storage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.TimeLapseActivity;
import com.syveria.android.worldwebcams.receiver.TimeLapseBroadcastReceiver;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TimeLapseUtils {

    /**
     * Cancels by the same id that showNotification posts under, so the two ids must stay equal.
     */
    private static void cancelNotification(Context context) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(30000);
    }

    private static void showNotification(Context context, CharSequence text) {
        Intent notificationIntent = new Intent(context, TimeLapseActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Each call builds a fresh notification; posting it under a fixed id replaces the earlier
        // one instead of adding another.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_channel");
        builder.setSmallIcon(R.drawable.notif_icon);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Ongoing keeps the user from swiping it away while capturing runs, and only-alert-once
        // stops every progress update from sounding again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        NotificationManagerCompat.from(context).notify(30000, builder.build());
    }

    // Lists the non-empty time lapse folders, as absolute paths for "URLs" and as folder names otherwise
    private static String[] getTimeLapseEntries(String column) {
        List<String> result = new ArrayList<String>();

        File topLevel = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "WorldWebcams", "timelapse");
        if(topLevel.exists()) {
            // listFiles returns null for a plain file, so this keeps only folders that hold at
            // least one entry; empty folders are left out of every listing.
            File[] listLevel1 = topLevel.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    File[] listFiles = file.listFiles();
                    return listFiles != null && listFiles.length > 0;
                }
            });

            // listFiles returns null when the folder cannot be read, which gives an empty result
            // here.
            if(listLevel1 != null) {
                for(int i=0; i<listLevel1.length; i++) {
                    // Any column value other than "URLs" yields bare folder names. listFiles
                    // guarantees no order, and names and paths come from separate calls, so their
                    // indexes line up only while both listings return the same order.
                    result.add("URLs".equals(column) ? listLevel1[i].getAbsolutePath() : listLevel1[i].getName());
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    public static File[] getImageFiles(int index) {
        String[] urls = getTimeLapsePaths();
        File[] files = null;

        // An index past the end gives an empty array, not null.
        if(index < urls.length) {
            files = new File(urls[index]).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File ff = new File(dir, filename);
                    // Zero-length files are skipped even when their names match, so they never
                    // reach playback.
                    return filename.startsWith("image_") && filename.endsWith(".jpg") && ff.length() > 0;
                }
            });
        }

        if(files != null) {
            // Sorting by path is lexicographic; with four-digit names such as image_0001.jpg this
            // matches numeric order, so image_0002.jpg comes before image_0010.jpg.
            Arrays.sort(files);
        }

        return files == null ? new File[0] : files;
    }

    public static String[] getTimeLapseNames() {
        return getTimeLapseEntries("");
    }

    // Scales the first image of the time lapse to a height of 96 pixels
    public static Bitmap getThumbnail(int index) {
        Bitmap bmResult = null;
        String[] urls = getTimeLapsePaths();

        // Returns null when the index is past the end, the first image is missing, or decoding
        // fails.
        if(index < urls.length) {
            String subDir = urls[index];
            File firstImage = new File(subDir, "image_0001.jpg");

            if(firstImage.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(firstImage);
                    Bitmap bmOrig = BitmapFactory.decodeStream(in);
                    if(bmOrig != null) {
                        // The width keeps the aspect ratio with integer division: a 640x480 image
                        // gives 640*96/480 = 128, so the result is 128x96. false turns off
                        // filtering.
                        bmResult = Bitmap.createScaledBitmap(bmOrig, bmOrig.getWidth() * 96 / bmOrig.getHeight(), 96, false);
                    }
                }
                catch (Exception ex) {
                    Analytics.logCurrentThreadError(ex);
                    Analytics.logErrorDescription("getTimeLapseThumbnail_" + ex.getClass().getName());
                }
                finally {
                    if(in != null) {
                        try { in.close(); } catch(IOException ex) {}
                    }
                }
            }
        }

        return bmResult;
    }

    public static String[] getTimeLapsePaths() {
        return getTimeLapseEntries("URLs");
    }

    public static void deleteTimeLapse(int index) {
        String[] urls = getTimeLapsePaths();
        if(index < urls.length) {
            File topDir = new File(urls[index]);
            File[] allFiles = topDir.listFiles();
            if(allFiles != null) {
                // Only direct children are deleted. File.delete fails on a folder that is not
                // empty, so a nested subfolder with content would leave the time lapse folder in
                // place.
                for(File file : allFiles) {
                    file.delete();
                }
            }

            topDir.delete();
        }
    }

    public static void startTimeLapse(Context context, long firstTimeMillisec, long intervalMillisec) {
        // Request code 0 and the same explicit intent are used in stopTimeLapse, so both calls
        // resolve to an equal PendingIntent and cancel finds this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TimeLapseBroadcastReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, only a single exact alarm at firstTimeMillisec is set here, and the
        // interval is used only by the repeating alarm on older versions; storing intervalMillisec
        // below keeps it available after that first alarm fires.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTimeMillisec, pendingIntent);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstTimeMillisec, pendingIntent);
        }
        else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeMillisec, intervalMillisec, pendingIntent);
        }

        SharedPreferences prefs = context.getSharedPreferences("timeLapsePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("running", true);
        editor.putInt("imageIndex", 0);
        editor.putLong("intervalMillisec", intervalMillisec);
        // commit writes synchronously, so the "running" flag and the reset index are on disk
        // before the notification appears.
        editor.commit();

        showNotification(context, context.getResources().getString(R.string.timelapse_notif));
    }

    public static void stopTimeLapse(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TimeLapseBroadcastReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any exception from cancel is swallowed, so the flag and the notification are still
        // cleared.
        try { alarmManager.cancel(pendingIntent); } catch(Exception ex) {}

        SharedPreferences prefs = context.getSharedPreferences("timeLapsePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("running", false);
        editor.commit();

        cancelNotification(context);
    }

    public static void showProgressNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("timeLapsePrefs", Context.MODE_PRIVATE);
        // Both counters default to 0; for example imageIndex 5 and imageCount 20 give the base
        // text followed by " (5/20)".
        int imageIndex = prefs.getInt("imageIndex", 0);
        int imageCount = prefs.getInt("imageCount", 0);

        StringBuffer sbText = new StringBuffer(context.getResources().getString(R.string.timelapse_notif));
        sbText.append(" (").append(imageIndex).append("/").append(imageCount).append(")");

        showNotification(context, sbText);
    }
}
