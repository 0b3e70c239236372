/*
 * Resolves a group name plus index into a webcam name, type or URL. Groups starting with "Custom"
 * go to WebcamStorage, "Favorites" to FavoritesStore, "TimeLapse" to the time lapse folders, and
 * any other group to app array resources named "webcams" + group, with "Types" or "URLs" appended.
 * Out-of-range indexes fall back to 0. onWebcamRemoved keeps stored indexes in several preference
 * files consistent after a webcam leaves a group.
 */
package com.syveria.android.worldwebcams.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syveria.android.worldwebcams.FavoriteEntry;
import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;

import java.util.Map;

public class WebcamGroupUtils {

    public static String getWebcamName(String group, int webcam) {
        String[] webcamNames = getGroupNames(group);
        // An out-of-range or negative index falls back to the first webcam instead of failing.
        if(webcam >= webcamNames.length || webcam < 0) {
            webcam = 0;
        }

        String name = null;
        if(webcamNames.length > 0) {
            name = webcamNames[webcam];
        }

        // A null entry or an empty group falls back to WebcamStorage.defaultName for the clamped
        // index.
        return name == null ? WebcamStorage.defaultName(webcam) : name;
    }

    public static String[] getGroupNames(String group) {
        if(group.startsWith("Custom")) {
            return WebcamStorage.getNames(group);
        }

        if("Favorites".equals(group)) {
            return FavoritesStore.getNames();
        }

        if("TimeLapse".equals(group)) {
            return TimeLapseUtils.getTimeLapseNames();
        }

        Context context = WorldWebcamsApplication.getContext();
        // getIdentifier returns 0 when no array has that name, and getStringArray then throws
        // Resources.NotFoundException, so an unknown group name fails here.
        int id = context.getResources().getIdentifier("webcams" + group, "array", context.getPackageName());

        return context.getResources().getStringArray(id);
    }

    public static int getWebcamType(String group, int webcam) {
        Context context = WorldWebcamsApplication.getContext();
        // Every time lapse entry has type 10, so no type array is read for that group.
        if("TimeLapse".equals(group)) {
            return 10;
        }

        int[] webcamTypes;
        if(group.startsWith("Custom")) {
            webcamTypes = WebcamStorage.getTypes(group);
        }
        else if("Favorites".equals(group)) {
            webcamTypes = FavoritesStore.getTypes();
        }
        else {
            int id = context.getResources().getIdentifier("webcams" + group + "Types", "array", context.getPackageName());
            webcamTypes = context.getResources().getIntArray(id);
        }

        if(webcam >= webcamTypes.length || webcam < 0) {
            webcam = 0;
        }

        // An empty group gives 99 instead of an index error.
        return webcamTypes.length > 0 ? webcamTypes[webcam] : 99;
    }

    public static String getWebcamUrl(String group, int webcam) {
        Context context = WorldWebcamsApplication.getContext();
        String[] webcamUrls;
        if(group.startsWith("Custom")) {
            webcamUrls = WebcamStorage.getUrls(group);
        }
        else if("Favorites".equals(group)) {
            webcamUrls = FavoritesStore.getUrls();
        }
        else if("TimeLapse".equals(group)) {
            webcamUrls = TimeLapseUtils.getTimeLapsePaths();
        }
        else {
            int id = context.getResources().getIdentifier("webcams" + group + "URLs", "array", context.getPackageName());
            webcamUrls = context.getResources().getStringArray(id);
        }

        if(webcam >= webcamUrls.length || webcam < 0) {
            webcam = 0;
        }

        // An empty group gives null, so callers must handle a missing URL.
        return webcamUrls.length > 0 ? webcamUrls[webcam] : null;
    }

    public static void onWebcamRemoved(String group, int index) {
        Context context = WorldWebcamsApplication.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultGroup = prefs.getString("preference_default_webcam_group", "");

        // The count is read after removal, so call this only once the webcam is already gone from
        // its store; a count of 0 means the group is now empty.
        int count = "Favorites".equals(group) ? FavoritesStore.getFavoriteCount() : WebcamStorage.countWebcams(group);
        if(count == 0) {
            if(defaultGroup.equals(group)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("preference_default_webcam_group");
                editor.remove("preference_default_webcam");
                editor.commit();
            }
        }
        else {
            if(defaultGroup.equals(group)) {
                // The default webcam is stored as a string, and "-1" never equals a valid index.
                // If index 2 is removed, a default of 5 becomes 4, a default of 2 is cleared, and
                // a default of 1 stays.
                int webcamIndex = Integer.parseInt(prefs.getString("preference_default_webcam", "-1"));
                if (webcamIndex > index) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("preference_default_webcam", Integer.toString(webcamIndex - 1));
                    editor.commit();
                } else if (webcamIndex == index) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("preference_default_webcam");
                    editor.commit();
                }
            }
        }

        if(!"Favorites".equals(group)) {
            // Going backwards means removeFavorite(i) only shifts entries that have already been
            // visited.
            for (int i = FavoritesStore.getFavoriteCount() - 1; i >= 0; i--) {
                FavoriteEntry entry = FavoritesStore.getFavorite(i);
                if (entry.getGroup().equals(group)) {
                    int webcamIndex = entry.getGroupIndex();
                    if (webcamIndex > index) {
                        FavoritesStore.setFavorite(i, group, webcamIndex - 1);
                    } else if (webcamIndex == index) {
                        FavoritesStore.removeFavorite(i);
                    }
                }
            }
        }

        SharedPreferences wallpaperPrefs = WorldWebcamsApplication.getContext().getSharedPreferences("wallpaperPrefs", Context.MODE_PRIVATE);
        // With no stored group, the wallpaper counts as "NorthAmerica", so removing from that
        // group can still change a stored "webcam" index.
        if(wallpaperPrefs.getString("group", "NorthAmerica").equals(group)) {
            int webcamIndex = wallpaperPrefs.getInt("webcam", -1);
            if(webcamIndex > index) {
                SharedPreferences.Editor editor = wallpaperPrefs.edit();
                editor.putInt("webcam", webcamIndex -1);
                editor.commit();
            }
            else if(webcamIndex == index) {
                SharedPreferences.Editor editor = wallpaperPrefs.edit();
                editor.remove("webcam");
                editor.commit();
            }
        }

        SharedPreferences widgetsPrefs = WorldWebcamsApplication.getContext().getSharedPreferences("widgetPrefs", Context.MODE_PRIVATE);
        final Map<String, ?> allPrefs = widgetsPrefs.getAll();
        for(Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = entry.getKey();
            // Widget settings are stored in pairs, "group<id>" and "webcam<id>"; substring(5)
            // strips "group" to get the id used for the matching webcam key.
            if(key != null && key.startsWith("group")) {
                String widgetId = key.substring(5);
                if(group.equals(entry.getValue())) {
                    // A widget with no stored webcam reads -1 and is left unchanged; the others
                    // shift or clear by the same rule as the default webcam.
                    int webcamIndex = widgetsPrefs.getInt("webcam" + widgetId, -1);
                    if(webcamIndex > index) {
                        SharedPreferences.Editor editor = widgetsPrefs.edit();
                        editor.putInt("webcam" + widgetId, webcamIndex - 1);
                        editor.commit();
                    }
                    else if(webcamIndex == index) {
                        SharedPreferences.Editor editor = widgetsPrefs.edit();
                        editor.remove("webcam" + widgetId);
                        editor.commit();
                    }
                }
            }
        }
    }
}
