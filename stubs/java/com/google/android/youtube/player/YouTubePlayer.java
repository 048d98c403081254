// Stand-in for the YouTube Android Player API's YouTubePlayer: the player a Provider hands to its
// OnInitializedListener. The stand-in player only records which video is cued and whether it plays.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** Loads the video's thumbnail without playing it. */
    void cueVideo(String videoId);

    void play();
}
