/*
 * Reply describing what the service supports. Under result.value it holds the voices, language
 * names, language codes, a timeoutDialog string, maxNumberOfWords and module entries. The code and
 * message come from result.method_result, the getters throw when that is missing, and toJson
 * serializes the whole object with Gson.
 */
package com.evrolia.intowords.external.cloud.responses;

import com.google.gson.Gson;
import com.evrolia.intowords.external.data.Voice;

import java.util.ArrayList;

public class SupportedResponse extends BaseResponse {

    public SupportedResponseResult result;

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

    public class SupportedResponseResult {
        public MethodResult method_result;
        public SupportedValue value;
    }

    public class SupportedValue {
        public ArrayList<Voice> voices;
        /**
         * languages and lang_codes are separate lists, and nothing in this class pairs them by
         * position.
         */
        public ArrayList<String> languages;
        public ArrayList<String> lang_codes;
        public String timeoutDialog;
        public int maxNumberOfWords;
        public ArrayList<SupportedModules> modules;
    }

    public class SupportedModules {
        public boolean included;
        public String name;
        public String info;
        public int module_id;
    }
}
