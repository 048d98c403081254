/*
 * Runs each dictionary fetch on a new thread with its own DictionaryRequestManager, then reports
 * through listener callbacks on that same worker thread. Callers that touch UI must switch threads
 * themselves. A non-OK status goes to errorListener when one is given; with none, failures end
 * silently. fetchArticle chains two requests: it searches for an exact word match and then fetches
 * the article by the matched key.
 */
package com.evrolia.intowords.external.cloud.dictionaryapi

import android.content.Context
import com.evrolia.intowords.external.cloud.ResponseType
import com.evrolia.intowords.external.data.Article
import com.evrolia.intowords.external.data.Dict
import com.evrolia.intowords.external.data.Search
import java.util.Locale

class DictionaryCloudManager {
    /**
     * Every call starts a new thread, so overlapping calls run in parallel with no ordering
     * between their callbacks.
     */
    fun fetchDictionaries(context: Context,
                          dictListener: DictionariesReadyListener,
                          errorListener: DictionariesErrorListener? = null) {
        Thread(object : Runnable {
            override fun run() {
                val dictionaryRequestManager = DictionaryRequestManager()

                val dictionaryList: Pair<ResponseType, Any?> = dictionaryRequestManager.getDictionaries(context)

                if (dictionaryList.first != ResponseType.OK) {
                    errorListener?.onDictionaryError(dictionaryList.first)

                    return
                } else {
                    // A non-list payload ends silently, with no error callback. Elements that are
                    // not Dict are dropped: [Dict, Dict, other] delivers two.
                    val responseList: ArrayList<*> = (dictionaryList.second as? ArrayList<*>) ?: return
                    val responseAsDictionaries: ArrayList<Dict> = ArrayList(responseList.filterIsInstance<Dict>())
                    dictListener.onDictionaryReady(responseAsDictionaries)
                }
            }
        }).start()
    }

    fun fetchArticle(context: Context,
                     searchStr: String,
                     dictionaryId: Int,
                     articleListener: ArticleReadyListener,
                     errorListener: DictionariesErrorListener? = null) {
        Thread(object : Runnable {
            override fun run() {
                val dictionaryRequestManager = DictionaryRequestManager()

                // Locale.US keeps lowercasing independent of the device locale. Under a Turkish
                // default, for example, "I" would otherwise lowercase to a dotless ı and miss the
                // match below.
                val searchList: Pair<ResponseType, Any?> = dictionaryRequestManager.getDictionarySearchResults(context, searchStr.toLowerCase(Locale.US), dictionaryId)

                if (searchList.first != ResponseType.OK) {
                    errorListener?.onDictionaryError(searchList.first)
                    return
                }

                val searchResponseList: ArrayList<*> = searchList.second as? ArrayList<*> ?: run {
                    errorListener?.onDictionaryError(ResponseType.PARSING_ERROR)
                    return
                }

                val searchResponseAsSearches: ArrayList<Search> = ArrayList(searchResponseList.filterIsInstance<Search>())

                var keyStr: String? = null

                // Needs an exact match on the lowercased word, and the first match wins: "Hund"
                // matches a result "hund" but skips "hunde".
                for (search in searchResponseAsSearches) {
                    if (search.word == searchStr.toLowerCase(Locale.US)) {
                        keyStr = search.key
                        break
                    }
                }

                // With no exact match, the listener gets an Article built from an empty string and
                // searchStr, reported as success rather than as an error.
                if (keyStr == null) {
                    articleListener.onArticleReady(Article("", searchStr))
                    return
                }

                val articlePair: Pair<ResponseType, Any?>

                try {
                    // Unlike the search request, this call passes searchStr in its original
                    // case.
                    articlePair = dictionaryRequestManager.getDictionaryArticle(context, searchStr, dictionaryId, keyStr)
                } catch (e: Exception) {
                    // Any exception from the article request is reported as PARSING_ERROR,
                    // whatever its real cause.
                    errorListener?.onDictionaryError(ResponseType.PARSING_ERROR)
                    return
                }

                if (articlePair.first != ResponseType.OK) {
                    errorListener?.onDictionaryError(articlePair.first)
                    return
                }

                val articleResponse: Article = articlePair.second as? Article ?: run {
                    errorListener?.onDictionaryError(ResponseType.PARSING_ERROR)
                    return
                }

                articleListener.onArticleReady(articleResponse)
            }
        }).start()
    }



    /**
     * language and text are passed through unchanged, with no lowercasing. A non-String payload
     * ends silently without an error callback.
     */
    fun fetchSpeechInfo(context: Context,
                        language: String,
                        text: String,
                        speechListener: SpeechReadyListener,
                        errorListener: DictionariesErrorListener? = null) {
        Thread(object : Runnable {
            override fun run() {
                val dictionaryRequestManager = DictionaryRequestManager()

                val speechInfo: Pair<ResponseType, Any?> = dictionaryRequestManager.getSpeechInfo(context, language, text)

                if (speechInfo.first != ResponseType.OK) {
                    errorListener?.onDictionaryError(speechInfo.first)
                    return
                } else {
                    val responseAsString: String = (speechInfo.second as? String) ?: return
                    speechListener.onSpeechInfoReady(responseAsString)
                }
            }
        }).start()
    }
}
