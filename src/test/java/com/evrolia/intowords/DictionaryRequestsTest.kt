package com.evrolia.intowords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evrolia.intowords.external.cloud.NETWORK_ERROR_BROADCAST
import com.evrolia.intowords.external.cloud.NETWORK_ERROR_TYPE
import com.evrolia.intowords.external.cloud.NetworkService
import com.evrolia.intowords.external.cloud.RequestType
import com.evrolia.intowords.external.cloud.ResponseType
import com.evrolia.intowords.external.cloud.dictionaryapi.ArticleReadyListener
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionariesErrorListener
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionariesReadyListener
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionaryCloudManager
import com.evrolia.intowords.external.cloud.dictionaryapi.SpeechReadyListener
import com.evrolia.intowords.external.cloud.initArgument
import com.evrolia.intowords.external.cloud.initBaseRequestObject
import com.evrolia.intowords.external.data.Article
import com.evrolia.intowords.external.data.Dict
import net.grandcentrix.tray.AppPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Registers a device with the stand-in server the way the sign-on flow does (login form, then
 * registerDevice) and stores its hash, from which the app makes its own session when it needs one.
 */
fun signInTestDevice(context: Context): String {
    val hash = TestServer.deviceHash("dictionary-user")
    AppPreferences(context).put("device_hash", hash)
    return hash
}

@RunWith(RobolectricTestRunner::class)
class DictionaryRequestsTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Runs one fetch and returns what its listener got: the result or the error's ResponseType. */
    private fun fetch(request: ((Any) -> Unit) -> Unit): Any? {
        val answers = LinkedBlockingQueue<Any>()
        request { answers.add(it) }
        return answers.poll(20, TimeUnit.SECONDS)
    }

    private fun errors(answer: (ResponseType) -> Unit) = object : DictionariesErrorListener {
        override fun onDictionaryError(responseType: ResponseType) = answer(responseType)
    }

    @Test
    fun dictionaryListSearchArticleAndSpeechComeFromTheDictionaryServer() {
        signInTestDevice(app)
        val manager = DictionaryCloudManager()

        // The restricted dictionary 90 is not listed.
        val list = fetch { done -> manager.fetchDictionaries(app, object : DictionariesReadyListener {
            override fun onDictionaryReady(dictionaryList: ArrayList<Dict>) = done(dictionaryList) }, errors(done)) }
        assertEquals(listOf(36, 1, 2), (list as List<*>).map { (it as Dict).dictID })
        assertEquals(Dict(1, "English-Danish", "en", "da"), list[1])

        // The search is lower case; the article comes for the exact hit, with its speech links.
        val articles = { word: String, dictId: Int -> fetch { done -> manager.fetchArticle(app, word, dictId,
            object : ArticleReadyListener { override fun onArticleReady(article: Article) = done(article) }, errors(done)) } }
        val article = articles("Apple", 1) as Article
        assertEquals("Apple", article.word)
        assertTrue(article.rawHTML, article.rawHTML.contains("æble") && article.rawHTML.contains("Android.speech("))
        // "app" only starts words: no exact hit is an empty article, not an error.
        assertEquals(Article("", "app"), articles("app", 1))
        assertEquals(ResponseType.ACCESS_DENIED, articles("apple", 90))

        val speech = { language: String -> fetch { done -> manager.fetchSpeechInfo(app, language, "æble", object : SpeechReadyListener {
            override fun onSpeechInfoReady(speechLink: String) = done(speechLink) }, errors(done)) } }
        val link = speech("da") as String
        assertTrue(link, link.matches(Regex("https://dictionary\\.app-vendor\\.example/audio/[0-9a-f]{24}\\.ogg")))
        // A language without a voice: the server's error comes through as it is.
        assertEquals(ResponseType.GENERAL_ERROR, speech("fr"))
    }

    @Test
    fun sessionErrorRenewsTheSessionFromTheDeviceHashAndRetries() {
        val hash = signInTestDevice(app)
        val prefs = AppPreferences(app)
        prefs.put(app.getString(R.string.ai_app), "expired-session")
        val request = initBaseRequestObject("getDictionaries").also { initArgument(it) }

        val (type, result) = NetworkService().performRequest(app, RequestType.DICTIONARYLIST, request)

        assertEquals(ResponseType.OK, type)
        assertEquals(3, (result as JSONObject).getJSONArray("value").length())
        val renewed = prefs.getString(app.getString(R.string.ai_app), null)
        assertNotNull(renewed)
        assertNotEquals("expired-session", renewed)
        assertNotEquals(hash, prefs.getString("device_hash", null))

        // Without a session and without a device hash there is nothing to renew from: the session
        // error is returned and broadcast.
        prefs.put(app.getString(R.string.ai_app), null as String?)
        prefs.put("device_hash", null as String?)
        val broadcast = ArrayList<Any?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcast.add(intent.getSerializableExtra(NETWORK_ERROR_TYPE))
            }
        }, IntentFilter(NETWORK_ERROR_BROADCAST))
        assertEquals(ResponseType.SESSION_ERROR,
            NetworkService().performRequest(app, RequestType.DICTIONARYLIST, request).first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ResponseType.SESSION_ERROR), broadcast)
    }
}
