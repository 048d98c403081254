/*
 * Reply listing the user's profiles: result.value holds the current profile id and the Profile
 * list, and result.method_result holds the code and message. The getters throw
 * NullPointerException when result or method_result is absent, and toJson writes the entire
 * object, header fields included, with Gson.
 */
package com.evrolia.intowords.external.cloud.responses;

import com.google.gson.Gson;
import com.evrolia.intowords.external.data.Profile;

import java.util.ArrayList;

public class ProfileResponse extends BaseResponse {
    public ProfileResponseResult result;

    @Override
    public String getResultMessage() {
        return result.method_result.res_msg;
    }

    @Override
    public int getResultCode() {
        return result.method_result.res_code;
    }

    public class ProfileValue {
        public int current_profile_id;
        public ArrayList<Profile> profiles;
    }

    public class ProfileResponseResult {
        public MethodResult method_result;
        public ProfileValue value;
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
