/*
 * Connects the activity to a Cast session. It tracks the current session, tells the activity when
 * casting starts or stops, and sends the activity's current webcam to the receiver. The activity
 * must pair onResume and onPause: onResume registers the session and state listeners and creates
 * the CastPlayer, and onPause removes them. When a session starts or resumes, the listener stores
 * it and forces loadMedia. loadMedia picks one of three load paths by webcam type, and the last
 * path resolves redirects on a background task before loading. The session field and mediaUrl are
 * shared by the listener, loadMedia and the resolver, and both are cleared when a session ends or
 * fails.
 */
package com.syveria.android.worldwebcams.cast;

import android.os.AsyncTask;
import android.view.Menu;

import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class CastController {
  private WorldWebcamsActivity activity;
  /**
   * Null when the Cast framework could not be obtained; onResume and onPause then do nothing, so
   * casting stays off.
   */
  private CastContext castContext;
  /**
   * Session that media is sent to; null until one is found or started, and reset to null when a
   * session ends or fails to start or resume.
   */
  private CastSession session;
  private SessionManagerListener<CastSession> sessionListener;
  private CastStateListener stateListener;
  private CastPlayer castPlayer;
  /**
   * URL last sent by loadMedia, used to skip repeat loads of the same URL; cleared when the
   * session ends.
   */
  private String mediaUrl;

  public CastController(WorldWebcamsActivity activity) {
    initCast(activity);
  }

  private void initCast(WorldWebcamsActivity activity) {
    this.activity = activity;

    // The listener is only built here; it is registered in onResume and removed in onPause.
    createSessionCallbacks();

    //getting the cast context may throw a RuntimeException
    try {
      castContext = CastContext.getSharedInstance(activity);
    } catch (RuntimeException e) {
      //ignore, casting stays unavailable
    }
    if (castContext != null) {
      // Adopts a session that already exists, so loadMedia can work before any start callback
      // arrives.
      session = castContext.getSessionManager().getCurrentCastSession();
    }

    // A no-op listener that is only added in onResume and removed in onPause.
    stateListener = new CastStateListener() {
      @Override
      public void onCastStateChanged(int newState) {}
    };
  }

  private void createSessionCallbacks() {
    sessionListener = new SessionManagerListener<CastSession>() {
      @Override
      public void onSessionResuming(CastSession session, String sessionId) {}

      @Override
      public void onSessionStarted(CastSession session, String sessionId) {
        Analytics.logEvent(Analytics.EventCategory.CAST, "connection", "connected", null);
        onSessionStarted(session);
      }

      @Override
      public void onSessionStartFailed(CastSession session, int errorCode) {
        // The error code is appended to the label, so code 7 logs "disconnected_7"; a failed start
        // or resume is handled the same way as an ended session.
        Analytics.logEvent(Analytics.EventCategory.CAST, "connection", "disconnected_" + errorCode, null);
        onSessionEnded();
      }

      @Override
      public void onSessionResumed(CastSession session, boolean wasSuspended) {
        Analytics.logEvent(Analytics.EventCategory.CAST, "connection", "connected", null);
        onSessionStarted(session);
      }

      @Override
      public void onSessionStarting(CastSession session) {}

      @Override
      public void onSessionResumeFailed(CastSession session, int error) {
        Analytics.logEvent(Analytics.EventCategory.CAST, "connection", "disconnected_" + error, null);
        onSessionEnded();
      }

      @Override
      public void onSessionSuspended(CastSession session, int error) {}

      @Override
      public void onSessionEnded(CastSession session, int error) {
        Analytics.logEvent(Analytics.EventCategory.CAST, "connection", "disconnected_" + error, null);
        onSessionEnded();
      }

      @Override
      public void onSessionEnding(CastSession session) {}

      // Shared by the start and resume callbacks: stores the session, reports the device name and
      // forces a reload, so the receiver gets the current webcam even if mediaUrl already matches
      // it.
      private void onSessionStarted(CastSession session) {
        CastController.this.session = session;

        CastController.this.activity.onCastChanged(true, getDeviceName());
        loadMedia(true);
      }

      private void onSessionEnded() {
        CastController.this.session = null;
        // Clearing mediaUrl makes the next loadMedia send media again even without forceReload.
        mediaUrl = null;
        CastController.this.activity.onCastChanged(false, null);
      }
    };
  }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public String getDeviceName() {
    // Returns null when there is no session or it is not connected.
    if (session != null && session.isConnected()) {
      return session.getCastDevice().getFriendlyName();
    } else {
      return null;
    }
  }

  /**
   * Loads media into the currently active cast session
   * @param forceReload If true, the media is loaded even if the same URL was already loaded
   */
  public void loadMedia(boolean forceReload) {
    // With no session or remote media client there is nowhere to load, and mediaUrl is left
    // unchanged, so a later call still loads.
    if (session == null) {
      return;
    }
    final RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
    if (remoteMediaClient == null) {
      return;
    }

    String url = activity.getWebcamUrl();
    //do not reload media if it's already playing
    if (!forceReload && mediaUrl != null && mediaUrl.equals(url)) {
      return;
    }

    // Webcam type 4 goes through the CastPlayer as a queue item, which needs the player created in
    // onResume; type 3 and every other type go through the RemoteMediaClient.
    if (4 == activity.getWebcamType()) {
      //HLS stream
      MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
      metadata.putString(MediaMetadata.KEY_TITLE, activity.getSelectedWebcamName());

      MediaInfo mediaInfo = null;
      if (url != null) {
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(url);
        mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        mediaInfoBuilder.setContentType("application/x-mpegURL");
        mediaInfoBuilder.setContentUrl(url);
        mediaInfoBuilder.setMetadata(metadata);
        mediaInfo = mediaInfoBuilder.build();
      }

      MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo).build();
      castPlayer.loadItem(mediaQueueItem, 0);
      castPlayer.setPlayWhenReady(true);

    } else if (3 == activity.getWebcamType()) {
      //YouTube video
      try {
        // Muting is best effort; a failure does not stop the load.
        session.setMute(true);
      } catch (Exception e) {
        //ignore
      }

      MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
      metadata.putString(MediaMetadata.KEY_TITLE, activity.getSelectedWebcamName());

      MediaInfo mediaInfo = null;
      if (url != null) {
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(url);
        mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        mediaInfoBuilder.setContentType("video/youtube");
        mediaInfoBuilder.setContentUrl(url);
        mediaInfoBuilder.setMetadata(metadata);
        mediaInfo = mediaInfoBuilder.build();
      }

      MediaLoadRequestData.Builder loadRequestBuilder = new MediaLoadRequestData.Builder();
      loadRequestBuilder.setMediaInfo(mediaInfo);
      loadRequestBuilder.setAutoplay(Boolean.TRUE);
      remoteMediaClient.load(loadRequestBuilder.build());

    } else {
      // Any other type is resolved off the main thread, and the load happens later in
      // onPostExecute.
      MediaUrlResolver mediaUrlResolver = new MediaUrlResolver();
      mediaUrlResolver.execute(url);
    }

    // Recorded on every path, including the asynchronous one before it finishes, so a repeat
    // unforced call with the same URL is skipped while resolution is still running.
    mediaUrl = url;
  }

  public void onPause() {
    // Undoes onResume's registrations; it relies on a prior onResume because castPlayer is only
    // created there.
    if (castContext != null) {
      castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
      castContext.removeCastStateListener(stateListener);
      castPlayer.setSessionAvailabilityListener(null);
    }
  }

  public void onResume() {
    if (castContext != null) {
      castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
      // Re-read because a session may have started or ended while the listeners were removed.
      session = castContext.getSessionManager().getCurrentCastSession();
      castContext.addCastStateListener(stateListener);

      // Created once and kept across pause and resume.
      if (castPlayer == null) {
        castPlayer = new CastPlayer(castContext);
      }

      // Reports the state right away, since start or end callbacks may have been missed while
      // paused.
      if (session != null && session.isConnected()) {
        activity.onCastChanged(true, getDeviceName());
      } else {
        activity.onCastChanged(false, null);
      }
    }
  }

  public void setMediaUrl(String url) {
    // Presetting the URL makes a later loadMedia(false) with the same URL return without loading.
    this.mediaUrl = url;
  }

  public void addRouteButton(Menu menu) {
    CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, R.id.media_route_menu_item);
  }

  /**
   * Finds the final URL and content type of a webcam source on a background thread, then loads it
   * into the session on the main thread.
   */
  private class MediaUrlResolver extends AsyncTask<String, Integer, MediaInfo> {
    @Override
    protected MediaInfo doInBackground(String... urls) {
      String sourceUrl = urls [0];

      MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
      metadata.putString(MediaMetadata.KEY_TITLE, activity.getSelectedWebcamName());

      String contentType = null;
      URL url = null;
      try {
        // A malformed URL leaves url null, so no MediaInfo is built and nothing is loaded.
        url = new URL(sourceUrl);
      } catch (Exception e) {
        //ignore
      }

      //Follow URL redirects (301 and 302) to find the final URL and its content type
      if (url != null) {
        URLConnection connection = null;
        int responseCode;
        try {
          connection = url.openConnection();
          // Two-second connect and read timeouts bound each hop; a timeout is caught below,
          // keeping whatever url holds at that point, with no content type.
          connection.setConnectTimeout(2000);
          connection.setReadTimeout(2000);
          connection.connect();
          //for other connections just report an image without checking content type
          if (connection instanceof HttpURLConnection) {
            try {
              responseCode = ((HttpURLConnection) connection).getResponseCode();
            } catch (Exception e) {
              // An unreadable status is treated as 200, so the loop is skipped and the content
              // type is still read.
              responseCode = HttpURLConnection.HTTP_OK;
            }

            int redirectCount = 0;
            // HttpURLConnection follows same-protocol redirects itself, so 301 and 302 reach here
            // when the target changes protocol, such as http to https. A chain of 302, 302 and 200
            // makes two hops and ends with redirectCount 2. After 10 hops the loop stops, and url
            // keeps the last Location with no content type.
            while ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) && redirectCount < 10) {
              String newUrl = connection.getHeaderField("Location");
              url = new URL(newUrl);
              ((HttpURLConnection) connection).disconnect();
              connection = url.openConnection();
              connection.setConnectTimeout(2000);
              connection.setReadTimeout(2000);
              connection.connect();
              responseCode = ((HttpURLConnection) connection).getResponseCode();
              redirectCount++;
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
              contentType = connection.getContentType();
              // getURL gives the address after any redirects the connection followed on its own.
              url = connection.getURL(); //final URL
            }
            ((HttpURLConnection) connection).disconnect();
          }
        } catch (Exception e) {
          //ignore, but release the connection
          if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
          }
        }
      }

      MediaInfo mediaInfo = null;
      // Content type stays null when the final status is not 200 or the connection is not HTTP,
      // and the media is still sent.
      if (url != null) {
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(url.toString());
        mediaInfoBuilder.setContentType(contentType);
        mediaInfoBuilder.setContentUrl(url.toString());
        mediaInfoBuilder.setMetadata(metadata);
        mediaInfo = mediaInfoBuilder.build();
      }
      return mediaInfo;
    }

    @Override
    protected void onPostExecute(MediaInfo nativeMediaInfo) {
      // Runs on the main thread; the session is checked again because it may have ended while the
      // task ran.
      if (nativeMediaInfo != null && session != null) {
        RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
        if (remoteMediaClient != null) {
          MediaLoadRequestData.Builder mediaLoadBuilder = new MediaLoadRequestData.Builder();
          mediaLoadBuilder.setMediaInfo(nativeMediaInfo);
          mediaLoadBuilder.setAutoplay(Boolean.TRUE);
          remoteMediaClient.load(mediaLoadBuilder.build());
        }
      }
    }
  }
}
