package com.evrolia.intowords.services.receivers;

import android.content.Context;

/**
 * Callbacks a receiver uses to reach its host. getCustomContext supplies every context the
 * receivers need.
 */
public interface IntoWordsBroadcastInterface {
    void disableToolbar();

    void enableToolbar();

    /**
     * this exists to avoid having to externally inject a context and therefore possibly have null pointer exceptions
     */
    Context getCustomContext();

    void handleError(int error);

}
