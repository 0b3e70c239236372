// Stand-in for the YouTube Android Player API, which no reachable repository serves: only the
// members this app calls. initialize always succeeds with a player that renders nothing; it keeps
// the loaded video id and the playing state and reports them to the listeners.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new YouTubePlayerView(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Calls back at once with a new player and ignores the developer key, unlike the real
        // fragment, which connects to the YouTube service asynchronously and can fail.
        listener.onInitializationSuccess(this, new StandInPlayer(), false);
    }

    private static class StandInPlayer implements YouTubePlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private String videoId;
        private boolean playing;

        @Override
        public void loadVideo(final String id) {
            videoId = id;
            setPlaying(false);
            if (stateListener != null) {
                stateListener.onLoading();
            }
            // Like the real player, the load completes later and the video then starts playing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id.equals(videoId)) {
                        if (stateListener != null) {
                            stateListener.onLoaded(id);
                            stateListener.onVideoStarted();
                        }
                        setPlaying(true);
                    }
                }
            });
        }

        @Override
        public void play() {
            if (videoId != null) {
                setPlaying(true);
            }
        }

        @Override
        public void pause() {
            setPlaying(false);
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void release() {
            videoId = null;
            playing = false;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        private void setPlaying(boolean value) {
            if (playing != value) {
                playing = value;
                if (playbackListener != null) {
                    if (value) {
                        playbackListener.onPlaying();
                    } else {
                        playbackListener.onPaused();
                    }
                }
            }
        }
    }
}
