/*
 * Converts raw reply strings from the cloud calls into typed objects. Most methods hand the whole
 * string to a new Gson instance and map it onto one response or data class, while the license
 * check reads a single nested flag by hand.
 */
package com.evrolia.intowords.external.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrolia.intowords.external.cloud.responses.PredictionResponse;
import com.evrolia.intowords.external.cloud.responses.ProfileResponse;
import com.evrolia.intowords.external.cloud.responses.SettingsResponse;
import com.evrolia.intowords.external.cloud.responses.SimpleResponse;
import com.evrolia.intowords.external.cloud.responses.SupportedResponse;
import com.evrolia.intowords.external.data.Settings;
import com.evrolia.intowords.external.data.TextToSpeak;
import com.evrolia.intowords.external.data.WordContainer;

public class JsonManager {
    // ! ------------------------------------------------------------------------------
    // ! ------------------------------------------------------------------------------
    // ! ---------------- Prediction and Speak
    // ! ------------------------------------------------------------------------------
    public static PredictionResponse jsonToPredictionResponse(String data){
        // Gson fills fields by name, ignores JSON keys the class lacks and leaves missing ones at
        // their defaults. A null input yields null rather than an exception, and malformed JSON
        // throws JsonSyntaxException.
        return new Gson().fromJson(data, PredictionResponse.class);
    }

    public static SimpleResponse jsonToSimpleResponse(String data){
        return new Gson().fromJson(data, SimpleResponse.class);
    }

    public static SettingsResponse jsonToSettingsResponse(String data){
        return new Gson().fromJson(data, SettingsResponse.class);
    }

    public static ProfileResponse jsonToProfileResponse(String data){
        return new Gson().fromJson(data, ProfileResponse.class);
    }

    public static SupportedResponse jsonToSupportedResponse(String data){
        return new Gson().fromJson(data, SupportedResponse.class);
    }

    public static WordContainer jsonToWordContainer(String data){
        return new Gson().fromJson(data, WordContainer.class);
    }

    public static Settings jsonToSettings(String data){
        return new Gson().fromJson(data, Settings.class);
    }

    public static TextToSpeak jsonToTTS(String data){
        return new Gson().fromJson(data, TextToSpeak.class);
    }

    public static int jsonToLicenseResponse(String data){
        JsonParser parser = new JsonParser();
        JsonObject jObject = parser.parse(data).getAsJsonObject();
        // If result or has_permission is absent, getAsJsonObject or getAsJsonPrimitive returns
        // null and the chain throws a NullPointerException.
        boolean permission = jObject.getAsJsonObject("result").getAsJsonPrimitive("has_permission").getAsBoolean();
        // For example {"result":{"has_permission":true}} gives 1 and false gives 0.
        if(permission){
            return 1;
        }else {
            return 0;
        }
    }
}
