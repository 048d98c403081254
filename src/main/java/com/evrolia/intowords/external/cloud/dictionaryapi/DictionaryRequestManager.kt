/*
 * Wraps the dictionary service calls for the dictionary list, search, article and speech, each
 * returning a ResponseType paired with a result. Every public method builds its request body with
 * initBaseRequestObject and initArgument, adds its own arguments, and sends it through a new
 * NetworkService. Any non-OK response is passed back unchanged. On OK the reply must be a JSON
 * object whose "value" key holds the payload: list and search arrays go through
 * convertJsonToArray, while article and speech read "value" as a string. Any parse failure yields
 * PARSING_ERROR with a null result.
 */
package com.evrolia.intowords.external.cloud.dictionaryapi

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evrolia.intowords.external.cloud.NetworkService
import com.evrolia.intowords.external.cloud.RequestType
import com.evrolia.intowords.external.cloud.ResponseType
import com.evrolia.intowords.external.cloud.addArgumentToJson
import com.evrolia.intowords.external.cloud.initArgument
import com.evrolia.intowords.external.cloud.initBaseRequestObject
import com.evrolia.intowords.external.data.Article
import com.evrolia.intowords.external.data.Dict
import com.evrolia.intowords.external.data.Search

import org.json.JSONArray
import org.json.JSONObject

class DictionaryRequestManager {

  /**
   * On success the second value is an ArrayList of Dict, but the declared type is Any?, so callers
   * must cast it.
   */
  fun getDictionaries(context: Context): Pair<ResponseType, Any?> {
    var requestBody = initBaseRequestObject("getDictionaries")
    initArgument(requestBody)

    val networkService = NetworkService()
    var (responseType, serviceResponseObject) =
        networkService.performRequest(context, RequestType.DICTIONARYLIST, requestBody)

    if (responseType != ResponseType.OK) {
      return Pair(responseType, serviceResponseObject)
    }

    var dictionaryListString: String?
    var dict_array: JSONArray?
    try {
      // The !! throws on a null body; the catch turns that into PARSING_ERROR, just as it does for
      // a missing or non-array "value".
      val jsonProperties = JSONObject(serviceResponseObject!!.toString())
      dict_array = jsonProperties.getJSONArray("value")
    } catch (e: Exception) {
      return Pair(ResponseType.PARSING_ERROR, null)
    }

    // The array is turned back into a string because convertJsonToArray takes text, not a
    // JSONArray.
    dictionaryListString = dict_array.toString()
    var dictionaries: Any?
    val dictServiceResponse = convertJsonToArray(dictionaryListString, RequestType.DICTIONARYLIST)
    if (dictServiceResponse.first == ResponseType.OK) {
      dictionaries = dictServiceResponse.second as? ArrayList<*>
      if (dictionaries != null) {
        // filterIsInstance copies only Dict elements into a new ArrayList, so any null or foreign
        // item is dropped rather than returned.
        dictionaries = ArrayList(dictionaries.filterIsInstance<Dict>())
        return Pair(ResponseType.OK, dictionaries)
      }
    }
    // Reached when conversion failed or its result was not an ArrayList.
    return Pair(ResponseType.PARSING_ERROR, null)
  }

  /**
   * Follows the same flow as getDictionaries, with searchString and dictID sent as arguments and
   * Search items returned.
   */
  fun getDictionarySearchResults(context: Context, searchString: String, dictID: Int): Pair<ResponseType, Any?> {
    var requestBody = initBaseRequestObject("search")
    initArgument(requestBody)
    addArgumentToJson(requestBody, "searchString", searchString)
    addArgumentToJson(requestBody, "dictID", dictID)

    val networkService = NetworkService()
    var (responseType, serviceResponseObject) =
        networkService.performRequest(context, RequestType.DICTIONARYSEARCH, requestBody)

    if (responseType != ResponseType.OK) {
      return Pair(responseType, serviceResponseObject)
    }

    var dictionaryListString: String?
    var dict_array: JSONArray?
    try {
      val jsonProperties = JSONObject(serviceResponseObject!!.toString())
      dict_array = jsonProperties.getJSONArray("value")
    } catch (e: Exception) {
      return Pair(ResponseType.PARSING_ERROR, null)
    }

    dictionaryListString = dict_array.toString()
    var searchResults: Any?

    val dictServiceResponse = convertJsonToArray(dictionaryListString, RequestType.DICTIONARYSEARCH)
    if (dictServiceResponse.first == ResponseType.OK) {
      searchResults = dictServiceResponse.second as? ArrayList<*>
      if (searchResults != null) {
        searchResults = ArrayList(searchResults.filterIsInstance<Search>())
        return Pair(ResponseType.OK, searchResults)
      }
    }

    return Pair(ResponseType.PARSING_ERROR, null)
  }

  /**
   * The result is an Article built from the raw "value" string and the caller's searchString; the
   * article text itself is not parsed here.
   */
  fun getDictionaryArticle(context: Context, searchString: String, dictID: Int, key: String): Pair<ResponseType, Any?> {
    var requestBody = initBaseRequestObject("getArticle")
    initArgument(requestBody)
    addArgumentToJson(requestBody, "word", searchString)
    addArgumentToJson(requestBody, "dictID", dictID)
    addArgumentToJson(requestBody, "key", key)
    // The settings are nested as a single argument, and both flags are always sent as true.
    var settings = JsonObject()
    settings.addProperty("readAloud", true)
    settings.addProperty("showInflections", true)
    addArgumentToJson(requestBody, "settings", settings)

    val networkService = NetworkService()
    var (responseType, serviceResponseObject) =
        networkService.performRequest(context, RequestType.DICTIONARYARTICLE, requestBody)

    if (responseType != ResponseType.OK) {
      return Pair(responseType, serviceResponseObject)
    }

    var articleString: String?
    try {
      val jsonProperties = JSONObject(serviceResponseObject!!.toString())
      articleString = jsonProperties.getString("value")
    } catch (e: Exception) {
      return Pair(ResponseType.PARSING_ERROR, null)
    }

    return Pair(ResponseType.OK, Article(articleString, searchString))
  }

  /**
   * The language is sent under the "app_name" key, and the audio type is fixed to ogg.
   */
  fun getSpeechInfo(context: Context, language: String, text: String): Pair<ResponseType, Any?> {
    var requestBody = initBaseRequestObject("speak")
    initArgument(requestBody)
    addArgumentToJson(requestBody, "app_name", language)
    addArgumentToJson(requestBody, "text", text)
    addArgumentToJson(requestBody, "type", "ogg")

    val networkService = NetworkService()
    var (responseType, serviceResponseObject) =
        networkService.performRequest(context, RequestType.DICTIONARYSPEECH, requestBody)

    if (responseType != ResponseType.OK) {
      return Pair(responseType, serviceResponseObject)
    }

    var speechLinkString: String?
    try {
      val jsonProperties = JSONObject(serviceResponseObject!!.toString())
      speechLinkString = jsonProperties.getString("value")
    } catch (e: Exception) {
      return Pair(ResponseType.PARSING_ERROR, null)
    }

    // The returned "value" is treated as a path and appended to a fixed base address, so the OK
    // result is a full link string.
    return Pair(ResponseType.OK, "https://dictionary.app-vendor.example" + speechLinkString)
  }

  /**
   * OK is returned whenever the string parses as an array of objects that Gson decodes; each element
   * becomes one item, decoded by request type.
   */
  private fun convertJsonToArray(jsonString: String, requestType: RequestType): Pair<ResponseType, Any?> {
    var jsonArray: JSONArray
    var arrayList: ArrayList<Any?> = ArrayList()

    try {
      jsonArray = JSONArray(jsonString)

      // The range 0..length-1 is empty for a zero-length array, so an empty reply gives OK with an
      // empty list.
      for (i in 0..jsonArray.length() - 1) {
        // getJSONObject throws if an element is not an object, which fails the whole array with
        // PARSING_ERROR instead of skipping that element.
        val jsonObject = jsonArray.getJSONObject(i)
        var item: Any? = null
        // Any other request type adds null for each element, so the list length still equals the
        // array length.
        when (requestType) {
          RequestType.DICTIONARYLIST -> item = Gson().fromJson(jsonObject.toString(), Dict::class.java)
          RequestType.DICTIONARYSEARCH -> item = Gson().fromJson(jsonObject.toString(), Search::class.java)
          else -> item = null
        }
        arrayList.add(item)
      }
    } catch (e: Exception) {
      return Pair(ResponseType.PARSING_ERROR, null)
    }

    return Pair(ResponseType.OK, arrayList)
  }
}
