// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (an android.app.Fragment):
// shows a plain black view naming the cued video, and initialize() always succeeds at once with
// this fragment's one stand-in YouTubePlayer.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private final Player mPlayer = new Player();
    private TextView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new TextView(inflater.getContext());
        mView.setBackgroundColor(Color.BLACK);
        mView.setTextColor(Color.WHITE);
        mView.setGravity(Gravity.CENTER);
        mPlayer.show();
        return mView;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Calls back at once with success and ignores the developer key, unlike the public
        // fragment, which first connects to the YouTube service and can report a failure through
        // onInitializationFailure.
        listener.onInitializationSuccess(this, mPlayer, false);
    }

    private final class Player implements YouTubePlayer {
        private String mVideoId;
        private boolean mPlaying;

        @Override
        public void cueVideo(String videoId) {
            mVideoId = videoId;
            mPlaying = false;
            show();
        }

        @Override
        public void play() {
            mPlaying = mVideoId != null;
            show();
        }

        void show() {
            if (mView != null) {
                mView.setText(mVideoId == null ? "YouTube" : "YouTube " + mVideoId + (mPlaying ? " \u25B6" : ""));
            }
        }
    }
}
