/*
 * Declares the wire vocabulary for the cloud server: JSON argument keys, the method names placed
 * in each request, relative service paths, error codes, and the Retrofit endpoints that CloudUtil
 * turns into live calls. The POST endpoints take an already-built RequestBody and return the raw
 * ResponseBody, so JSON building and parsing happen in CloudManager and JsonManager. The host
 * comes from whichever Retrofit instance creates the service.
 */
package com.evrolia.intowords.external.cloud;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;

/**
 * The Retrofit builders in CloudUtil add no converter factory, so the endpoints take OkHttp's
 * RequestBody and return ResponseBody, which Retrofit handles without one.
 */
public interface WebPredictionService {

    // ! ------------------------------------------------------------------------------
    // ! ------------------------------------------------------------------------------
    // ! ---------------- Keys and constants
    // ! ------------------------------------------------------------------------------
    public static final String SESSION_ID_KEY = "session_id";
    /**
     * Sent as a JSON number, since CloudManager adds it with an int value.
     */
    public static final String PROFILE_ID_KEY = "profile_id";
    public static final String SENTENCE_KEY = "sentence";

    //! Settings service------------------------------------------------
    public static final String CURRENT_PROFILE_ID_KEY = "current_profile_id";
    /**
     * Names a nested object; setProfiles puts current_profile_id inside it rather than directly in
     * the arguments.
     */
    public static final String PROFILE_INFO_KEY = "profile_info";
    public static final String SETTINGS_KEY = "settings";

    //! Speak service---------------------------------------------------
    public static final String TEXT_KEY = "text";
    public static final String APPLICATION_KEY = "application";
    /**
     * Boolean options under these keys are sent as the strings true and false.
     */
    public static final String RETURN_INDICES_KEY = "return_indices";
    public static final String TYPE_KEY = "type";
    public static final String SPEAK_NORMAL_KEY = "speak_normal";
    /**
     * Voice id and speed are optional and are added only when CloudManager gets a usable value.
     */
    public static final String VOICE_ID_KEY = "voice_id";
    public static final String VOICE_SPEED_KEY = "voice_speed";

    // Access identifier -----------------------------------------------
    public static final String ACCESS_IDENTIFIER_KEY = ("access_identifier");

            //! ------------------------------------------------------------------------------
    //! ------------------------------------------------------------------------------
    //! ---------------- Methods
    //! ------------------------------------------------------------------------------
    // User service methods ------------------------------------------------
    public static final String HAS_PERMISSION = "hasPermission";

    // Speak service methods
    public static final String SPEAK = "speak";
    public static final String GET_SPEECH_INFO = "speak";

    // Prediction service methods
    public static final String GET_WORD_LIST = "GetListOfWords2";

    // Settings service methods
    public static final String GET_PROFILES = "getProfiles";
    public static final String SET_PROFILES = "setProfiles";
    public static final String GET_SUPPORTED_VALUES = "getSupportedValues";
    public static final String GET_SETTINGS = "getCurrentSettings";
    public static final String SAVE_SETTINGS = "saveSettings";
    public static final String RESTORE_SETTINGS = "restoreSettings";
    public static final String GET_CURRENT_SETTINGS = "getCurrentSettings";


    //! ------------------------------------------------------------------------------
    //! ------------------------------------------------------------------------------
    //! ---------------- Dictionary services
    //! ------------------------------------------------------------------------------
    public static final String GET_SUPPORTED_DICTIONARIES = "getDictionaries";
    public static final String SEARCH_DICTIONARY = "search";
    public static final String GET_ARTICLE = "getArticle";

    //! ------------------------------------------------------------------------------
    //! ------------------------------------------------------------------------------
    //! ---------------- Service paths
    //! ------------------------------------------------------------------------------
    public static final String PREDICTION_SERVICE = "service/prediction/jsonwsp";
    /**
     * Paths have no leading slash, so Retrofit resolves them relative to the base URL and keeps
     * the path the base ends with.
     */
    public static final String SETTINGS_SERVICE = "intowords-v3/IntowordsSettingsService/jsonwsp";
    public static final String SPEAK_SERVICE = "intowords-v3/tts/jsonwsp";

    //!--- User service
    public static final String USER_SERVICE = "v2/UserService/jsonwsp";

    //! Dictionary service
    public static final String DICTIONARY_SERVICE = "dictservice/DictionaryService/jsonwsp";
    public static final String DICTIONARY_SPEECH_SERVICE = "IaaS-vs/IntoWordsVS/jsonwsp";

    // Session service / Auth service
    public static final String SESSION_SERVICE_BASE = "DeviceConnector/";
    /**
     * The {sessionHash} placeholder is filled from the Path argument of getSessionHash, so the
     * value abc gives DeviceConnector/abc.
     */
    public static final String SESSION_SERVICE = SESSION_SERVICE_BASE + "{sessionHash}";
    /**
     * This path is also part of the string signed in CloudUtil.whoAmIRequest, so changing it
     * changes the Authorization token as well as the URL.
     */
    public static final String SESSION_SERVICE_WHO_AM_I = "users/whoami";


    //! ------------------------------------------------------------------------------
    //! ------------------------------------------------------------------------------
    //! ---------------- Error codes
    //! ------------------------------------------------------------------------------
    int SERVER_ACCESS_DENIED = 20701;
    /**
     * Interface fields are implicitly public static final, so these codes are constants just like
     * the strings above.
     */
    int SERVER_SESSION_ERROR = 10001;


    // ! ------------------------------------------------------------------------------
    // ! ------------------------------------------------------------------------------
    // ! ---------------- Methods
    // ! ------------------------------------------------------------------------------

    //Session service----------------------------------
    //Only the logged-in user data is needed
    @retrofit2.http.GET(SESSION_SERVICE_WHO_AM_I)
    retrofit2.Call<ResponseBody> getWhoAmI();


    //  Server and services -----------------------------------------------------
    @retrofit2.http.GET(SESSION_SERVICE)
    retrofit2.Call<ResponseBody> getSessionHash(@retrofit2.http.Path("sessionHash") String sessionHash);

    /**
     * Each POST endpoint sends the given body unchanged, with the content type set when the
     * RequestBody was built; CloudManager uses CloudUtil's JSON media type.
     */
    @retrofit2.http.POST(DICTIONARY_SERVICE)
    Call<ResponseBody> getDictionaries(@Body RequestBody text);

    /**
     * CloudManager.sendRequest calls this endpoint on a service built for USER_SERVICE_BASE_URL
     * rather than the standard server base.
     */
    @retrofit2.http.POST(USER_SERVICE)
    Call<ResponseBody> getUserService(@Body RequestBody text);

    @retrofit2.http.POST(DICTIONARY_SPEECH_SERVICE)
    Call<ResponseBody> getDictionarySpeechService(@Body RequestBody text);

    /**
     * The URL comes only from the annotation; the Java method name plays no part in it.
     */
    @retrofit2.http.POST(PREDICTION_SERVICE)
    Call<ResponseBody> getWordSuggestions(@Body RequestBody text);


    /**
     * Every settings call, read or write, goes through this one endpoint; the method name in the
     * JSON body tells them apart.
     */
    @retrofit2.http.POST(SETTINGS_SERVICE)
    Call<ResponseBody> getSettings(@Body RequestBody text);

    @retrofit2.http.POST(SPEAK_SERVICE)
    Call<ResponseBody> getSpeakService(@Body RequestBody text);
}
