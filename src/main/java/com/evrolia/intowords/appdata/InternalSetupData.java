/*
 * Reads and writes the app's setup JSON under one shared preference key and answers lookups over
 * it: the current profile id, the matching Profile among the user profiles, and a Voice from the
 * server list by id. Each lookup reparses the stored JSON with Gson, so results follow the latest
 * saveNewSetup call.
 */
package com.evrolia.intowords.appdata;

import android.content.Context;

import com.google.gson.Gson;
import com.evrolia.intowords.R;
import com.evrolia.intowords.external.data.Profile;
import com.evrolia.intowords.external.data.SetupData;
import com.evrolia.intowords.external.data.Voice;
import com.evrolia.intowords.util.SharedPrefs;

public class InternalSetupData extends SetupData {

    public static int getCurrentProfileId(Context context) {
        InternalSetupData setupData = getSetupData(context);
        if (setupData == null) {
            // -1 marks that no setup is stored, and InternalSettings then looks up settings under
            // that id.
            return -1;
        }

        return setupData.mCurrentProfile;
    }

    public static Profile getCurrentProfile(Context context) {
        SetupData setupData = getSetupData(context);
        if (setupData == null) {
            return null;
        }

        // Linear scan in which the first profile whose id equals the current one wins; if none
        // match, the result is null.
        for (Profile p : setupData.mUserProfiles) {
            if (p.profile_id == setupData.mCurrentProfile) {
                return p;
            }
        }
        return null;
    }

    public static void saveNewSetup(Context context, String newJson) {
        SharedPrefs.saveString(context, R.string.preference_settings_setup_key, newJson);
    }

    public static InternalSetupData getSetupData(Context context) {
        // The string is parsed without a null check, and callers treat a null result as meaning
        // that no setup is stored.
        String setupData = SharedPrefs.getString(context, R.string.preference_settings_setup_key);

        Gson gson = new Gson();
        return gson.fromJson(setupData, InternalSetupData.class);
    }

    public static Voice getVoice(Context context, String voiceId) {
        Voice ret = null;
        SetupData setupData = getSetupData(context);
        if (setupData == null) {
            return null;
        }
        for (Voice v : setupData.mServerProfiles) {
            // The match ignores case and the first match wins; voiceId must be non-null because
            // equalsIgnoreCase is called on it.
            if (voiceId.equalsIgnoreCase(v.voice_id)) {
                ret = v;
                break;
            }
        }
        return ret;
    }
}
