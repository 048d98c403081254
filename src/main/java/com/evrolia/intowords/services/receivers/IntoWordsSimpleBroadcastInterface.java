package com.evrolia.intowords.services.receivers;

public interface IntoWordsSimpleBroadcastInterface {
    /**
     * Gets the raw extras. packageType is -1 and error is 0 when the sender omitted them.
     */
    void onhandleBroadcast(String method, String str1, String str2, int packageType, int error);
}
