/*
 * Adapts an embedded web-frame YouTube player view to the YouTubePlayer interface. Control calls
 * are forwarded to the frame view when one is set, and state codes that arrive as strings are
 * turned into listener callbacks. handleStateCode keeps the playing flag and the start
 * notification up to date, and loadVideo resets both. If no state listener is set when the first
 * playing code arrives, the start is still marked as notified, so that video's onLoaded and
 * onVideoStarted are lost.
 */
package com.syveria.android.worldwebcams;

import com.google.android.youtube.player.YouTubePlayer;

public class IFramePlayer implements YouTubePlayer {

	private YouTubePlayer.PlayerStateChangeListener stateListener;
	private YouTubePlayer.PlaybackEventListener playbackListener;
	private volatile boolean playing;
	/**
	 * Ensures onLoaded and onVideoStarted fire only once per loaded video. loadVideo resets it.
	 */
	private volatile boolean startNotified;
	private IFrameYouTubePlayerView frameView;
	
	public IFramePlayer(IFrameYouTubePlayerView frameView) {
		playing = false;
		startNotified = false;
		this.frameView = frameView;
	}
	
	@Override
	public void play() {
		if (frameView != null) {
			frameView.play();
		}
	}

	@Override
	public void release() {
		if (frameView != null) {
			frameView.destroy();
		}
	}

	@Override
	public void loadVideo(String videoId) {
		if (frameView != null) {
			frameView.loadVideo(videoId);
			// Resetting here lets the next playing code fire onLoaded and onVideoStarted again for
			// the new video.
			startNotified = false;
			playing = false;
		}
	}

	@Override
	public void setPlayerStateChangeListener(YouTubePlayer.PlayerStateChangeListener listener) {
		stateListener = listener;
	}

	/**
	 * The style option is ignored.
	 */
	@Override
	public void setPlayerStyle(YouTubePlayer.PlayerStyle option) {
	}

	@Override
	public void setPlaybackEventListener(YouTubePlayer.PlaybackEventListener listener) {
		playbackListener = listener;
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void pause() {
		if (frameView != null) {
			frameView.pause();
		}
	}
	
	/**
	 * errorCode is not used, and every report becomes NOT_PLAYABLE.
	 */
	public void reportNotPlayable(String errorCode) {
		if (stateListener != null) {
			stateListener.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
		}
	}
	
	public void handleStateCode(String stateCode) {

		int state = -1;
		// A null code throws NullPointerException, and any other unlisted code, such as "3",
		// leaves state at -1 and is ignored like unstarted.
		switch (stateCode) {
		case "-1":
			state = -1;
			break;
		case "0":
			state = 0;
			break;
		case "1":
			state = 1;
			break;
		case "2":
			state = 2;
			break;
		}
		
		switch (state) {
			case -1: // -1 – unstarted
				break;
			case 0: // 0 – ended
				playing = false;
				if (playbackListener != null) {
					playbackListener.onStopped();
				}
				break;
			case 1: // 1 – playing
				playing = true;
				
				if (startNotified == false) {
					startNotified = true;
					if (stateListener != null) {
						// No video id is passed to the listener.
						stateListener.onLoaded(null);
						// onLoaded is called before onVideoStarted, so the video size is stored before the
						// first-start handling runs.
						stateListener.onVideoStarted();
					}
				}
				
				// Unlike the start callbacks, onPlaying fires on every playing code, including
				// resumes after a pause.
				if (playbackListener != null) {
					playbackListener.onPlaying();
				}
				break;
			case 2: // 2 – paused
				playing = false;
				if (playbackListener != null) {
					playbackListener.onPaused();
				}
				break;
		}
	}
	
}
