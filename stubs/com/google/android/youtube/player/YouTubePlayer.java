// Stand-in for the YouTube Android Player API, which no reachable repository serves: only the
// members this app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void play();

    void pause();

    boolean isPlaying();

    void release();

    void loadVideo(String videoId);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    enum ErrorReason {
        UNAUTHORIZED_OVERLAY, UNEXPECTED_SERVICE_DISCONNECTION, NOT_PLAYABLE
    }

    enum PlayerStyle {
        /**
         * Holds only CHROMELESS, unlike the real enum, which also has DEFAULT and MINIMAL.
         */
        CHROMELESS
    }
}
