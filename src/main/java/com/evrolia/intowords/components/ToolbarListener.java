/*
 * Declares the callbacks through which a toolbar reaches its host: playback, word speech, the
 * overlay, suggestions, its open state, selected text and a context.
 */
package com.evrolia.intowords.components;

import android.content.Context;

public interface ToolbarListener {
    void handlePlayPause(boolean replay);
    void speakWord(String word);
    void toggleOverlay(boolean scaleDownNow);
    void pickSuggestion(String suggestion);
    void updateSuggestions();
    void toolbarStateChange(boolean open);
    String getSelectedText();
    Context getUsefulContext();
}
