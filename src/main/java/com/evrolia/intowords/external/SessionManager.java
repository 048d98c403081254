/*
 * Obtains session IDs for cloud requests in three ways. The first is a synchronous read of the ID
 * held by DeviceSecurity. The second is an asynchronous login check that reports the stored ID to
 * one listener once DeviceSecurity answers. The third is a blocking HTTP call that exchanges a
 * stored device hash for a session ID; it replaces the hash in AppPreferences with the one in the
 * reply, so each call sends the hash returned by the previous one.
 */
package com.evrolia.intowords.external;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrolia.intowords.R;
import com.evrolia.intowords.external.cloud.CloudUtil;
import com.evrolia.intowords.external.cloud.WebPredictionService;
import com.evrolia.intowords.external.mviddeviceconnector.DeviceSecurity;

import java.io.IOException;

import net.grandcentrix.tray.AppPreferences;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;

public class SessionManager {

    /**
     * Only one listener is held; it must be set before fetchSessionID, and while it is null the
     * login result is dropped.
     */
    private SessionIDListener mIDListener;

    public interface SessionIDListener {

        void onSessionResponseListener(String id);
    }

    public SessionManager() {

    }

    void setSessionIDListener(SessionIDListener listener) {
        mIDListener = listener;
    }

    void fetchSessionID(final Context context) {
        String appId = context.getString(R.string.ai_app);
        DeviceSecurity deviceSecurity = new DeviceSecurity(context);
        deviceSecurity.addDeviceSecurityListener(new DeviceSecurity.DeviceSecurityListener() {
            @Override
            public void onMVIDResponseReady(MVIDResponse mvidResponse) {
                if (mIDListener != null) {
                    mIDListener.onSessionResponseListener(fetchLocalSessionID(context));
                }
            }
        });
        deviceSecurity.checkLogin(appId);
    }

    /**
     * Synchronous; the result may be null or empty, and ExternalService handles both cases.
     */
    public static String fetchLocalSessionID(final Context context) {
        String appId = context.getString(R.string.ai_app);
        DeviceSecurity deviceSecurity = new DeviceSecurity(context);
        return deviceSecurity.getMVSessionID(appId);
    }

    /**
     * Runs the request with execute(), which blocks the calling thread, so Android forbids calling
     * this on the main thread. A missing reply, an unsuccessful status or an empty body all
     * surface as NullPointerException.
     */
    public static String fetchSessionIdNewAPI(final Context context) throws Exception {

        final AppPreferences appPreferences = new AppPreferences(context);
        final String sessionHash = appPreferences.getString("device_hash", null);

        // Signs every request with an HMAC of method, URL and timestamp
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                String method = "GET";
                String md5 = "";
                String url = "https://session-api.example/DeviceConnector/" + sessionHash;
                // Seconds since the epoch; the same string goes into both the HMAC and the
                // RequestDateTime header.
                String timeStamp = Long.toString(System.currentTimeMillis() / 1000L);

                String mvidHMac = "android:" + CloudUtil.generateHmac(md5, method, url, timeStamp);
                Request request = chain.request();
                request = request.newBuilder().addHeader("Authorization", mvidHMac).addHeader("RequestDateTime", timeStamp).build();
                return chain.proceed(request);
            }
        };
        OkHttpClient hMacOkHttpClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://session-api.example/").client(hMacOkHttpClient).build();
        WebPredictionService predictionService = retrofit.create(WebPredictionService.class);

        retrofit2.Response<ResponseBody> response = predictionService.getSessionHash(sessionHash).execute();

        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new NullPointerException();
        }

        return handleSessionResponse(response.body().string(), context);
    }

    /**
     * Both SessionId and NewDeviceHash must be present in the reply; if either is absent, get
     * returns null and getAsString throws before anything is stored.
     */
    private static String handleSessionResponse(String json, Context context) {

        final JsonParser parser = new JsonParser();
        final JsonObject asJsonObject = parser.parse(json).getAsJsonObject();

        final String sessionId = asJsonObject.get("SessionId").getAsString();
        final String newDeviceHash = asJsonObject.get("NewDeviceHash").getAsString();

        final AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put("device_hash", newDeviceHash);
        appPreferences.put(context.getString(R.string.ai_app), sessionId);

        return sessionId;
    }
}
