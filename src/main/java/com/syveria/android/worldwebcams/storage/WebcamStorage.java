/*
 * Stores and edits the custom webcam lists and their thumbnails. Every list read first calls
 * countWebcams, so the arrays from getNames, getUrls and getTypes line up by index as long as
 * nothing changes between the calls. Removal and migration move the keys and rename the thumbnail
 * files in step, so an index keeps its thumbnail. Afterwards they update favorites or call
 * WebcamGroupUtils. All storage goes through WorldWebcamsApplication's context, so these methods
 * need that application's onCreate to have run.
 */
package com.syveria.android.worldwebcams.storage;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;

import com.syveria.android.worldwebcams.FavoriteEntry;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Own webcams of the "Custom..." groups. Each group lives in the private preferences file
 * "webcamPrefs" + group (for example "webcamPrefsCustom0") under the keys "name0", "url0",
 * "type0", "name1" and so on, with no gaps: the count is the first index without a "url" key.
 * Thumbnails are the files "thumbnail_<group>_<index>.png" in the app's files directory. Older
 * versions kept their only custom group as "Custom"; migrateLegacyPrefs moves it to "Custom0".
 */
public class WebcamStorage {

    /**
     * Returns the custom group identifiers, in the order of the group values.
     */
    public static List<String> getCustomGroups() {
        List<String> result = new ArrayList<String>();
        // A group counts as custom when its value starts with "Custom", for example "Custom0".
        for (String groupId : WebcamGroups.getGroupValues()) {
            if (groupId.startsWith("Custom")) {
                result.add(groupId);
            }
        }
        return result;
    }

    public static int countWebcams(String group) {
        SharedPreferences prefs = getPreferences(group);
        int count = 0;
        // Counting stops at the first missing "url" key. With url0, url1 and url3 present, the
        // count is 2 and url3 is never listed.
        while (prefs.contains("url" + count)) {
            count++;
        }
        return count;
    }

    /**
     * Name shown for a webcam saved without one: index 0 gives "Webcam 1".
     */
    public static String defaultName(int index) {
        return "Webcam " + (index + 1);
    }

    public static String[] getNames(String group) {
        SharedPreferences prefs = getPreferences(group);
        String[] names = new String[countWebcams(group)];
        for (int i = 0; i < names.length; i++) {
            String name = prefs.getString("name" + i, "");
            // An empty or missing name falls back to defaultName, so index 2 shows as "Webcam 3".
            names[i] = name.length() > 0 ? name : defaultName(i);
        }
        return names;
    }

    public static String[] getUrls(String group) {
        SharedPreferences prefs = getPreferences(group);
        String[] urls = new String[countWebcams(group)];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = prefs.getString("url" + i, "");
        }
        return urls;
    }

    public static int[] getTypes(String group) {
        SharedPreferences prefs = getPreferences(group);
        int[] types = new int[countWebcams(group)];
        for (int i = 0; i < types.length; i++) {
            // 99 is the type returned when no type was stored.
            types[i] = prefs.getInt("type" + i, 99);
        }
        return types;
    }

    /**
     * Stores the webcam at index, replacing the one there. With index equal to the count, the
     * webcam is appended.
     *
     * @throws MalformedURLException
     *             if url is not a valid address; nothing is stored then
     */
    public static void saveWebcam(String group, int index, String name, String url, int type)
            throws MalformedURLException {
        // The check runs before the editor is opened, so an invalid address throws before any key
        // is written.
        checkUrl(url);
        Editor e = getPreferences(group).edit();
        // index must be at most the count. A higher index makes a gap, and countWebcams stops
        // before the gap.
        e.putString("name" + index, name);
        e.putString("url" + index, url);
        e.putInt("type" + index, type);
        e.commit();
    }

    /**
     * Stores the type found for a webcam. An index past the end (the webcam was removed meanwhile)
     * is ignored.
     */
    public static void setWebcamType(String group, int index, int type) {
        // Guards against writing a type key for a webcam that no longer exists, which would leave
        // a lone key behind.
        if (index < countWebcams(group)) {
            Editor e = getPreferences(group).edit();
            e.putInt("type" + index, type);
            e.commit();
        }
    }

    /**
     * Removes the webcam at index. Later webcams and their thumbnails move down one index, then
     * the stored indices elsewhere are updated.
     */
    public static void removeWebcam(String group, int index) {
        SharedPreferences prefs = getPreferences(group);
        Editor e = prefs.edit();
        // Deleted first because, when the removed webcam is the last one, no move replaces or
        // removes its file.
        deleteThumbnail(group, index);
        int pos = index;
        // Each later webcam moves down one place. With four webcams and index 1, it moves 2 to 1
        // and 3 to 2, and stops with pos 3.
        while (prefs.contains("url" + (pos + 1))) {
            moveWebcam(group, pos + 1, group, pos, e);
            pos++;
        }
        // pos is now the old last index, whose keys were copied down and are removed here.
        e.remove("name" + pos);
        e.remove("url" + pos);
        e.remove("type" + pos);
        // The loop reads from prefs, which does not see the editor's changes before this commit,
        // so each move reads the original keys.
        e.commit();
        // Runs after the commit, so the stored indices are updated against the shifted list.
        WebcamGroupUtils.onWebcamRemoved(group, index);
    }

    /**
     * Removes the webcams and thumbnails of all custom groups. Stored indices elsewhere are left
     * to the caller.
     */
    public static void clearCustomWebcams() {
        for (String group : getCustomGroups()) {
            int count = countWebcams(group);
            for (int i = 0; i < count; i++) {
                deleteThumbnail(group, i);
            }
            // Clearing the whole file removes every key of the group, including any stored beyond
            // a gap.
            getPreferences(group).edit().clear().commit();
        }
    }

    /**
     * Moves the webcams of the old group "Custom" (and their thumbnails and favorites) to the end
     * of "Custom0".
     *
     * @return true if there was an old group "Custom", which is now "Custom0"
     */
    public static boolean migrateLegacyPrefs() {
        String legacyGroup = "Custom";
        String group = "Custom0";
        int legacyCount = countWebcams(legacyGroup);
        if (legacyCount == 0) {
            return false;
        }
        SharedPreferences legacyPrefs = getPreferences(legacyGroup);
        // The legacy webcams go after the existing ones. With 2 in "Custom0" and 3 in "Custom",
        // they become indices 2, 3 and 4.
        int location = countWebcams(group);
        Editor e = getPreferences(group).edit();
        for (int i = 0; i < legacyCount; i++) {
            moveWebcam(legacyGroup, i, group, location + i, e);
        }
        e.commit();
        // The old file is cleared only after the moved keys are committed to "Custom0".
        legacyPrefs.edit().clear().commit();
        for (int i = 0; i < FavoritesStore.getFavoriteCount(); i++) {
            FavoriteEntry entry = FavoritesStore.getFavorite(i);
            if (legacyGroup.equals(entry.getGroup())) {
                // Favorites are shifted by the same offset. "Custom;1" becomes "Custom0;3" when
                // location is 2.
                FavoritesStore.setFavorite(i, group, location + entry.getGroupIndex());
            }
        }
        return true;
    }

    /**
     * Fills the editor with the stored name and address of the webcam at index.
     */
    public static void loadEditor(String group, int index, View layout) {
        SharedPreferences prefs = getPreferences(group);
        // Missing keys give empty fields.
        fillEditor(prefs.getString("name" + index, ""), prefs.getString("url" + index, ""), index, layout);
    }

    /**
     * Fills the editor fields. The name field hints the name an empty name is shown as.
     */
    public static void fillEditor(String name, String url, int index, View layout) {
        EditText nameText = layout.findViewById(R.id.EditWebcam_Name);
        nameText.setText(name);
        // The hint shows the name that an empty field will be shown as.
        nameText.setHint(defaultName(index));
        ((EditText) layout.findViewById(R.id.EditWebcam_Address)).setText(url);
    }

    public static void clearEditor(int index, View layout) {
        fillEditor("", "", index, layout);
    }

    /**
     * Saves a thumbnail 96 pixels high, keeping the aspect ratio, from the given image file.
     *
     * @return false if the file holds no readable image
     */
    public static boolean saveThumbnail(String group, int index, String imageFile) throws IOException {
        // decodeFile returns null when the file is missing or holds no image it can decode.
        Bitmap image = BitmapFactory.decodeFile(imageFile);
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            return false;
        }
        // The width keeps the aspect ratio in integer math: 640 x 480 gives 640 * 96 / 480 = 128.
        // A very tall image such as 10 x 1000 would give 0, so the width is kept at least 1.
        Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() * 96 / image.getHeight()), 96, true);
        FileOutputStream out = new FileOutputStream(getThumbnailFile(group, index));
        // The stream is closed even when compress throws. compress's false result becomes this
        // method's result.
        try {
            return thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public static boolean thumbnailExists(String group, int index) {
        return getThumbnailFile(group, index).exists();
    }

    public static void deleteThumbnail(String group, int index) {
        // The result of delete is ignored, so a missing file is not an error.
        getThumbnailFile(group, index).delete();
    }

    /**
     * @return the thumbnail, or null if there is none
     */
    public static Bitmap loadThumbnail(String group, int index) {
        File file = getThumbnailFile(group, index);
        // decodeFile can still return null when the file exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * An address is valid if java.net.URL accepts it. java.net.URL has no rtsp handler, so an
     * "rtsp://" address only needs to be a URI with a host.
     */
    private static void checkUrl(String url) throws MalformedURLException {
        if (url != null && url.toLowerCase().startsWith("rtsp://")) {
            try {
                if (new URI(url).getHost() == null) {
                    throw new MalformedURLException("No host in " + url);
                }
            } catch (URISyntaxException e) {
                // The URI syntax error is rethrown as MalformedURLException, so callers handle a
                // single exception type.
                throw new MalformedURLException(e.getMessage());
            }
        } else {
            // new URL throws MalformedURLException for an unknown protocol, a missing protocol or
            // a null url.
            new URL(url);
        }
    }

    /**
     * Writes the webcam at from in fromGroup to index to in the editor of toGroup, and moves its
     * thumbnail there. The old keys are left to the caller.
     */
    private static void moveWebcam(String fromGroup, int from, String toGroup, int to, Editor e) {
        SharedPreferences prefs = getPreferences(fromGroup);
        // Reads come from fromGroup's file, and writes go into the editor e of the target, which
        // the caller commits.
        e.putString("name" + to, prefs.getString("name" + from, ""));
        e.putString("url" + to, prefs.getString("url" + from, ""));
        e.putInt("type" + to, prefs.getInt("type" + from, 99));
        // The result of renameTo is ignored. When there is no thumbnail, nothing moves.
        getThumbnailFile(fromGroup, from).renameTo(getThumbnailFile(toGroup, to));
    }

    private static File getThumbnailFile(String group, int index) {
        // The file name ties a thumbnail to its group and index, for example
        // "thumbnail_Custom0_2.png".
        return new File(WorldWebcamsApplication.getContext().getFilesDir(), "thumbnail_" + group + "_" + index + ".png");
    }

    private static SharedPreferences getPreferences(String group) {
        // MODE_PRIVATE is reached through the Application subclass, which inherits it from
        // Context.
        return WorldWebcamsApplication.getContext().getSharedPreferences("webcamPrefs" + group,
                WorldWebcamsApplication.MODE_PRIVATE);
    }
}
