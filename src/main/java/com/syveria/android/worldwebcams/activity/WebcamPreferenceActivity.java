/*
 * Application preference screen for choosing a default webcam group, a default webcam within it,
 * and the interface language. The webcam list is rebuilt from the chosen group's source whenever
 * the group changes. A language change is applied at once and the screen is recreated so its
 * titles reload.
 */
package com.syveria.android.worldwebcams.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.storage.FavoritesStore;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroups;
import com.syveria.android.worldwebcams.storage.WebcamStorage;

public class WebcamPreferenceActivity extends PreferenceActivity {

    /**
     * Replaces the webcam list with the names of webcamGroup. Groups whose name starts with
     * "Custom" come from WebcamStorage, "Favorites" and "TimeLapse" from their stores, and any
     * other group from the string array named "webcams" plus the group, for example
     * "webcamsNorthAmerica". With resetValue the stored choice is cleared, since its index belongs
     * to the old list, and the preference is enabled if the new list has entries.
     */
    private void updateWebcamEntries(String webcamGroup, boolean resetValue) {

        ListPreference webcamPref = (ListPreference) findPreference("preference_default_webcam");

        if (webcamGroup != null && webcamGroup.startsWith("Custom")) {
            webcamPref.setEntries(WebcamStorage.getNames(webcamGroup));
        } else if ("Favorites".equals(webcamGroup)) {
            webcamPref.setEntries(FavoritesStore.getNames());
        } else if ("TimeLapse".equals(webcamGroup)) {
            webcamPref.setEntries(TimeLapseUtils.getTimeLapseNames());
        } else {
            String arrayName = "webcams" + webcamGroup;
            int webcamNamesId = getResources().getIdentifier(arrayName, "array", "com.syveria.android.worldwebcams");
            webcamPref.setEntries(webcamNamesId);
        }

        // entry values are fictitious and simply their index
        int webcamCount = webcamPref.getEntries().length;
        // Values are "0" to "n-1", so the stored value is the webcam's position in the list; three
        // names get "0", "1" and "2".
        CharSequence[] entryValues = new CharSequence[webcamCount];
        for (int i = 0; i < webcamCount; ++i) {
            entryValues[i] = String.valueOf(i);
        }
        webcamPref.setEntryValues(entryValues);

        if (resetValue) {
            webcamPref.setValue(null);

            if (webcamCount > 0) {
                webcamPref.setEnabled(true);
            }
        }
    }

    private class GroupChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The listener runs before the new value is stored, so getValue() still holds the old
            // group. Picking the same group again keeps the current webcam choice.
            if (!newValue.equals(((ListPreference) preference).getValue())) {
                updateWebcamEntries((String) newValue, true);
            }
            // Returning true lets the new value be saved.
            return true;
        }
    }

    private class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LocaleHelper.setLanguage(WebcamPreferenceActivity.this, (String)newValue);
            // recreate rebuilds the screen so its titles reload in the new language.
            recreate();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before inflating, so the titles load in the saved language.
        LocaleHelper.applySavedLanguage(this);

        addPreferencesFromResource(R.xml.preferences);

        ListPreference webcamGroupPref = (ListPreference) findPreference("preference_default_webcam_group");
        webcamGroupPref.setEntries(WebcamGroups.getGroupNames());
        webcamGroupPref.setEntryValues(WebcamGroups.getGroupValues());
        webcamGroupPref.setOnPreferenceChangeListener(new GroupChangeListener());

        // With no group saved yet, the webcam list has no entries to show, so it stays disabled
        // until a group is picked.
        if (webcamGroupPref.getValue() != null) {
            updateWebcamEntries(webcamGroupPref.getValue(), false);
        } else {
            ListPreference webcamPref = (ListPreference) findPreference("preference_default_webcam");
            webcamPref.setEnabled(false);
        }

        ListPreference languagePref = (ListPreference) findPreference("preference_language");
        languagePref.setOnPreferenceChangeListener(new LanguageChangeListener());
    }
}
