/*
 * Supplies the Cast framework's options: the receiver application id, and a media notification
 * whose single stop-casting action is shown, and whose tap opens WorldWebcamsActivity. No extra
 * session providers are offered.
 */
package com.syveria.android.worldwebcams.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
  @Override
  public CastOptions getCastOptions(Context context) {
    List < String > notificationActions = new ArrayList < > ();
    notificationActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");
    // Index 0 points into notificationActions, so the stop action is the one shown in the compact
    // notification view.
    int [] compatActionIndices = new int [] {
      0
    };

    NotificationOptions.Builder notificationOptions = new NotificationOptions.Builder();
    notificationOptions.setActions(notificationActions, compatActionIndices);
    notificationOptions.setTargetActivityClassName(WorldWebcamsActivity.class.getName());
    NotificationOptions notifOptions = notificationOptions.build();

    CastMediaOptions.Builder mediaOptions = new CastMediaOptions.Builder();
    mediaOptions.setNotificationOptions(notifOptions);
    CastMediaOptions castMediaOptions = mediaOptions.build();

    CastOptions.Builder options = new CastOptions.Builder();
    options.setReceiverApplicationId("CAST_RECEIVER_APP_ID");
    options.setCastMediaOptions(castMediaOptions);
    return options.build();
  }

  @Override
  public List < SessionProvider > getAdditionalSessionProviders(Context context) {
    // No session types beyond the default Cast session are added.
    return null;
  }
}
