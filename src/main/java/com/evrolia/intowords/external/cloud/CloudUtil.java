package com.evrolia.intowords.external.cloud;

import android.util.Base64;

import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * <h1>CloudUtil class</h1>
 * Helper class for communication with the intowords server.
 */

public class CloudUtil {
    public static final String SESSION_SERVICE_BASE_URL = "https://auth.example/";

    private static final String SERVER_BASE_URL = "https://backend.example/";

    static final String USER_SERVICE_BASE_URL = "https://accounts.example/";
    static final String DICTIONARY_BASE_URL = "https://lexicon.example/";

    /**
     * Media type for every request body. Strings are encoded as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String HMAC_KEY = "HMAC_KEY_PLACEHOLDER";


    // ! ------------------------------------------------------------------------------
    // ! ------------------------------------------------------------------------------
    // ! ---------------- Private Retro call methods
    // ! ------------------------------------------------------------------------------
    static WebPredictionService getStandardRetroService(){
        // Each call builds a new OkHttpClient and Retrofit instance. Nothing is shared between
        // requests.
        return CloudUtil.getCustomBaseRetroService(SERVER_BASE_URL);
    }

    /**
     * baseUrl must end with "/" for Retrofit to accept it and append the relative service paths.
     */
    static WebPredictionService getCustomBaseRetroService(String baseUrl){
        OkHttpClient client = new OkHttpClient();

        // create rest adapter
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .build();

        // Create service with settings
        return retrofit.create(WebPredictionService.class);
    }

    /**
     * Returns an unexecuted Call to users/whoami. The interceptor signs each attempt when it runs,
     * not when the Call is created.
     */
    public static Call<ResponseBody> whoAmIRequest(final String sessionId){
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // Unix time in seconds, e.g. 1700000000123 ms gives "1700000000". The same value
                // is both signed and sent as RequestDateTime.
                final String timeStamp = Long.toString(System.currentTimeMillis() / 1000);
                String httpVerb = "GET";
                //BaseURL in ApiPath
                String apiPath = SESSION_SERVICE_BASE_URL + WebPredictionService.SESSION_SERVICE_WHO_AM_I;
                // The body part is empty because the GET sends none. The header value is
                // "android:" followed by the Base64 HMAC.
                String authenticationToken = "android:" + generateHmac("", httpVerb, apiPath, timeStamp);

                Request.Builder requestBuilder = chain.request().newBuilder();

                requestBuilder.addHeader("sessionID", sessionId);
                requestBuilder.addHeader("Authorization", authenticationToken);
                requestBuilder.addHeader("RequestDateTime", timeStamp);
                return chain.proceed( requestBuilder.build());
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SESSION_SERVICE_BASE_URL)
                .client(httpClient.build())
                .build();

        WebPredictionService service = retrofit.create(WebPredictionService.class);
        return service.getWhoAmI();
    }


    /**
     * Creates a hash for the String using the Hmac, SHA256 and the HmacKey.
     * The string to be hashed has the following format: body + httpVerb + uriString + timeStamp
     * @param body - the request body
     * @param httpVerb - the HTTP method
     * @param uriString - the full request URL
     * @param timeStamp - the request time in seconds
     * @return the Base64 hash string
     */
    public static String generateHmac(String body, String httpVerb, String uriString, String timeStamp) {
        return generateHashWithHmac256(body + httpVerb + uriString + timeStamp, HMAC_KEY);
    }

    /**
     * Creates a Base64 hash for the String using the Hmac, SHA256 and the HmacKey..
     * @param message - The string that is to be hashed
     * @param key - The key used in the hashing
     * @return the compound hash string
     */
    private static String generateHashWithHmac256(String message, String key) {
        try {
            final String hashingAlgorithm = "HmacSHA256";

            Mac sha256_HMAC = Mac.getInstance(hashingAlgorithm);
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), hashingAlgorithm);
            sha256_HMAC.init(secret_key);

            // NO_WRAP keeps the 44-character Base64 of the 32-byte digest on one line, with no
            // newline inside a header value.
            return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e) {
            // Any failure is logged and turned into null instead of an exception.
            e.printStackTrace();
            return null;
        }
    }

    public static String getTTSServerBaseUrl() {
        return SERVER_BASE_URL;
    }
}
