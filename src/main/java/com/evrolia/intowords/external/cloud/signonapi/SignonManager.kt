/*
 * Checks on a new background thread whether the current session belongs to a valid user, by
 * sending a WHO_AM_I request with no body. Results arrive only through the callbacks, which run on
 * that thread. Failures and server error codes go to the optional errorCompletion. The "Uid" in
 * the reply decides the Boolean passed to isValidUserCompletion.
 */
package com.evrolia.intowords.external.cloud.signonapi

import android.content.Context

import com.google.gson.JsonObject
import com.evrolia.intowords.external.cloud.NetworkService
import com.evrolia.intowords.external.cloud.RequestType
import com.evrolia.intowords.external.cloud.ResponseType

import org.json.JSONException
import org.json.JSONObject

class SignonManager {

  fun isUserValid(context: Context, isValidUserCompletion: (isValidUser: Boolean) -> Unit,
                  errorCompletion: ((responseType: ResponseType) -> Unit)? = null) {
    var requestBody: JsonObject? = null

    Thread {
      val networkService = NetworkService()
      var (responseType, serviceResponseObject) = networkService.performRequest(context, RequestType.WHO_AM_I, requestBody)

      if (responseType != ResponseType.OK) {
        errorCompletion?.invoke(responseType)
        return@Thread
      }

      try {
        // The reply is checked for an "errorCode" key before "Uid" is read, so an error reply is
        // never treated as a user.
        val errorType = parseForNetworkErrors(serviceResponseObject as String).first
        if (errorType != ResponseType.OK) {
          errorCompletion?.invoke(errorType)
          return@Thread
        }

        val jsonObject = JSONObject(serviceResponseObject as String)
        val uid = jsonObject.get("Uid")
        // Exactly one fixed Uid counts as not valid; any other Uid counts as valid.
        if (uid == "MV-Login||0EF7BF9A-E497-4643-A1AC-C394A6D3ED27") {
          isValidUserCompletion(false)
        }
        else {
          isValidUserCompletion(true)
        }
      }
      catch (e: JSONException) {
        // A body that is not JSON, or a missing "Uid" key, throws and is reported as PARSING_ERROR.
        errorCompletion?.invoke(ResponseType.PARSING_ERROR)
      }
    }.start()
  }

  @Throws(JSONException::class)
  private fun parseForNetworkErrors(serviceResponse: String): Pair<ResponseType, String?> {
    val jsonProperties = JSONObject(serviceResponse)
    if (jsonProperties.has("errorCode")) {
      val errorCode = jsonProperties.get("errorCode")
      // Two specific codes map to SESSION_ERROR, and any other errorCode becomes GENERAL_ERROR.
      if (errorCode == 164887 || errorCode == 699665) {
        return Pair(ResponseType.SESSION_ERROR, null)
      }
      else {
        return Pair(ResponseType.GENERAL_ERROR, null)
      }
    }
    else {
      // The second value is the original text unchanged; isUserValid reads only the first.
      return Pair(ResponseType.OK, serviceResponse)
    }
  }
}
