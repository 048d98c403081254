/*
 * Runs cloud requests for the app on the IntentService worker thread and reports each result as a
 * local broadcast. A caller starts the service with an intent whose METHOD_NAME extra picks one
 * handler. onHandleIntent first bumps a retry counter stored in that same intent, then reads the
 * local session ID and dispatches. Each handler calls CloudManager, maps exceptions and reply
 * error codes to the integer codes below, reshapes successful JSON and sends it through
 * startBroadcast tagged with the method name. When a reply reports a session error, handleErrors
 * starts a session renewal that re-submits the same intent, and the handler returns without
 * broadcasting, so the caller hears only the result of the retried attempt.
 */
package com.evrolia.intowords.external;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.evrolia.intowords.external.cloud.CloudManager;
import com.evrolia.intowords.external.cloud.CloudUtil;
import com.evrolia.intowords.external.cloud.JsonManager;
import com.evrolia.intowords.external.cloud.responses.PredictionResponse;
import com.evrolia.intowords.external.cloud.responses.ProfileResponse;
import com.evrolia.intowords.external.cloud.responses.SimpleResponse;
import com.evrolia.intowords.external.cloud.responses.SpeakResponse;
import com.evrolia.intowords.external.cloud.responses.SupportedResponse;
import com.evrolia.intowords.external.data.SetupData;
import com.evrolia.intowords.external.data.TextToSpeak;
import com.evrolia.intowords.external.data.WordContainer;

import java.net.UnknownHostException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the blocking
 * CloudManager calls below never run on the main thread and never overlap each other.
 */
public class ExternalService extends IntentService {

    /**
     * Extra that selects which handler onHandleIntent runs; its value should be one of the method
     * constants below, and the same value comes back under REQUEST_METHOD in the broadcast.
     */
    public static final String METHOD_NAME = "method";

    /**
     * Method names; each maps to one case in onHandleIntent and tags the matching broadcast, so
     * receivers can tell replies apart.
     */
    public static final String UPDATE_SETTINGS = "update_settings";
    public static final String GET_SETUP_DATA = "get_setup_data";
    public static final String GET_SETTINGS = "get_settings";
    public static final String GET_TTS = "get_tts";
    public static final String UPDATE_CURRENT_PROFILE = "update_profile";
    public static final String RESTORE_SETTINGS = "restore_settings";
    public static final String VALIDATE_OCR_LICENSE = "validate_ocr_license";
    public static final String GET_WORD_SUGGESTIONS = "get_suggestions";

    /**
     * Generic request slots whose meaning depends on the method; for GET_TTS string 1 is the text
     * and string 2 the voice name.
     */
    public static final String PAYLOAD_STRING_1 = "payload_string_1";
    public static final String PAYLOAD_STRING_2 = "payload_string_2";

    public static final String REQUEST_METHOD = "request_method";

    public static final String PAYLOAD_BOOLEAN = "payload_boolean";

    /**
     * Counts how many times this intent has been handled; handleSessionError reads it to stop
     * renewing the session after repeated failures.
     */
    public static final String REQUEST_COUNTER_KEY = "request_counter";

    /**
     * For GET_TTS int 1 is the file counter and int 2 the words per minute; for the settings and
     * profile methods int 1 is the profile ID.
     */
    public static final String PAYLOAD_INT_1 = "payload_int_1";
    public static final String PAYLOAD_INT_2 = "payload_int_2";

    /**
     * Action of every result broadcast; receivers register for it with LocalBroadcastManager and
     * read the payload extras below.
     */
    public static final String EXTERNAL_SERVICE_BROADCAST = "external_service_broadcast";
    public static final String BROADCAST_PAYLOAD_STRING_1 = "broadcast_payload_string_1";
    public static final String BROADCAST_PAYLOAD_STRING_2 = "broadcast_payload_string_2";

    public static final String BROADCAST_PAYLOAD_INT = "broadcast_payload_int";

    public static final String ERROR_CODE = "error_payload";

    /**
     * Sent as the int payload when a method has no numeric result, or when the license check did
     * not succeed.
     */
    public static final int EMPTY_PAYLOAD_INT = -1;

    /**
     * Error codes put under ERROR_CODE. ERROR_SESSION also signals internally that a renewal has
     * been started and the current attempt must not broadcast, so only getWordSuggestions ever
     * sends it.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_CONNECTION = 1;
    public static final int ERROR_MALFORMED_REPLY = 3;
    public static final int ERROR_SESSION = 100;
    public static final int ERROR_OTHER = 13;

    public ExternalService() {
        super("ExternalService");
    }

    /**
     * Writes the incremented count back into the intent itself, so a resubmitted intent carries it
     * forward: a fresh intent goes from 0 to 1, its first resubmission to 2, the second to 3.
     */
    public void updateRequestCounter(Intent intent) {
        int requestCounter = intent.getIntExtra(REQUEST_COUNTER_KEY, 0);
        intent.putExtra(REQUEST_COUNTER_KEY, requestCounter + 1);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Has to run before any handler, because handleSessionError reads the count this call
        // leaves in the intent.
        updateRequestCounter(intent);
        String method = intent.getStringExtra(METHOD_NAME);
        String id = SessionManager.fetchLocalSessionID(this);

        // An empty stored ID is swapped for a fixed placeholder string; a null ID passes through
        // unchanged, and getWordSuggestions checks for that null before calling the cloud.
        if (id != null && id.isEmpty()) {
            id = "empty_mvid_substitute";
        }

        // A method name with no matching case produces no request and no broadcast.
        switch (method) {
            case GET_SETUP_DATA: {
                getSetupData(id, intent);
                break;
            }
            case GET_SETTINGS: {
                getSettings(id, intent);
                break;
            }
            case RESTORE_SETTINGS: {
                restoreSettings(id, intent);
                break;
            }
            case UPDATE_SETTINGS: {
                updateSettings(id, intent);
                break;
            }
            case GET_TTS: {
                speak(id, intent);
                break;
            }
            case UPDATE_CURRENT_PROFILE: {
                updateCurrentProfile(id, intent);
                break;
            }
            case VALIDATE_OCR_LICENSE: {
                validateLicense(id, intent);
                break;
            }
            case GET_WORD_SUGGESTIONS: {
                getWordSuggestions(id, intent);
                break;
            }
        }
    }

    /**
     * Fetches synthesized speech and broadcasts a TextToSpeak JSON holding the audio URL, the
     * caller's counter and one entry per timing index. The original text is echoed back as string
     * 2.
     */
    private void speak(String id, Intent intent) {
        String result = "";
        String textToSpeak = intent.getStringExtra(PAYLOAD_STRING_1);
        String voiceName = intent.getStringExtra(PAYLOAD_STRING_2);
        boolean returnIndices = intent.getBooleanExtra(PAYLOAD_BOOLEAN, false);
        int fileCount = intent.getIntExtra(PAYLOAD_INT_1, 0);
        // 165 words per minute applies when the intent carries no rate.
        int wpm = intent.getIntExtra(PAYLOAD_INT_2, 165);
        int error = NO_ERROR;
        // Null or empty text skips the network call, so result stays empty and error stays
        // NO_ERROR when handleErrors sees them.
        if (textToSpeak != null && textToSpeak.length() > 0) {
            try {
                result = CloudManager.getSpeak(id, textToSpeak, returnIndices, false, voiceName, wpm);
            } catch (Exception e) {
                error = handleExceptions(e);
            }
        }
        error = handleErrors(intent, error, result);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        Gson gson = new Gson();
        String extraString = "";
        // Parsing happens even after an error, but the NO_ERROR check below keeps a failed reply
        // from becoming a payload, so extraString stays empty in that case.
        SpeakResponse speakResponse = gson.fromJson(result, SpeakResponse.class);
        if (speakResponse != null && error == NO_ERROR) {

            // Called before the URL is read, so any prefixing it applies is already in data_url.
            speakResponse.prependSoundUrlStrings(CloudUtil.getTTSServerBaseUrl());

            TextToSpeak tts = new TextToSpeak();
            tts.data_url = speakResponse.getOggUrl();
            tts.counter = fileCount;

            // Copies each server timing entry field by field into the app's own TextToSpeak index
            // type: audio start and end, plus the text offset and length it covers.
            for (SpeakResponse.Indices value : speakResponse.getIndices()) {
                TextToSpeak.Indices indices = tts.getNewIndicesInstance();
                indices.mWavStart = value.wav_start;
                indices.mWavEnd = value.wav_end;
                indices.mTextIndex = value.text_index;
                indices.mTextLength = value.text_length;
                tts.indices.add(indices);
            }
            extraString = tts.toJson();
        }

        // Reached on every outcome except a pending session renewal, with an empty string as
        // payload 1 when no audio data was built.
        startBroadcast(extraString, textToSpeak, EMPTY_PAYLOAD_INT, error, GET_TTS);
    }

    /**
     * Runs three dependent requests in order: profiles, then supported voices and languages, then
     * settings of the current profile, each only if every earlier step succeeded. On success it
     * broadcasts the SetupData JSON as string 1, the settings JSON as string 2 and the current
     * profile ID as the int. A failure leaves earlier results in place and sends that step's error
     * code; profileID stays -1 if the profile or supported-values step failed.
     */
    private void getSetupData(String id, Intent intent) {
        String response = null;
        int profileID = -1;
        int error = NO_ERROR;
        String settings = null;
        String supportedResponse = null;

        String json = null;
        try {
            response = CloudManager.getProfiles(id);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = handleErrors(intent, error, response);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        if (error == NO_ERROR) {
            try {
                supportedResponse = CloudManager.getSupportedValues(id);
            } catch (Exception e) {
                error = handleExceptions(e);
            }
            error = handleErrors(intent, error, supportedResponse);
            if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
                return;
            }
        }

        if (error == NO_ERROR) {
            SetupData setupData = new SetupData();
            // Both replies are parsed only here, after both fetches have succeeded.
            SupportedResponse responseObj = JsonManager.jsonToSupportedResponse(supportedResponse);
            ProfileResponse profileResponse = JsonManager.jsonToProfileResponse(response);

            setupData.mServerProfiles = responseObj.result.value.voices;
            setupData.mAllLanguages = responseObj.result.value.languages;

            setupData.mUserProfiles = profileResponse.result.value.profiles;
            setupData.mCurrentProfile = profileResponse.result.value.current_profile_id;

            // The profile ID from the profiles reply selects which profile's settings the next
            // request fetches.
            profileID = setupData.mCurrentProfile;
            json = setupData.toJson();
        }

        if (error == NO_ERROR) {
            try {
                settings = CloudManager.getSettings(id, profileID);
            } catch (Exception e) {
                error = handleExceptions(e);
            }

            error = handleErrors(intent, error, settings);
            if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
                return;
            }

            if (error == NO_ERROR) {
                // Re-serializes just the inner value of the settings reply, dropping the response
                // wrapper; on error, settings keeps the raw reply text instead.
                settings = JsonManager.jsonToSettingsResponse(settings).result.value.toJson();
            }
        }

        startBroadcast(json, settings, profileID, error, GET_SETUP_DATA);
    }

    /**
     * Saves the given settings JSON for a profile and checks the reply only for errors. The
     * broadcast echoes back the JSON and profile ID that were sent, and string 2 is always null.
     */
    private void updateSettings(String id, Intent intent) {
        int newProfileID = intent.getIntExtra(PAYLOAD_INT_1, 0);
        String json = intent.getStringExtra(PAYLOAD_STRING_1);
        String response = null;
        int error = NO_ERROR;
        String settings = null;
        try {
            response = CloudManager.saveSettings(id, newProfileID, json);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = handleErrors(intent, error, response);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        startBroadcast(json, settings, newProfileID, error, UPDATE_SETTINGS);
    }

    /**
     * Asks the server to restore a profile's settings and broadcasts the result. On success only
     * the inner value is re-serialized; on error the raw reply is passed on unchanged, which is
     * null after an exception.
     */
    private void restoreSettings(String id, Intent intent) {
        int profileID = intent.getIntExtra(PAYLOAD_INT_1, 0);
        int error = NO_ERROR;
        String response = null;
        String json = null;
        try {
            response = CloudManager.restoreSettings(id, profileID);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = handleErrors(intent, error, response);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        if (error == NO_ERROR) {
            json = JsonManager.jsonToSettingsResponse(response).result.value.toJson();
        } else {
            json = response;
        }

        startBroadcast(json, null, profileID, error, RESTORE_SETTINGS);
    }

    /**
     * Sets the current profile on the server; the broadcast carries only the error code, with null
     * strings and -1 as the int.
     */
    private void updateCurrentProfile(String id, Intent intent) {
        int profileID = intent.getIntExtra(PAYLOAD_INT_1, 0);
        String response = null;
        int error = NO_ERROR;

        try {
            response = CloudManager.setProfiles(id, profileID);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = handleErrors(intent, error, response);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        startBroadcast(null, null, EMPTY_PAYLOAD_INT, error, UPDATE_CURRENT_PROFILE);
    }

    /**
     * Same flow as restoreSettings, but it reads settings instead of restoring them; the requested
     * profile ID is echoed as the int payload.
     */
    private void getSettings(String id, Intent intent) {
        int profileID = intent.getIntExtra(PAYLOAD_INT_1, 0);
        int error = NO_ERROR;
        String response = null;
        String json = null;
        try {
            response = CloudManager.getSettings(id, profileID);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = handleErrors(intent, error, response);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        if (error == NO_ERROR) {
            json = JsonManager.jsonToSettingsResponse(response).result.value.toJson();
        } else {
            json = response;
        }

        startBroadcast(json, null, profileID, error, GET_SETTINGS);
    }

    /**
     * Folds the exception-derived code and any error code in the reply text into one code through
     * SimpleResponse. A session error is replaced by what handleSessionError returns:
     * ERROR_SESSION once a renewal has started, so the caller stops silently, or ERROR_CONNECTION
     * once it gives up.
     */
    private int handleErrors(Intent intent, int error, String response) {
        int responseErrorCode = SimpleResponse.getResponseErrorCode(error, response);
        if (responseErrorCode == ERROR_SESSION) {
            responseErrorCode = handleSessionError(intent);
        }

        return responseErrorCode;
    }

    /**
     * The first attempt runs with counter 1 and the two resubmissions with 2 and 3. The third
     * session failure in a row is therefore the one where the counter exceeds 2, and it is
     * reported as ERROR_CONNECTION after two renewals.
     */
    private int handleSessionError(final Intent intent) {
        int requestCounter = intent.getIntExtra(REQUEST_COUNTER_KEY, 0);

        //If we've tried to renew the MVid twice and haven't gotten anywhere, fail.
        if (requestCounter > 2) {
            return ERROR_CONNECTION;
        }

        SessionManager manager = new SessionManager();
        // After renewal the same intent object, still carrying its incremented counter, is queued
        // to this service again. onHandleIntent then re-reads the stored session ID, so the ID
        // passed to this callback is not used.
        manager.setSessionIDListener(new SessionManager.SessionIDListener() {
            @Override
            public void onSessionResponseListener(String id) {
                startService(intent);
            }
        });

        // Returns at once; the renewal finishes asynchronously and this attempt ends without a
        // broadcast.
        manager.fetchSessionID(this);
        return ERROR_SESSION;
    }

    /**
     * Checks OCR permission with the server. The raw reply goes out as string 1, and the parsed
     * license value as the int, or -1 when the request failed.
     */
    private void validateLicense(String id, Intent intent) {
        String response = null;
        int error = NO_ERROR;

        try {
            response = CloudManager.hasOCRPermissions(id);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = handleErrors(intent, error, response);

        if (error == ERROR_SESSION) { //Don't bother parsing data that hasn't been retrieved
            return;
        }

        int validLicense;
        if (error == NO_ERROR) {
            validLicense = JsonManager.jsonToLicenseResponse(response);
        } else {
            validLicense = EMPTY_PAYLOAD_INT;
        }

        startBroadcast(response, null, validLicense, error, VALIDATE_OCR_LICENSE);
    }

    /**
     * Unlike the other handlers, this one never renews the session. A null session ID is reported
     * at once with ERROR_SESSION, and reply errors go through SimpleResponse directly, so a
     * session error in the reply is broadcast instead of starting a retry.
     */
    private void getWordSuggestions(String id, Intent intent) {
        String jsonString;

        if (id == null) {
            startBroadcast(this, null, null, EMPTY_PAYLOAD_INT, ERROR_SESSION, GET_WORD_SUGGESTIONS);
            return;
        }

        String currentInput = intent.getStringExtra(PAYLOAD_STRING_1);
        String response = null;
        int error = NO_ERROR;
        try {
            response = CloudManager.getWordSuggestions(id, currentInput);
        } catch (Exception e) {
            error = handleExceptions(e);
        }

        error = SimpleResponse.getResponseErrorCode(error, response);
        if (error == NO_ERROR) {
            PredictionResponse res = JsonManager.jsonToPredictionResponse(response);
            WordContainer container = new WordContainer();
            // The predicted words are wrapped in a WordContainer; the broadcast echoes the input
            // text as string 2, and string 1 is null on any error.
            container.mWords = res.result.value;
            jsonString = container.toJson();
        } else {
            jsonString = null;
        }

        startBroadcast(this, jsonString, currentInput, EMPTY_PAYLOAD_INT, error, GET_WORD_SUGGESTIONS);
    }

    private void startBroadcast(String payloadString1, String payloadString2, int payloadInt, int error, String method) {
        startBroadcast(this, payloadString1, payloadString2, payloadInt, error, method);
    }

    /**
     * Static so other code in the package can post results in the same shape without a service
     * instance. Every broadcast carries all five extras, nulls included, and goes through
     * LocalBroadcastManager, so only receivers in this app's process get it.
     */
    protected static void startBroadcast(Context context, String payloadString1, String payloadString2, int payloadInt, int error, String method) {
        Intent broadcast = new Intent(EXTERNAL_SERVICE_BROADCAST);
        broadcast.putExtra(BROADCAST_PAYLOAD_STRING_1, payloadString1);
        broadcast.putExtra(BROADCAST_PAYLOAD_STRING_2, payloadString2);
        broadcast.putExtra(BROADCAST_PAYLOAD_INT, payloadInt);
        broadcast.putExtra(ERROR_CODE, error);
        broadcast.putExtra(REQUEST_METHOD, method);

        LocalBroadcastManager sender = LocalBroadcastManager.getInstance(context);
        sender.sendBroadcast(broadcast);
    }

    /**
     * UnknownHostException, thrown when the server name cannot be resolved, maps to
     * ERROR_CONNECTION; every other exception maps to ERROR_OTHER.
     */
    private static int handleExceptions(Exception e) {
        int error;
        if (e instanceof UnknownHostException) {
            error = ERROR_CONNECTION;
        } else {
            error = ERROR_OTHER;
        }

        return error;
    }

}
