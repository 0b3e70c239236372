/*
 * Shared form for choosing a webcam and its refresh schedule: a group spinner, a webcam spinner,
 * refresh, Wi-Fi-only and notification options, and two widget options. A subclass supplies the
 * starting values through createSettings, which onCreate calls after setting the content view, and
 * later reads the form back with readSettings. Settings is the immutable value passed both ways.
 * Listeners keep the webcam list in step with the chosen group, enable the refresh options only
 * while refresh is on, and show a warning when refresh is on without Wi-Fi only.
 */
package com.syveria.android.worldwebcams.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.syveria.android.worldwebcams.GroupAdapter;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.WebcamSpinnerAdapter;
import com.syveria.android.worldwebcams.ads.AdManager;
import com.syveria.android.worldwebcams.storage.WebcamGroups;

public abstract class WallpaperPrefsActivity extends Activity {
    /**
     * When the group changes, the webcam adapter reloads that group's webcams and notifies the
     * spinner so its list is redrawn.
     */
    private class GroupSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position < groupSpinner.getCount()) {
                WebcamSpinnerAdapter adapter = (WebcamSpinnerAdapter) webcamSpinner.getAdapter();
                String newGroup = (String) groupSpinner.getItemAtPosition(position);
                adapter.loadCategory(newGroup, getResources());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    }

    private class RefreshCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Enable or disable the views linked to the refresh option
            wifiCheckBox.setEnabled(isChecked);
            wifiOnlyLabel.setEnabled(isChecked);
            refreshTimePicker.setEnabled(isChecked);
            refreshLabel.setEnabled(isChecked);
            notifCheckBox.setEnabled(isChecked);
            refreshNotifLabel.setEnabled(isChecked);

            // The warning shows only when refresh is on and Wi-Fi only is off. WifiCheckListener
            // applies the same rule when the other box changes.
            refreshWarning.setVisibility((isChecked && !wifiCheckBox.isChecked()) ? View.VISIBLE : View.GONE);
        }
    }

    private class WifiCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Same rule as in RefreshCheckListener, seen from the Wi-Fi box: warn when refresh is
            // checked and Wi-Fi only is not.
            refreshWarning.setVisibility((!isChecked && refreshCheckBox.isChecked()) ? View.VISIBLE : View.GONE);
        }
    }

    private Spinner groupSpinner;
    private Spinner webcamSpinner;
    private CheckBox refreshCheckBox;
    private CheckBox wifiCheckBox;
    private View wifiOnlyLabel;
    private TimePicker refreshTimePicker;
    private View refreshLabel;
    private CheckBox notifCheckBox;
    private View refreshNotifLabel;
    private CheckBox frameWidgetCheckBox;
    private CheckBox refreshButtonCheckBox;
    private View refreshWarning;

    /**
     * Searches the group spinner in order for group and returns its position, or 0 when group is
     * null or not found. Example with three groups A, B and C: "C" stops at 2, while "Z" runs
     * index up to 3, the loop breaks, and 3 equals the count, so 0 is returned.
     */
    private int indexOfGroup(String group) {
        int index = 0;
        if (group != null) {
            while (!groupSpinner.getItemAtPosition(index).equals(group)) {
                ++index;
                if (index >= groupSpinner.getCount()) {
                    break;
                }
            }

            if (index == groupSpinner.getCount()) {
                index = 0;
            }
        }

        return index;
    }

    /**
     * Snapshot of the form as it is now. The group is the selected spinner item cast to String,
     * and the webcam is the selected position within the current group's list.
     */
    protected Settings readSettings() {
        String group = (String) groupSpinner.getSelectedItem();
        int webcam = webcamSpinner.getSelectedItemPosition();
        boolean refreshEnabled = refreshCheckBox.isChecked();
        boolean wifiOnly = wifiCheckBox.isChecked();
        int refreshHour = refreshTimePicker.getCurrentHour();
        int refreshMinute = refreshTimePicker.getCurrentMinute();
        boolean refreshNotif = notifCheckBox.isChecked();
        boolean frameWidget = frameWidgetCheckBox.isChecked();
        boolean refreshButtonWidget = refreshButtonCheckBox.isChecked();

        return new Settings(group, webcam, refreshEnabled, wifiOnly, refreshHour, refreshMinute, refreshNotif, frameWidget, refreshButtonWidget);
    }

    /**
     * Starting values for the form. This is called from onCreate after setContentView but before
     * any view field here is assigned, so implementations must not use those fields.
     */
    protected abstract WallpaperPrefsActivity.Settings createSettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.applySavedLanguage(this);

        setContentView(R.layout.wallpaper_prefs);

        // Read before the views are set up, since each view below takes its first value from it.
        Settings settings = createSettings();

        AdManager.loadAds(this);

        groupSpinner = findViewById(R.id.wallpaper_spinner_group);
        GroupAdapter groupAdapter = new GroupAdapter(WebcamGroups.getGroupNamesWithoutTimeLapse(), WebcamGroups.getGroupValuesWithoutTimeLapse());
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(new GroupSelectListener());
        int index = indexOfGroup(settings.getGroup());
        groupSpinner.setSelection(index);

        webcamSpinner = findViewById(R.id.wallpaper_spinner_webcam);
        // The webcam adapter is built from the stored group directly, so the stored webcam
        // position can be selected at once without waiting for GroupSelectListener.
        WebcamSpinnerAdapter webcamAdapter = new WebcamSpinnerAdapter(settings.getGroup(), getResources(), false, true);
        webcamSpinner.setAdapter(webcamAdapter);
        webcamSpinner.setSelection(settings.getWebcam());

        refreshCheckBox = findViewById(R.id.wallpaper_checkBox);
        refreshCheckBox.setOnCheckedChangeListener(new RefreshCheckListener());

        wifiCheckBox = findViewById(R.id.wallpaper_wifi_checkBox);
        wifiCheckBox.setOnCheckedChangeListener(new WifiCheckListener());
        wifiOnlyLabel = findViewById(R.id.wallpaper_wifi_only_label);

        refreshTimePicker = findViewById(R.id.wallpaper_timePicker);
        if (!refreshTimePicker.is24HourView()) {
            refreshTimePicker.setIs24HourView(true);
        }
        refreshTimePicker.setCurrentHour(settings.getRefreshHour());
        refreshTimePicker.setCurrentMinute(settings.getRefreshMinute());
        // This reads the refresh box before it is set below. The explicit listener call at the end
        // of onCreate brings the picker in line with the final state.
        refreshTimePicker.setEnabled(refreshCheckBox.isChecked());
        refreshLabel = findViewById(R.id.wallpaper_refresh_label);

        notifCheckBox = findViewById(R.id.wallpaper_notif_checkBox);
        notifCheckBox.setChecked(settings.isRefreshNotif());
        refreshNotifLabel = findViewById(R.id.wallpaper_refresh_notif_label);

        frameWidgetCheckBox = findViewById(R.id.widget_frame_checkBox);
        frameWidgetCheckBox.setChecked(settings.getFrameWidget());

        refreshButtonCheckBox = findViewById(R.id.widget_refresh_button_checkBox);
        refreshButtonCheckBox.setChecked(settings.getRefreshButtonWidget());

        refreshWarning = findViewById(R.id.wallpaper_refresh_warning);

        // Set the value of checkboxes last so their listeners update the linked views
        wifiCheckBox.setChecked(settings.isWifiOnly());
        refreshCheckBox.setChecked(settings.isRefreshEnabled());
        // An unchanged check box calls no listener, so the linked views are updated here too
        new RefreshCheckListener().onCheckedChanged(refreshCheckBox, refreshCheckBox.isChecked());
    }

    @Override
    protected void onDestroy() {
        // Releases the ads loaded in onCreate.
        AdManager.destroyAds(this);
        super.onDestroy();
    }

    /**
     * Immutable holder for the form's values, used both to fill the views and to return them from
     * readSettings. As a non-static inner class, each instance is created from an activity
     * instance.
     */
    protected class Settings {
        private final String group;
        private final int webcam;
        private final boolean refreshEnabled;
        private final boolean wifiOnly;
        private final int refreshHour;
        private final int refreshMinute;
        private final boolean refreshNotif;
        private final boolean frameWidget;
        private final boolean refreshButtonWidget;

        public Settings(String group, int webcam, boolean refreshEnabled, boolean wifiOnly, int refreshHour, int refreshMinute, boolean refreshNotif, boolean frameWidget,
                boolean refreshButtonWidget) {
            this.group = group;
            this.webcam = webcam;
            this.refreshEnabled = refreshEnabled;
            this.wifiOnly = wifiOnly;
            this.refreshHour = refreshHour;
            this.refreshMinute = refreshMinute;
            this.refreshNotif = refreshNotif;
            this.frameWidget = frameWidget;
            this.refreshButtonWidget = refreshButtonWidget;
        }

        public String getGroup() {
            return group;
        }

        public int getRefreshHour() {
            return refreshHour;
        }

        public int getRefreshMinute() {
            return refreshMinute;
        }

        public int getWebcam() {
            return webcam;
        }

        public boolean getFrameWidget() {
            return frameWidget;
        }

        public boolean getRefreshButtonWidget() {
            return refreshButtonWidget;
        }

        public boolean isRefreshEnabled() {
            return refreshEnabled;
        }

        public boolean isRefreshNotif() {
            return refreshNotif;
        }

        public boolean isWifiOnly() {
            return wifiOnly;
        }
    }
}
