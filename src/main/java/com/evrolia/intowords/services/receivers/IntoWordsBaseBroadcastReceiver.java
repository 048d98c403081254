/*
 * Decodes one broadcast format shared by several screens, carrying up to two strings, one int, a
 * method name and an error code as extras. onReceive sends an error to handleErrors first;
 * otherwise it dispatches the method name to one abstract handler. Subclasses supply the handlers
 * and errorHandled. The listener given to the constructor supplies the context and toolbar
 * control.
 */
package com.evrolia.intowords.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrolia.intowords.R;
import com.evrolia.intowords.activities.DialogActivity;
import com.evrolia.intowords.util.Constants;
import com.evrolia.intowords.util.SharedPrefs;

/**
 * Class that has all the methods needed to handle and implement basic function of broadcast data
 */
public abstract class IntoWordsBaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * Package-private so subclasses can reach the context and, after casting, their wider listener
     * type.
     */
    IntoWordsBroadcastInterface mListener;

    public IntoWordsBaseBroadcastReceiver(IntoWordsBroadcastInterface listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String broadcastPayload1Str = intent.getStringExtra("broadcast_payload_string_1");
        String broadcastPayload2Str = intent.getStringExtra("broadcast_payload_string_2");
        // Absent extras fall back to the Constants defaults, so handlers must accept those values.
        int broadcastPayloadInt = intent.getIntExtra("broadcast_payload_int", Constants.EMPTY_PAYLOAD_INT);
        String method = intent.getStringExtra("request_method");
        int errorPayload = intent.getIntExtra("error_payload", Constants.NO_ERROR);

        // Any error code wins: the method and payloads are ignored for that broadcast.
        if (errorPayload != Constants.NO_ERROR) {
            handleErrors(errorPayload);
        } else if (method != null) {
            // A null or unknown method name leaves the broadcast unhandled.
            switch (method) {
                case "get_suggestions":
                    handleSuggestions(broadcastPayload1Str, broadcastPayload2Str);
                    break;
                case "update_settings":
                    handleSettingsUpdate(broadcastPayload1Str, broadcastPayloadInt);
                    break;
                case "restore_settings":
                    handleRestoreSettings(broadcastPayload1Str, broadcastPayloadInt);
                    break;
                case "get_setup_data":
                    handleGetSetup(broadcastPayload1Str, broadcastPayload2Str, broadcastPayloadInt);
                    break;
                case "get_settings":
                    handleGetSettings(broadcastPayload1Str, broadcastPayloadInt);
                    break;
                case "update_profile":
                    handleUpdateCurrentProfile();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A connection error disables the toolbar and may show a dialog; a session error only disables
     * the toolbar; other codes do nothing here. errorHandled runs afterwards in every case.
     */
    void handleErrors(int error) {
        switch (error) {
            case Constants.ERROR_CONNECTION:
                mListener.disableToolbar();
                //Only the first connectivity error tells the user to log in again
                if (SharedPrefs.getBoolean(mListener.getCustomContext(), R.string.preference_is_first_connectivity_key)) {
                    // Cleared before the dialog starts, so each later connection error only
                    // disables the toolbar.
                    SharedPrefs.saveBoolean(mListener.getCustomContext(), R.string.preference_is_first_connectivity_key, false);
                    Intent dialog = new Intent(mListener.getCustomContext(), DialogActivity.class);
                    // NEW_TASK is needed to start an activity from a non-activity context;
                    // CLEAR_TASK replaces whatever was on that task.
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    dialog.putExtra("error_payload", error);
                    mListener.getCustomContext().startActivity(dialog);
                }
                break;
            case Constants.ERROR_SESSION:
                mListener.disableToolbar();
                break;
            default:
                break;
        }
        errorHandled();
    }

    /**
     * The errorHandling is forced to be implemented as error handling needs to be done for all ui types
     * with somewhat different approaches
     */
    abstract void errorHandled();

    /**
     * Handlers get the raw payloads; each subclass decides what the strings and int mean for its
     * screen.
     */
    abstract void handleRestoreSettings(String payload1Str, int broadcastPayloadInt);

    abstract void handleGetSettings(String settingsJson, int profileId);

    abstract void handleGetSetup(String payload1Str, String payload2Str, int broadcastPayloadInt);

    abstract void handleSuggestions(String payload1Str, String payload2Str);

    abstract void handleSettingsUpdate(String payload1Str, int broadcastPayloadInt);

    abstract void handleUpdateCurrentProfile();
}
