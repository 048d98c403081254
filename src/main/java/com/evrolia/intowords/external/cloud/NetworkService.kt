/*
 * Sends dictionary and session requests synchronously through Retrofit and folds every outcome
 * into a ResponseType plus an optional payload. performRequest tries the locally stored session id
 * through handleRequest. If that id is missing or the server rejects it, performRequest gets a
 * fresh id from getSessionId and repeats the request once. handleRequest picks the call for the
 * request type, injects the session id with createRequestBody, executes it and passes the text to
 * parseForNetworkErrors, which checks res_code. Every non-OK result is also sent as a local
 * broadcast. Because execute() blocks, performRequest must run off Android's main thread.
 */
package com.evrolia.intowords.external.cloud

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.evrolia.intowords.external.SessionManager
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

const val NETWORK_ERROR_BROADCAST = "network_error_broadcast"
const val NETWORK_ERROR_TYPE = "network_error_type"

class NetworkService {
    /**
     * Counts getSessionId attempts over this instance's whole life, and nothing here resets it. So
     * one instance tries at most three fresh-session fetches in total, across all calls.
     */
    private var sessionIdRequestCounter: Int = 0
    private val sessionIdMaxRequest: Int = 3

    /**
     * The second value is a JSONObject (the server's "result" object) for dictionary requests, the
     * raw response text for WHO_AM_I, and null on any failure.
     */
    fun performRequest(context: Context, requestType: RequestType, payload: JsonObject?): Pair<ResponseType, Any?> {
        val sessionID = SessionManager.fetchLocalSessionID(context)

        var response: Pair<ResponseType, Any?> = Pair(ResponseType.GENERAL_ERROR, null)

        if (sessionID != null) {
            response = handleRequest(requestType, payload, sessionID)
        }

        // Runs the second attempt when the stored id was absent or rejected. It runs at most once
        // per call, so a rejected new id returns SESSION_ERROR without a further retry.
        if (response.first == ResponseType.SESSION_ERROR || sessionID == null) {
            val newSessionID = getSessionId(context)

            response = if (newSessionID != null) {
                handleRequest(requestType, payload, newSessionID)
            } else {
                Pair(ResponseType.SESSION_ERROR, null)
            }
        }

        // Runs after the retry, so listeners hear only the final status, never the first
        // SESSION_ERROR that a successful retry replaced.
        broadcastError(context, response)

        return response
    }

    private fun broadcastError(context: Context, response: Pair<ResponseType, Any?>) {
        if (response.first != ResponseType.OK) {
            val intent: Intent = Intent(NETWORK_ERROR_BROADCAST)
            // ResponseType is an enum and therefore Serializable, so this resolves to the
            // Serializable putExtra overload; receivers read it back with getSerializableExtra.
            intent.putExtra(NETWORK_ERROR_TYPE, response.first)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    private fun handleRequest(requestType: RequestType, payload: JsonObject?, sessionID: String): Pair<ResponseType, Any?> {
        var call: Call<ResponseBody>? = null

        when (requestType) {
            // All three types go through the same getDictionaries call, so only the payload tells
            // them apart.
            RequestType.DICTIONARYARTICLE, RequestType.DICTIONARYLIST, RequestType.DICTIONARYSEARCH -> {
                call = if (payload != null) {
                    // Writes session_id into the caller's payload. On a retry the same payload is
                    // reused, and addProperty replaces the old id instead of adding a second one.
                    val body = createRequestBody(payload, sessionID)

                    CloudUtil.getCustomBaseRetroService("https://dictionary.api.example/").getDictionaries(body)
                } else {
                    return Pair(ResponseType.GENERAL_ERROR, null)
                }
            }
            RequestType.DICTIONARYSPEECH -> {
                if (payload != null) {
                    val body = createRequestBody(payload, sessionID)
                    call =
                        CloudUtil.getCustomBaseRetroService("https://dictionary.api.example/").getDictionarySpeechService(
                            body
                        )
                } else {
                    return Pair(ResponseType.GENERAL_ERROR, null)
                }
            }

            RequestType.WHO_AM_I -> {
                // WHO_AM_I ignores payload and takes only the session id.
                call = CloudUtil.whoAmIRequest(sessionID)
            }
        }

        var responseBody: String? = null
        try {
            if (call != null) {
                val response: Response<ResponseBody> = call.execute()

                // Retrofit gives a null body for non-2xx replies, so an HTTP error status is
                // reported here as EMPTY_RESPONSE.
                val serviceResponse: ResponseBody = response.body() ?: return Pair(ResponseType.EMPTY_RESPONSE, null)

                responseBody = serviceResponse.string() ?: return Pair(ResponseType.EMPTY_RESPONSE, null)
            } else {
                return Pair(ResponseType.GENERAL_ERROR, null)
            }
        } catch (e: Exception) {
            return Pair(ResponseType.NETWORK_ERROR, null)
        }

        // WHO_AM_I skips the res_code check and hands back the raw response text.
        if (requestType == RequestType.WHO_AM_I) {
            return Pair(ResponseType.OK, responseBody)
        }

        return parseForNetworkErrors(responseBody)
    }

    /**
     * The payload must already carry an "args" object (see initArgument), or addArgumentToJson
     * throws.
     */
    fun createRequestBody(payload: JsonObject, sessionID: String): RequestBody {
        addArgumentToJson(payload, "session_id", sessionID)

        return RequestBody.create(CloudUtil.JSON, payload.toString())
    }

    /**
     * Expects text shaped like {"result":{"method_result":{"res_code":0}}}. A malformed body or a
     * missing key gives PARSING_ERROR.
     */
    private fun parseForNetworkErrors(serviceResponse: String): Pair<ResponseType, Any?> {
        val jsonResponse: JSONObject
        val result: Any

        try {
            jsonResponse = JSONObject(serviceResponse)
            result = jsonResponse.getJSONObject("result").getJSONObject("method_result").get("res_code")
        } catch (e: Exception) {
            return Pair(ResponseType.PARSING_ERROR, null)
        }

        // The match uses equals on the value org.json parsed: 0 parses to Integer 0 and succeeds,
        // but "0" as a string or 0.5 falls to else and gives GENERAL_ERROR.
        when(result) {
            0 -> {
                // Success: go on and extract the result object.
            }
            // SESSION_ERROR is what makes performRequest fetch a new session and retry.
            WebPredictionService.SERVER_SESSION_ERROR -> {
                return Pair(ResponseType.SESSION_ERROR, null)
            }

            WebPredictionService.SERVER_ACCESS_DENIED -> {
                return Pair(ResponseType.ACCESS_DENIED, null)
            }

            else -> {
                return Pair(ResponseType.GENERAL_ERROR, null)
            }
        }

        val jsonObject: JSONObject

        try {
            // Reparses the whole text and returns the full "result" object, method_result
            // included.
            jsonObject = JSONObject(serviceResponse).getJSONObject("result")
        } catch (e: Exception) {
            return Pair(ResponseType.PARSING_ERROR, null)
        }

        return Pair(ResponseType.OK, jsonObject)
    }

    /**
     * Loops until an id arrives or the instance-wide budget of three runs out, printing and
     * swallowing each exception. For example, one throw and then a success leave the counter at 2,
     * with one attempt left for good.
     */
    private fun getSessionId(context: Context): String? {
        var sessionID: String? = null

        while (sessionID == null && sessionIdRequestCounter < sessionIdMaxRequest) {
            sessionIdRequestCounter++
            try {
                sessionID = SessionManager.fetchSessionIdNewAPI(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return sessionID
    }
}
