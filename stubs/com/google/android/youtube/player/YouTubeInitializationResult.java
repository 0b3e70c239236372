// Stand-in for the YouTube Android Player API, which no reachable repository serves: only the
// members this app calls. The stand-in fragment never fails, so these results come only from tests.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING, INTERNAL_ERROR;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // Shows only the constant's name, unlike the real API, whose dialog offers to fix the
        // service.
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
