/*
 * Settings-screen receiver that reacts only to restored settings and errors, ignoring other
 * methods. Both paths end in doneResetting on the listener, so the screen's reset finishes whether
 * restoring succeeded or failed.
 */
package com.evrolia.intowords.services.receivers;

import com.evrolia.intowords.activities.CustomSettingsActivity;
import com.evrolia.intowords.appdata.InternalSettings;

/**
 * The complete implementation of IntoWordsBaseBroadcastReceiver, using the methods to handle data coming from getting or setting data from the server/AppManager
 */
public class SettingsBroadcastReceiver extends IntoWordsBaseBroadcastReceiver {

    /**
     * The listener must actually be a CustomSettingsActivity, because two handlers cast it; any
     * other type throws ClassCastException on first use.
     */
    public SettingsBroadcastReceiver(IntoWordsBroadcastInterface listener) {
        super(listener);
    }

    @Override
    void handleUpdateCurrentProfile() {

    }

    @Override
    void handleRestoreSettings(String payload1Str, int profileId) {
        InternalSettings.saveNewSettings(mListener.getCustomContext(), payload1Str, profileId);
        ((CustomSettingsActivity) mListener).doneResetting();
    }

    @Override
    void errorHandled() {
        ((CustomSettingsActivity) mListener).doneResetting();
    }

    @Override
    void handleGetSettings(String settingsJson, int profileId) {

    }

    @Override
    void handleGetSetup(String payload1Str, String payload2Str, int broadcastPayloadInt) {

    }

    @Override
    void handleSuggestions(String payload1Str, String payload2Str) {

    }

    @Override
    void handleSettingsUpdate(String payload1Str, int broadcastPayloadInt) {

    }
}
