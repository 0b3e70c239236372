/*
 * Spinner adapter that lists the webcams of one category, with a compact header view and richer
 * drop-down rows. loadCategory fills parallel arrays (names, states, time zones, types) indexed by
 * row, from Custom storage, the favorites store, the time-lapse list or resource arrays, and every
 * lookup assumes they line up with names. When allowAdd is set for a Custom category, one extra
 * row after the names offers adding a webcam. With disableUnavailable, the streaming types 2, 3
 * and 4 are disabled and shown dimmed.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;
import com.syveria.android.worldwebcams.storage.FavoritesStore;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;
import com.syveria.android.worldwebcams.storage.WebcamStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WebcamSpinnerAdapter extends BaseAdapter {

    private String category;
    private String[] names;
    /**
     * May be null, for Custom and TimeLapse categories, and then no second line is shown.
     */
    private String[] states;
    private int[] types;
    /**
     * Null unless the category provides time zones; a non-null entry adds the current local time
     * to the second line.
     */
    private String[] timeZones;
    /**
     * Shared by all rows; its time zone is changed for each row just before formatting.
     */
    private DateFormat timeFormat;
    private boolean allowAdd = false;
    private boolean disableUnavailable = false;
    private final int iconSize;

    public WebcamSpinnerAdapter(String category, Resources res, boolean allowAdd,
            boolean disableUnavailable) {
        timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        float density = res.getDisplayMetrics().density;
        // 64 density-independent pixels converted to pixels; for example, density 2.0 gives 128.
        iconSize = (int)(64 * density);
        // Runs before the flags are assigned; loadCategory does not read them.
        loadCategory(category, res);
        this.allowAdd = allowAdd;
        this.disableUnavailable = disableUnavailable;
    }

    /**
     * Picks the data source from the category name. Custom groups have no states or time zones,
     * and TimeLapse gives every entry type 10. Any other category is read from resource arrays
     * named after it: for example, "Europe" reads webcamsEurope, webcamsEuropeStates,
     * webcamsEuropeTimeZones and webcamsEuropeTypes.
     */
    public void loadCategory(String category, Resources res) {
        this.category = category;
        if (category.startsWith("Custom")) {
            names = WebcamStorage.getNames(category);
            states = null;
            timeZones = null;
            types = WebcamStorage.getTypes(category);
        } else if ("Favorites".equals(category)) {
            names = FavoritesStore.getNames();
            states = FavoritesStore.getStates();
            timeZones = FavoritesStore.getTimeZones();
            types = FavoritesStore.getTypes();
        } else if ("TimeLapse".equals(category)) {
            names = TimeLapseUtils.getTimeLapseNames();
            states = null;
            timeZones = null;
            // The array is sized to names so every row has a type.
            types = new int[names.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = 10;
            }
        } else {
            String categoryId = "webcams" + category;
            int id = res.getIdentifier(categoryId, "array", "com.syveria.android.worldwebcams");
            names = res.getStringArray(id);
            id = res.getIdentifier(categoryId + "States", "array",
                    "com.syveria.android.worldwebcams");
            states = res.getStringArray(id);
            id = res.getIdentifier(categoryId + "TimeZones", "array",
                    "com.syveria.android.worldwebcams");
            // getIdentifier returns 0 when no such array exists, so time zones are optional, while
            // the names, states and types arrays are expected to exist.
            if (id > 0) {
                timeZones = res.getStringArray(id);
            } else {
                timeZones = null;
            }
            id = res.getIdentifier(categoryId + "Types", "array",
                    "com.syveria.android.worldwebcams");
            types = res.getIntArray(id);
        }
    }

    public boolean areAllItemsEnabled() {
        // Returns false whenever disableUnavailable is set, even if no row ends up disabled, so
        // the spinner asks isEnabled for each row.
        return !disableUnavailable;
    }

    public int getCount() {
        int count = names.length;
        // Adds the add-webcam row after the last name.
        if (allowAdd && category.startsWith("Custom")) {
            count++;
        }
        return count;
    }

    public View getDropDownView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();
        // Every position except the add row gets a full webcam row.
        if ((position != names.length) || !allowAdd ||
                !category.startsWith("Custom")) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on each call without reusing the recycled view.
            view = inflater.inflate(R.layout.webcam_spinner_item, null);
            TextView textView = view.findViewById(R.id.TextView);
            if (position < names.length) {
                textView.setText(names[position]);
            }
            TextView textView2 = view.findViewById(R.id.TextView2);
            // The second line is the state, plus the current time in the row's zone when one is
            // known, such as a state followed by "  -  " and a short time.
            if ((states != null) && (states[position] != null) && (states[position].length() > 0)) {
                StringBuilder builder = new StringBuilder();
                builder.append(states[position]);
                if ((timeZones != null) && (timeZones[position] != null)) {
                    // TimeZone.getTimeZone falls back to GMT for an unrecognized ID.
                    TimeZone tz = TimeZone.getTimeZone(timeZones[position]);
                    timeFormat.setTimeZone(tz);
                    builder.append("  -  ").append(timeFormat.format(new Date()));
                }
                textView2.setText(builder.toString());
                // The second line is sized at two thirds of the first line's text size.
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 0.66f);
                textView2.setVisibility(View.VISIBLE);
            } else {
                textView2.setVisibility(View.GONE);
            }
            ImageView videoIcon = view.findViewById(R.id.VideoIcon);
            // Types 1, 2, 3, 4 and 10 show the video icon.
            if ((types[position] == 1) ||
                    (types[position] == 3) ||
                    (types[position] == 4) ||
                    (types[position] == 2) ||
                    (types[position] == 10)) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }

            ImageView imageView = view.findViewById(R.id.ImageView);
            imageView.setMinimumHeight(iconSize);
            imageView.setMaxHeight(iconSize);
            // Width is 1.33 times the height; with a 128-pixel icon that is 170 pixels.
            imageView.setMinimumWidth((int)(iconSize * 1.33));
            imageView.setMaxWidth((int)(iconSize * 1.33));
            FavoriteEntry favoriteEntry;
            if ("Favorites".equals(category)) {
                // A favorite keeps its original group and index, so its thumbnail comes from the
                // group it was saved from.
                favoriteEntry = FavoritesStore.getFavorite(position);
            } else {
                favoriteEntry = new FavoriteEntry(category, position);
            }
            if ((favoriteEntry.getGroup() != null) && favoriteEntry.getGroup().startsWith("Custom")) {
                Bitmap bitmap = WebcamStorage.loadThumbnail(favoriteEntry.getGroup(),
                        favoriteEntry.getGroupIndex());
                // Falls back to the no_webcam drawable, or to no image at all if that drawable is
                // missing.
                if (bitmap == null) {
                    String imageName = "no_webcam";
                    int id = context.getResources().getIdentifier(imageName, "drawable",
                            context.getPackageName());
                    if (id != 0) {
                        imageView.setImageResource(id);
                    } else {
                        imageView.setImageBitmap(null);
                    }
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            } else if ("TimeLapse".equals(favoriteEntry.getGroup())) {
                Bitmap bitmap = TimeLapseUtils.getThumbnail(favoriteEntry.getGroupIndex());
                if (bitmap == null) {
                    String imageName = "no_webcam";
                    int id = context.getResources().getIdentifier(imageName, "drawable",
                            context.getPackageName());
                    if (id != 0) {
                        imageView.setImageResource(id);
                    } else {
                        imageView.setImageBitmap(null);
                    }
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                // Bundled thumbnails are named from the lowercased group and index; for example,
                // group "Europe" index 3 gives tn_europe_3.
                String imageName = "tn_" + favoriteEntry.getGroup().toLowerCase()
                        + "_" + favoriteEntry.getGroupIndex();
                int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                if (id != 0) {
                    imageView.setImageResource(id);
                } else {
                    imageView.setImageBitmap(null);
                }
            }

            if (!isEnabled(position)) {
                // ImageView.setAlpha(int) takes 0 to 255, so 70 leaves disabled rows faint.
                imageView.setAlpha(70);
                videoIcon.setAlpha(70);
                textView.setTextColor(Color.LTGRAY);
                textView2.setTextColor(Color.LTGRAY);
            }
        } else {
            // The add row reuses the given view only when it is a TextView; otherwise it inflates
            // the add-item layout.
            if ((view == null) || !(view instanceof TextView)) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.webcam_spinner_add_item, null);
            }
        }
        return view;
    }

    /**
     * Returns the name, or the add-webcam label for the extra Custom row, and null past the end.
     */
    public Object getItem(int position) {
        if (position < names.length) {
            return names[position];
        } else if (allowAdd && category.startsWith("Custom")) {
            if (position == names.length) {
                return WorldWebcamsApplication.getContext().getResources().getString(R.string.custom_add_webcam);
            }
        }
        return null;
    }

    /**
     * Row ids are the positions themselves.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The collapsed spinner shows the same label as getItem, in a header layout inflated anew on
     * each call.
     */
    public View getView(int position, View view, ViewGroup parent) {
        TextView textView;
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        textView = (TextView) inflater.inflate(R.layout.webcam_spinner_head, null);
        String result = null;
        if (position < names.length) {
            result = names[position];
        } else if (allowAdd && category.startsWith("Custom")) {
            if (position == names.length) {
                result = context.getResources().getString(R.string.custom_add_webcam);
            }
        }
        if (result != null) {
            textView.setText(result);
        }
        return textView;
    }

    public boolean isEnabled(int position) {
        // Positions past types.length, such as the add row, are always enabled, and types 1 and 10
        // stay enabled.
        if (disableUnavailable && (position < types.length)) {
            if ((types[position] == 2) ||
                    (types[position] == 4) ||
                    (types[position] == 3)) {
                return false;
            }
        }
        return true;
    }
}
