/*
 * Reply holding predicted words: the code and message come from result.method_result and the word
 * list from result.value. The getters throw NullPointerException when result or method_result is
 * missing, and toJson serializes the whole object with Gson, header fields included.
 */
package com.evrolia.intowords.external.cloud.responses;

import com.google.gson.Gson;
import com.evrolia.intowords.external.data.Word;

import java.util.ArrayList;

public class PredictionResponse extends BaseResponse {

    public PredictionResponseResult result;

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

    public class PredictionResponseResult {
        public MethodResult method_result;
        public ArrayList<Word> value;
    }

}
