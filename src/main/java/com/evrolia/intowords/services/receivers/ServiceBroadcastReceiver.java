package com.evrolia.intowords.services.receivers;

import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.external.cloud.JsonManager;
import com.evrolia.intowords.external.data.WordContainer;

/**
 * The complete implementation of IntoWordsBaseBroadcastReceiver, using the methods to handle data coming from getting or setting data from the server/AppManager
 */
public class ServiceBroadcastReceiver extends IntoWordsBaseBroadcastReceiver {
    /**
     * The constructor requires the expanded interface because the handlers below cast mListener to
     * it.
     */
    public ServiceBroadcastReceiver(IntoWordsExpandedBroadcastInterface listener) {
        super(listener);
    }

    /**
     * Update profile is when we want to update the settings and setup with the selected setup
     */
    @Override
    void handleUpdateCurrentProfile() {
        ExternalServiceAccess.updateSetup(mListener.getCustomContext());
    }

    @Override
    void handleRestoreSettings(String payload1Str, int profileId) {
        // A restore behaves exactly like a settings fetch: it saves, enables the toolbar and
        // refreshes the keyboard.
        handleGetSettings(payload1Str, profileId);
    }

    @Override
    void handleGetSettings(String settingsJson, int profileId) {
        InternalSettings.saveNewSettings(mListener.getCustomContext(), settingsJson, profileId);
        ((IntoWordsExpandedBroadcastInterface) mListener).enableToolbar();
        ((IntoWordsExpandedBroadcastInterface) mListener).updateIntoWordsKeyboard();
    }

    @Override
    void handleGetSetup(String payload1Str, String payload2Str, int profileId) {
        // The setup is saved before the settings, and the toolbar and keyboard are refreshed only
        // after both are stored.
        InternalSetupData.saveNewSetup(mListener.getCustomContext(), payload1Str);
        InternalSettings.saveNewSettings(mListener.getCustomContext(), payload2Str, profileId);
        ((IntoWordsExpandedBroadcastInterface) mListener).enableToolbar();
        ((IntoWordsExpandedBroadcastInterface) mListener).updateIntoWordsKeyboard();
    }

    @Override
    void handleSettingsUpdate(String payload1Str, int broadcastPayloadInt) {
        // Only the candidates are refreshed here. The toolbar and keyboard are left as they are.
        InternalSettings.updateSettings(mListener.getCustomContext(), payload1Str, broadcastPayloadInt);
        ((IntoWordsExpandedBroadcastInterface) mListener).updateCandidates(true);
    }

    @Override
    void handleSuggestions(String payload1Str, String payload2Str) {
        // If parsing yields no container or no word list, the reply is dropped as silently as a
        // stale one. payload2 holds the request it answers and is compared ignoring case.
        WordContainer container = JsonManager.jsonToWordContainer(payload1Str);
        String request = ((IntoWordsExpandedBroadcastInterface) mListener).getLastRequest();
        //if the returned suggestion has the same request string as the current request, handle the rest of the data
        if (request != null && request.equalsIgnoreCase(payload2Str) && container != null && container.mWords != null) {
            //Flush recorded suggestions from server to internal recording
            ((IntoWordsExpandedBroadcastInterface) mListener).setSuggestions(container.mWords);
        }
    }

    @Override
    void errorHandled() {

    }

    @Override
    void handleErrors(int error) {
        // The base handling runs first (toolbar, dialog, errorHandled), and then the listener's
        // own handleError.
        super.handleErrors(error);
        mListener.handleError(error);
    }
}
