/*
 * Starts ExternalService requests from any Context. Each method builds an explicit intent, stores
 * the method name and payload extras under the keys the matching handler reads, and calls
 * startService. Nothing is returned: results arrive later as an EXTERNAL_SERVICE_BROADCAST local
 * broadcast tagged with the same method name, so callers need a registered receiver to see them.
 */
package com.evrolia.intowords.external;

import android.content.Context;
import android.content.Intent;

public class ExternalServiceAccess {

    /**
     * The profile ID and JSON both come back unchanged in the broadcast, whether the save succeeds
     * or fails with a non-session error.
     */
    public static void updateSettings(Context context, int newProfileID, String json) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.UPDATE_SETTINGS);
        intent.putExtra(ExternalService.PAYLOAD_STRING_1, json);
        intent.putExtra(ExternalService.PAYLOAD_INT_1, newProfileID);
        context.startService(intent);
    }

    /**
     * Triggers the three-step setup fetch; the reply carries the setup JSON, the current settings
     * JSON and the current profile ID.
     */
    public static void updateSetup(Context context) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.GET_SETUP_DATA);
        context.startService(intent);
    }

    public static void getSettings(Context context, int profileID) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.GET_SETTINGS);
        intent.putExtra(ExternalService.PAYLOAD_INT_1, profileID);
        context.startService(intent);
    }

    /**
     * The service reads PAYLOAD_INT_1 as the TTS file counter, so commandNumber comes back as
     * TextToSpeak.counter.
     */
    public static void getTTS(Context context, String textToSpeak, int commandNumber, String voiceName, int wpm, boolean returnIndices) {
        // Every extra is set explicitly here, so the service's defaults of 165 words per minute
        // and no indices never apply to intents built by this method.
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.GET_TTS);
        intent.putExtra(ExternalService.PAYLOAD_STRING_1, textToSpeak);
        intent.putExtra(ExternalService.PAYLOAD_STRING_2, voiceName);
        intent.putExtra(ExternalService.PAYLOAD_BOOLEAN, returnIndices);
        intent.putExtra(ExternalService.PAYLOAD_INT_1, commandNumber);
        intent.putExtra(ExternalService.PAYLOAD_INT_2, wpm);
        context.startService(intent);
    }

    /**
     * The reply to this request carries only an error code.
     */
    public static void updateProfile(Context context, int profileID) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.UPDATE_CURRENT_PROFILE);
        intent.putExtra(ExternalService.PAYLOAD_INT_1, profileID);
        context.startService(intent);
    }

    /**
     * Maps to RESTORE_SETTINGS; the restored settings JSON and this profile ID come back in the
     * broadcast.
     */
    public static void restoreProfile(Context context, int profileID) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.RESTORE_SETTINGS);
        intent.putExtra(ExternalService.PAYLOAD_INT_1, profileID);
        context.startService(intent);
    }

    public static void validateOCRLicense(Context context) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.VALIDATE_OCR_LICENSE);
        context.startService(intent);
    }

    /**
     * The input is echoed back as string 2 of the reply, so a receiver can ignore suggestions for
     * text that has since changed.
     */
    public static void getWordSuggestion(Context context, String currentInput) {
        Intent intent = new Intent(context, ExternalService.class);
        intent.putExtra(ExternalService.METHOD_NAME, ExternalService.GET_WORD_SUGGESTIONS);
        intent.putExtra(ExternalService.PAYLOAD_STRING_1, currentInput);
        context.startService(intent);
    }
}
