package com.syveria.android.worldwebcams.storage;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.syveria.android.worldwebcams.FavoriteEntry;
import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorites live in the private preferences file "favoritePrefs" under the keys "0", "1", "2" and
 * so on, with no gaps. Every scan stops at the first missing key, so a gap hides all later
 * entries.
 */
public class FavoritesStore {
    /**
     * Adds a new entry to the favorites.
     *
     * @param group
     *            group name
     * @param groupIndex
     *            index of the webcam URL in the group
     * @return true if the favorite was added, false if it was already there
     *         before
     */
    public static boolean addFavorite(String group, int groupIndex) {
        SharedPreferences prefs = getPreferences();
        int pos = 0;
        String entryStr;
        // Appends at the first free key: with keys "0" to "2" stored, the new entry goes to "3".
        // The duplicate check scans every stored favorite.
        while ((entryStr = prefs.getString(String.valueOf(pos), null)) != null) {
            FavoriteEntry entry = new FavoriteEntry(entryStr);
            if (entry.getGroupIndex() == groupIndex && entry.getGroup().equals(group)) {
                // Already present
                return false;
            }
            pos++;
        }
        FavoriteEntry entry = new FavoriteEntry(group, groupIndex);
        Editor e = prefs.edit();
        e.putString(String.valueOf(pos), entry.toString());
        e.commit();
        return true;

    }

    /**
     * Returns the current number of stored favorites.
     *
     * @return number of favorites
     */
    public static int getFavoriteCount() {
        // Counts every key in the file, so it equals the number of favorites only while the file
        // holds nothing but the numbered entries.
        return getPreferences().getAll().size();
    }

    /**
     * Returns one value per favorite whose group array reaches its index. Other favorites are
     * skipped, so the result can be shorter than the favorite count, and its positions then no
     * longer match favorite positions.
     */
    private static String[] getFavoriteColumn(String column) {
        List<String> result = new ArrayList<String>();

        SharedPreferences prefs = getPreferences();
        int pos = 0;
        String entryStr;
        while ((entryStr = prefs.getString(String.valueOf(pos), null)) != null) {
            FavoriteEntry entry = new FavoriteEntry(entryStr);
            String groupId = entry.getGroup();
            int groupIndex = entry.getGroupIndex();
            String[] values = null;
            if (groupId != null && groupId.startsWith("Custom")) {
                if ("URLs".equals(column)) {
                    values = WebcamStorage.getUrls(groupId);
                } else if ("States".equals(column) || "TimeZones".equals(column)) {
                    // Custom groups have no state or time zone. The array is sized so that reading
                    // groupIndex gives "".
                    values = new String[groupIndex + 1];
                    values[groupIndex] = "";
                } else {
                    values = WebcamStorage.getNames(groupId);
                }
            } else {
                Resources res = getResources();
                // The resource name joins the prefix, group and column. Group "A" with column
                // "States" gives "webcamsAStates", and the empty column used for names gives
                // "webcamsA". An unknown name yields 0, and the favorite is skipped, except for
                // the optional time zones.
                int resId = res.getIdentifier("webcams" + groupId + column, "array", "com.syveria.android.worldwebcams");
                if (resId > 0) {
                    values = res.getStringArray(resId);
                } else if ("TimeZones".equals(column)) {
                    // A group without time zones keeps the favorite's place, with no time zone.
                    values = new String[groupIndex + 1];
                }
            }
            if (values != null && groupIndex < values.length) {
                result.add(values[groupIndex]);
            }
            pos++;
        }
        return result.toArray(new String[result.size()]);
    }

    public static String[] getNames() {
        return getFavoriteColumn("");
    }

    public static String[] getStates() {
        return getFavoriteColumn("States");
    }

    public static String[] getTimeZones() {
        return getFavoriteColumn("TimeZones");
    }

    public static int[] getTypes() {
        // Unlike the string columns, the result always has one slot per favorite. A favorite whose
        // type cannot be found keeps 0.
        int favoriteCount = getFavoriteCount();
        int[] result = new int[favoriteCount];

        SharedPreferences prefs = getPreferences();
        for (int i = 0; i < favoriteCount; i++) {
            String entryStr = prefs.getString(String.valueOf(i), null);
            FavoriteEntry entry = new FavoriteEntry(entryStr);
            String groupId = entry.getGroup();
            int groupIndex = entry.getGroupIndex();
            int[] types = null;
            if (groupId != null && groupId.startsWith("Custom")) {
                types = WebcamStorage.getTypes(groupId);
            } else {
                Resources res = getResources();
                int resId = res.getIdentifier("webcams" + groupId + "Types", "array", "com.syveria.android.worldwebcams");
                if (resId > 0) {
                    types = res.getIntArray(resId);
                }
            }
            if (types != null && groupIndex < types.length) {
                result[i] = types[groupIndex];
            }
        }
        return result;
    }

    public static String[] getUrls() {
        return getFavoriteColumn("URLs");
    }

    /**
     * Returns the favorite entry.
     *
     * @param pos
     * @return the favorite entry
     */
    public static FavoriteEntry getFavorite(int pos) {
        String entryStr = getPreferences().getString(String.valueOf(pos), null);
        return new FavoriteEntry(entryStr);
    }

    private static Resources getResources() {
        return WorldWebcamsApplication.getContext().getResources();
    }

    private static SharedPreferences getPreferences() {
        return WorldWebcamsApplication.getContext().getSharedPreferences("favoritePrefs",
                WorldWebcamsApplication.MODE_PRIVATE);
    }

    /**
     * Returns true if the URL at position groupIndex is valid within the given
     * group.
     *
     * @param group
     * @param groupIndex
     * @return true if the URL is valid
     */
    public static boolean isValidFavorite(String group, int groupIndex) {
        String[] urls = null;
        if (group != null && group.startsWith("Custom")) {
            urls = WebcamStorage.getUrls(group);
        } else {
            Resources res = getResources();
            int resId = res.getIdentifier("webcams" + group + "URLs", "array", "com.syveria.android.worldwebcams");
            if (resId > 0) {
                urls = res.getStringArray(resId);
            }
        }
        // Valid means the group's URL array exists and is longer than groupIndex.
        return urls != null && groupIndex < urls.length;
    }

    /**
     * Removes all favorites.
     */
    public static void clearFavorites() {
        int size = getPreferences().getAll().size();
        // Removes from the last position down, so no removal has later entries to shift.
        for (int pos = size - 1; pos >= 0; pos--) {
            removeFavorite(pos);
        }
    }

    public static void removeFavorite(int location) {
        SharedPreferences prefs = getPreferences();
        Editor e = prefs.edit();
        String entry;
        int pos = location;
        // Shifts each later entry down one key, then drops the last key. Removing 1 from keys 0 to
        // 3 copies 2 to 1 and 3 to 2, then removes 3. All changes go out in one commit.
        while ((entry = prefs.getString(String.valueOf(pos + 1), null)) != null) {
            e.putString(String.valueOf(pos), entry);
            pos++;
        }
        e.remove(String.valueOf(pos));
        e.commit();
        // Listeners get the original position, not the last key removed.
        WebcamGroupUtils.onWebcamRemoved("Favorites", location);
    }

    /**
     * Sets the favorite at position pos.
     *
     * @param pos
     * @param group
     * @param groupIndex
     */
    public static void setFavorite(int pos, String group, int groupIndex) {
        SharedPreferences prefs = getPreferences();
        Editor e = prefs.edit();
        FavoriteEntry entry = new FavoriteEntry(group, groupIndex);
        // Overwrites without a duplicate check. pos has to be an existing key or the current
        // count, or the numbering gets a gap.
        e.putString(String.valueOf(pos), entry.toString());
        e.commit();
    }
}
