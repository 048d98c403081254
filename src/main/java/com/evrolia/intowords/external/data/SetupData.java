/*
 * Bundle of setup state (all languages, server voices, user profiles and the current profile
 * number) serialized to JSON with Gson.
 */
package com.evrolia.intowords.external.data;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SetupData implements BaseData {

    public ArrayList<String> mAllLanguages;
    public ArrayList<Voice> mServerProfiles;
    public ArrayList<Profile> mUserProfiles;
    public int mCurrentProfile;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
