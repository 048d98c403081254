/*
 * Reads the same five extras as IntoWordsBaseBroadcastReceiver but does no routing. Every
 * broadcast, errors included, is handed raw to the listener, which decides what the method and
 * payloads mean.
 */
package com.evrolia.intowords.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrolia.intowords.util.Constants;

public class IntoWordsSimpleBroadcastReceiver extends BroadcastReceiver {
    IntoWordsSimpleBroadcastInterface mListener;

    public IntoWordsSimpleBroadcastReceiver(IntoWordsSimpleBroadcastInterface listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String broadcastPayload1Str = intent.getStringExtra("broadcast_payload_string_1");
        String broadcastPayload2Str = intent.getStringExtra("broadcast_payload_string_2");
        int broadcastPayloadInt = intent.getIntExtra("broadcast_payload_int", Constants.EMPTY_PAYLOAD_INT);
        String method = intent.getStringExtra("request_method");
        int errorPayload = intent.getIntExtra("error_payload", Constants.NO_ERROR);
        // With a null listener the broadcast is simply dropped.
        if (mListener != null) {
            mListener.onhandleBroadcast(method, broadcastPayload1Str, broadcastPayload2Str, broadcastPayloadInt, errorPayload);
        }
    }
}
