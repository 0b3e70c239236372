/*
 * Forwards app events to Firebase Analytics as named events carrying string bundles. initialize
 * must run before any logging call has an effect: until then every log and property method drops
 * its input, because the shared instance is still null. The enabled flag gates everything. While
 * it is false, initialize does nothing and every call is a no-op. Turning it off after
 * initialization stops logging but keeps the instance and the initialized flag.
 */
package com.syveria.android.worldwebcams;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    /**
     * Each category's string, not its enum name, becomes the Firebase event name, so ERROR is sent
     * as "my_error".
     */
    public enum EventCategory {
        ERROR("my_error"),
        INFOS("infos"),
        MENU("menu"),
        RATING("rating"),
        PREFERENCES("preferences"),
        PERMISSIONS("permissions"),
        WEBCAM_EDITION("webcam_edition"),
        WIDGET("widget"),
        TIMELAPSE("timelapse"),
        WALLPAPER("wallpaper"),
        ADMIN("admin"),
        BILLING("billing"),
        EXOPLAYER_ERROR("exoplayer_error"),
        YOUTUBEPLAYER_ERROR("youtubeplayer_error"),
        CAST("cast"),
        ADS("ads");
        
        private final String value;
        
        EventCategory(String value) {
            this.value = value;
        }
        
        String getValue() {
            return value;
        }
    }
    
    /**
     * Created once by initialize and never cleared; each logging method checks it for null, so
     * calls made before initialization are dropped.
     */
    private static FirebaseAnalytics analytics;
    private static boolean initialized;
    /**
     * Starts true, so initialize creates the instance unless setEnabled(false) was called first.
     */
    private static boolean enabled = true;

    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Sends one event named after the category, with a single string under the caller's key and a
     * long under "value" only when valueLong is non-null. For example, (RATING, "stars", "5", 5L)
     * gives event "rating" with stars="5" and value=5.
     */
    public static void logEvent(EventCategory category, final String name, final String data,
            Long valueLong) {
        if (enabled) {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(name, data);
                if (valueLong != null) {
                    bundle.putLong("value", valueLong);
                }
                analytics.logEvent(category.getValue(), bundle);
            }
        }
    }
    
    /**
     * Keys and values are paired by index, so values needs at least keys.length entries. Extra
     * values are ignored, and a repeated key keeps its last value.
     */
    public static void logEventWithParams(EventCategory category, String[] keys,
            String[] values) {
        if (enabled) {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                for (int i = 0; i < keys.length; i++) {
                    bundle.putString(keys[i], values[i]);
                }
                analytics.logEvent(category.getValue(), bundle);
            }
        }
    }

    /**
     * Uses the standard select_content event name with its content_type and item_id parameters.
     */
    public static void logSelectContent(String contentType, String itemId) {
        if (enabled) {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("content_type", contentType);
                bundle.putString("item_id", itemId);
                analytics.logEvent("select_content", bundle);
            }
        }
    }

    public static void logViewItem(String category, String id) {
        if (enabled) {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("item_category", category);
                bundle.putString("item_id", id);
                analytics.logEvent("view_item", bundle);
            }
        }
    }

    public static void logViewItemList(String category) {
        if (enabled) {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("item_category", category);
                analytics.logEvent("view_item_list", bundle);
            }
        }
    }

    /**
     * Repeated calls keep the first instance and only set the flag again.
     */
    public static void initialize(Context context) {
        if (!enabled) {
            return;
        }
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        initialized = true;
    }

    public static void setCurrentScreen(Activity activity, String screenName) {
        if (enabled) {
            if (analytics != null) {
                // The null third argument leaves the screen class unset.
                analytics.setCurrentScreen(activity, screenName, null);
            }
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
    
    public static void setUserProperty(String name, String value) {
        if (enabled) {
            if (analytics != null) {
                analytics.setUserProperty(name, value);
            }
        }
    }
    
    public static void logErrorDescription(String error) {
        logEvent(EventCategory.ERROR, "description", error, null);
    }

    /**
     * Records only the current thread's name, under the "name" key in the error category.
     */
    public static void logCurrentThreadError(Throwable error) {
        logEvent(EventCategory.ERROR, "name", Thread.currentThread().getName(), null);
    }
}
