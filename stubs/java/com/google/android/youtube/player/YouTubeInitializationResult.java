// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: outcome of initialising a player.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED
}
