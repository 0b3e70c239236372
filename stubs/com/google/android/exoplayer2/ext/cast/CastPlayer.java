// Stand-in for ExoPlayer's extension-cast CastPlayer, which no reachable repository serves: only
// the members this app calls. The item goes to the current Cast session's RemoteMediaClient.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

public final class CastPlayer {

    private final CastContext castContext;
    private SessionAvailabilityListener sessionAvailabilityListener;

    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
    }

    /**
     * Returns null when no session is connected.
     */
    public PendingResult<RemoteMediaClient.MediaChannelResult> loadItem(MediaQueueItem item, long positionMs) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null) {
            return null;
        }
        return client.queueLoad(new MediaQueueItem[] {item}, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, positionMs, null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            if (playWhenReady) {
                client.play();
            } else {
                client.pause();
            }
        }
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        // Only stores the listener and never calls it, unlike ExoPlayer's CastPlayer, which
        // notifies it when a Cast session becomes available or unavailable.
        sessionAvailabilityListener = listener;
    }

    private RemoteMediaClient getRemoteMediaClient() {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }
}
