/*
 * Reply carrying a Settings object in result.value, with code and message in result.method_result.
 * The getters throw NullPointerException when result or method_result is missing, and toJson
 * serializes everything through Gson.
 */
package com.evrolia.intowords.external.cloud.responses;

import com.google.gson.Gson;
import com.evrolia.intowords.external.data.Settings;

public class SettingsResponse extends BaseResponse {

    public SettingsResponseResult result;

    @Override
    public String getResultMessage() {
        return result.method_result.res_msg;
    }

    @Override
    public int getResultCode() {
        return result.method_result.res_code;
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    public class SettingsResponseResult {
        public MethodResult method_result;
        public Settings value;
    }
}
