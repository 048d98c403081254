package com.evrolia.intowords.services.receivers;

public interface IntoWordsSimpleBroadcastInterface {
    /**
     * Gets the raw extras. payloadInt is -1 and error is 0 when the sender omitted them.
     */
    void onhandleBroadcast(String method, String payload1, String payload2, int payloadInt, int error);
}
