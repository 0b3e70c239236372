/*
 * Plays YouTube videos through the IFrame player page in a WebView. initialize enables JavaScript,
 * registers this object as the bridge and loads a bundled HTML page. After that, loadVideo, play,
 * pause and destroy call page functions through javascript: URLs. The page calls back into
 * onReady, onStateChange and onError, which pass events on to the listener and to the IFramePlayer
 * created in initialize.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.youtube.player.YouTubePlayer;

public class IFrameYouTubePlayerView extends WebView {

  IFramePlayer player;
  YouTubePlayer.OnInitializedListener playerListener;

  public IFrameYouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initialize(YouTubePlayer.OnInitializedListener playerListener) {
    this.playerListener = playerListener;
    getSettings().setJavaScriptEnabled(true);
    // Lets the page start playback from loadVideo or play without a tap.
    getSettings().setMediaPlaybackRequiresUserGesture(false);
    getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // The page uses this bridge name to call the @JavascriptInterface methods below.
    addJavascriptInterface(this, "IFrameYouTubePlayerView");
    player = new IFramePlayer(this);
    loadUrl("file:///android_asset/iframe_youtube_player.html");
  }

  public void loadVideo(final String videoId) {
    if (videoId != null) {
      // Escape the id so it stays inside the JavaScript string literal
      final String escapedId = videoId.replace("\\", "\\\\").replace("'", "\\'");
      // Posted so the script runs on the view's UI thread, as WebView calls require, whatever
      // thread loadVideo is called from.
      post(new Runnable() {
        @Override
        public void run() {
          loadUrl("javascript:loadVideo('" + escapedId + "')");
        }
      });
    }
  }

  private Runnable playRunnable = new Runnable() {
    @Override
    public void run() {
      loadUrl("javascript:playVideo()");
    }
  };

  private Runnable pauseRunnable = new Runnable() {
    @Override
    public void run() {
      loadUrl("javascript:pauseVideo()");
    }
  };

  /**
   * play and pause post shared runnables to the UI thread and rely on initialize having loaded the
   * page that defines these functions.
   */
  public void pause() {
    post(pauseRunnable);
  }

  public void play() {
    post(playRunnable);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  @Override
  public void destroy() {
    // Asks the page to tear down its player before the WebView itself is destroyed.
    loadUrl("javascript:destroy()");
    super.destroy();
  }

  @JavascriptInterface
  public void onReady() {
    if(playerListener != null) {
      playerListener.onInitializationSuccess(null, player, false);
    }
  }

  @JavascriptInterface
  public void onStateChange(String newState) {
    // Events that arrive before initialize has created the player are dropped.
    if(player != null) {
      player.handleStateCode(newState);
    }
  }

  @JavascriptInterface
  public void onError(String type) {
    if(player != null) {
      player.reportNotPlayable(type);
    }
  }
}
