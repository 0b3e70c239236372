package com.syveria.android.worldwebcams.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;

import java.util.Locale;

public abstract class LocaleHelper {

    /**
     * An empty stored value means "device default".
     */
    public static void applySavedLanguage(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String language = sp.getString("preference_language", "");
        setLanguage(context, language);
    }

    /**
     * Applies a language code, or "" for the device default, and returns whether the configuration
     * was updated. For "", the device language is used if it is in languagesValues, otherwise
     * "en". For example, a device set to an unlisted language gets "en". If there is no current
     * locale, the update always happens.
     */
    public static boolean setLanguage(Context context, String lang) {
        boolean changed = true;

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();

        String[] languages = res.getStringArray(R.array.languagesValues);
        if (conf.locale != null) {
            if ("".equals(lang)) {
                // the default value has been chosen
                // if device language ('Locale.getDefault().getLanguage()` is
                // among translated languages but different to current
                // configuration will use it
                // if not, set language to default en language
                for (String l : languages) {
                    if (l.equals(Locale.getDefault().getLanguage())) {
                        if (l.equals(conf.locale.getLanguage())) {
                            changed = false;
                        } else {
                            lang = l;
                        }
                        break;
                    }
                }
            } else {
                // a specific language is selected, if it is already selected
                // don't change the configuration
                changed = !lang.equals(conf.locale.getLanguage());
            }
        }

        if (changed) {
            if ("".equals(lang)) {
                lang = "en";
            }
            conf.setLocale(new Locale(lang));
            res.updateConfiguration(conf, res.getDisplayMetrics());
            // Also update the application context resources
            Resources applicationResources = WorldWebcamsApplication.getContext().getResources();
            applicationResources.updateConfiguration(conf, res.getDisplayMetrics());
        }

        return changed;
    }
}
