/*
 * Keyboard-side listener that ServiceBroadcastReceiver casts to, for refreshing candidates,
 * suggestions and the keyboard after broadcasts.
 */
package com.evrolia.intowords.services.receivers;

import com.evrolia.intowords.external.data.Word;

import java.util.List;

public interface IntoWordsExpandedBroadcastInterface extends IntoWordsBroadcastInterface {
    void updateCandidates(boolean force);

    String getLastRequest();

    void setSuggestions(List<Word> words);

    void updateIntoWordsKeyboard();
}
