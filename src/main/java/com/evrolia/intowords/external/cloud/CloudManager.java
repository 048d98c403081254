/*
 * Builds JSON requests for word prediction, profile and settings management, text-to-speech and
 * the OCR permission check, sends each one synchronously to the matching server endpoint, and
 * returns the raw reply text. Each public method starts from a base request for one server method
 * name. It fills the arguments object from initArgument with the session id and the fields for
 * that call, then hands the serialized request and a service path to sendRequest. sendRequest maps
 * that path to a Retrofit call built by CloudUtil, blocks until the reply arrives, and throws when
 * the reply has no body, so callers parse the returned string themselves.
 */
package com.evrolia.intowords.external.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds no state: every method is static and each request builds its own Retrofit service, so
 * nothing on the client side ties one call to another.
 */
public class CloudManager {

    //! -------------------------------------------------------------------------------------------
    //! ---------------- Prediction service
    //! -------------------------------------------------------------------------------------------
    public static String getWordSuggestions(String session_id, String text) throws Exception {
        // Only request is serialized at the end, so the fields added to arguments are sent as part
        // of it; the sentence text is passed through unchanged.
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.GET_WORD_LIST);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        arguments.addProperty(WebPredictionService.SENTENCE_KEY, text);

        // Prediction calls use the prediction path on the standard server base URL.
        return sendRequest(request.toString(), WebPredictionService.PREDICTION_SERVICE);
    }

    //! -------------------------------------------------------------------------------------------
    //! ---------------- Settings Service
    //! -------------------------------------------------------------------------------------------

    public static String getProfiles(String session_id) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.GET_PROFILES);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    public static String setProfiles(String session_id, int id) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.SET_PROFILES);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        JsonObject profileInfo = new JsonObject();
        // The profile id is nested one level down, so id 3 gives arguments of the form
        // {"session_id": ..., "profile_info": {"current_profile_id": 3}}.
        profileInfo.addProperty(WebPredictionService.CURRENT_PROFILE_ID_KEY, id);
        arguments.add(WebPredictionService.PROFILE_INFO_KEY, profileInfo);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    public static String getSupportedValues(String session_id) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.GET_SUPPORTED_VALUES);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    public static String getSettings(String session_id, int profileId) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.GET_SETTINGS);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        arguments.addProperty(WebPredictionService.PROFILE_ID_KEY, profileId);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    public static String saveSettings(String session_id, int profileId, String settings) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.SAVE_SETTINGS);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        // The settings string is parsed before anything is sent, so bad input fails here and no
        // request goes out; it is embedded as a JSON object, not as a quoted string.
        arguments.add(WebPredictionService.SETTINGS_KEY, stringToJsonObject(settings));
        arguments.addProperty(WebPredictionService.PROFILE_ID_KEY, profileId);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    /**
     * getAsJsonObject throws IllegalStateException when the parsed value is valid JSON but not an
     * object, for example an array; malformed text throws one of Gson's JsonParseException
     * subtypes.
     */
    private static JsonObject stringToJsonObject(String string) {
        JsonParser parser = new JsonParser();
        return parser.parse(string).getAsJsonObject();
    }

    public static String getCurrentSettings(String session_id) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.GET_CURRENT_SETTINGS);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    public static String restoreSettings(String session_id, int profileId) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.RESTORE_SETTINGS);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        arguments.addProperty(WebPredictionService.PROFILE_ID_KEY, profileId);

        return sendRequest(request.toString(), WebPredictionService.SETTINGS_SERVICE);
    }

    //! -------------------------------------------------------------------------------------------
    //! ---------------- Speak method
    //! -------------------------------------------------------------------------------------------
    public static String getSpeak(String session_id, String text, boolean returnIndices, boolean speak_normal, String voice_id, int speed) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.SPEAK);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.TEXT_KEY, text);
        arguments.addProperty(WebPredictionService.APPLICATION_KEY, "intowords");
        // Both flags in this request go out as the strings "true" and "false", not as JSON
        // booleans.
        arguments.addProperty(WebPredictionService.RETURN_INDICES_KEY, returnIndices ? "true" : "false");
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        arguments.addProperty(WebPredictionService.TYPE_KEY, "ogg");
        arguments.addProperty(WebPredictionService.SPEAK_NORMAL_KEY, speak_normal ? "true" : "false");

        // A voice id is added only when it has at least two characters; null or a one-character id
        // leaves the key out.
        if (voice_id != null && voice_id.length() > 1) {
            arguments.addProperty(WebPredictionService.VOICE_ID_KEY, voice_id);
        }

        //  Using empty string and 0 to NOT sent default values to server
        if (speed > 0) {
            // For example speed 5 is sent as the string "5", while a negative speed is left out
            // just like 0.
            arguments.addProperty(WebPredictionService.VOICE_SPEED_KEY, String.valueOf(speed));
        }

        return sendRequest(request.toString(), WebPredictionService.SPEAK_SERVICE);
    }

    // ! -----------------------------------------------------------------------------------
    // ! ------------------------- OCR -----------------------------------------------------
    //! ------------------------------------------------------------------------------------
    public static String hasOCRPermissions(String session_id) throws Exception {
        JsonObject request = JsonUtilityKt.initBaseRequestObject(WebPredictionService.HAS_PERMISSION);
        JsonObject arguments = JsonUtilityKt.initArgument(request);
        arguments.addProperty(WebPredictionService.SESSION_ID_KEY, session_id);
        // The fixed access identifier names the permission being checked, and the request goes to
        // the user service, which lives on a separate base URL.
        arguments.addProperty(WebPredictionService.ACCESS_IDENTIFIER_KEY, "product.android.ml.intowords.release.ocr");

        return sendRequest(request.toString(), WebPredictionService.USER_SERVICE);
    }


    //! -------------------------------------------------------------------------------------------
    //! ---------------- Call the web server
    //! -------------------------------------------------------------------------------------------
    private static String sendRequest(String bodyText, String target) throws Exception {
        // Build and send request
        RequestBody body = RequestBody.create(CloudUtil.JSON, bodyText);

        // Routing keys on the service path constant. Each branch builds a fresh OkHttp client and
        // Retrofit service through CloudUtil, so no connection pool is shared between requests.
        Call<ResponseBody> call = null;
        switch (target) {
            case WebPredictionService.PREDICTION_SERVICE:
                call = CloudUtil.getStandardRetroService().getWordSuggestions(body);
                break;
            case WebPredictionService.SETTINGS_SERVICE:
                call = CloudUtil.getStandardRetroService().getSettings(body);
                break;
            case WebPredictionService.SPEAK_SERVICE:
                call = CloudUtil.getStandardRetroService().getSpeakService(body);
                break;
            case WebPredictionService.USER_SERVICE:
                // The user service is the only target that is not on the standard server, so its
                // service is built on USER_SERVICE_BASE_URL and the relative path resolves against
                // that base.
                call = CloudUtil.getCustomBaseRetroService(CloudUtil.USER_SERVICE_BASE_URL).getUserService(body);
                break;
            default:
                // Any other target returns null without touching the network; every public method
                // here passes one of the four routed paths.
                return null;
        }

        // execute runs the request on the calling thread and blocks until the reply arrives;
        // network failures surface as IOException through the throws clause.
        Response<ResponseBody> response = call.execute();
        // Retrofit fills body() only for successful HTTP statuses, so an error status such as 500
        // falls through to the throw below instead of returning the error text.
        if ((response != null) && (response.body() != null)) {
            return response.body().string();
        }

        // A missing reply body is reported as a NullPointerException, so callers see an exception
        // rather than a null result.
        throw new NullPointerException();
    }
}
