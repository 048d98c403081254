/*
 * Drives the text-selection dictionary under Robolectric. A process-text intent goes through
 * PermissionRequestActivity, which starts DictionaryService, and the service adds one overlay
 * window whose web view, spinner and buttons the tests then inspect. lookUp stores the built
 * service in the shared service field, so overlays() and every test that touches the service must
 * call it first. Articles and speech arrive off the main thread, so await polls for up to 20
 * seconds through TestServer.waitFor instead of idling the looper once. signIn stores a device
 * hash and grants the overlay permission before each test.
 */
package com.evrolia.intowords

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatSpinner
import com.evrolia.intowords.activities.PermissionRequestActivity
import com.evrolia.intowords.external.cloud.ResponseType
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionaryRequestManager
import com.evrolia.intowords.external.data.Dict
import com.evrolia.intowords.services.DictionaryService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class DictionaryOverlayTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by lookUp. Reading it before lookUp has run throws
     * UninitializedPropertyAccessException, which covers overlays() and the direct onStartCommand
     * and sortedDictList calls.
     */
    private lateinit var service: DictionaryService

    @Before
    fun signIn() {
        signInTestDevice(app)
        // Granted by default so the activity can start the service at once. The permission test
        // turns it off itself.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Picks "Look up" for the selected text, as the text selection menu does, and starts the service the activity asks for. */
    private fun lookUp(text: String): View {
        // This intent carries no REQUEST_TYPE_KEY extra. Because the permission is already
        // granted, the activity is expected to finish during setup.
        val selection = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        val activity = Robolectric.buildActivity(PermissionRequestActivity::class.java, selection).setup().get()
        assertTrue(activity.isFinishing)
        // nextStartedService removes the intent from the shadow's queue, so a later call in the
        // same test sees only newer starts.
        val started = shadowOf(app).nextStartedService
        assertEquals(DictionaryService::class.java.name, started.component!!.className)
        assertEquals(text, started.getCharSequenceExtra(DictionaryService.DICTIONARY_TEXT))
        // Start id 1 matches a first start. single() fails unless exactly one dictionary overlay
        // exists once create and this first command have run.
        service = Robolectric.buildService(DictionaryService::class.java, started).create().startCommand(0, 1).get()
        return overlays().single()
    }

    /**
     * ShadowWindowManagerImpl records the views added through the window manager. Keeping only
     * those that hold the dictionary web view leaves any other window out of the count.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { it.findViewById<View>(R.id.dictionaryWebView) != null }

    /**
     * The last value is kept so the caller gets the object that ended the wait without calling
     * what() again. If the wait ends with nothing found, found!! throws.
     */
    private fun <T> await(what: () -> T?): T {
        var found: T? = null
        TestServer.waitFor(20000) { what().also { found = it } != null }
        return found!!
    }

    /** Waits until the overlay's web view shows a page holding [text] and the loading sign is gone. */
    private fun awaitPage(overlay: View, text: String): String {
        val webView = shadowOf(overlay.requireViewById<WebView>(R.id.dictionaryWebView))
        val loading = overlay.requireViewById<ProgressBar>(R.id.dictionaryProgressBar)
        // lastLoadDataWithBaseURL holds only the most recent load. Any earlier page without text,
        // or a page shown while the progress bar is still up, keeps the wait going.
        val page = await {
            webView.lastLoadDataWithBaseURL?.takeIf { it.data.contains(text) && loading.visibility == View.GONE }
        }
        // The base URL points into the app's assets, where the relative dictionary.css and
        // dictionary.js links in the head resolve.
        assertEquals("file:///android_asset/dictionarysite/", page.baseUrl)
        assertTrue(page.data, page.data.contains("<link rel=\"stylesheet\" href=\"dictionary.css\"><script src=\"dictionary.js\"></script></head>"))
        return page.data
    }

    private fun spinner(overlay: View) = overlay.requireViewById<AppCompatSpinner>(R.id.dictionarySpinner)

    @Test
    fun selectedWordOpensTheOverlayWithTheHealthDictionaryArticle() {
        val overlay = lookUp("Headache")

        val page = awaitPage(overlay, "A pain in the head.")
        // The headword comes back in lower case, although the selection was Headache.
        assertTrue(page, page.contains("<h1 class=\"headword\" lang=\"en\">headache"))
        assertTrue(page, page.contains("<p class=\"source\">Health dictionary</p>"))
        val spinner = spinner(overlay)
        // All three dictionaries are listed in this order. The selection falls on the third, the
        // one the article came from.
        assertEquals(listOf("Dansk-engelsk", "English-Danish", "Health dictionary"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals("Health dictionary", spinner.selectedItem)
        assertEquals(View.VISIBLE, spinner.visibility)
        // The speech test expects the overlay to evaluate removeHighlights, so the bundled script
        // must define it.
        val script = app.assets.open("dictionarysite/dictionary.js").reader().readText()
        assertTrue(script.contains("function removeHighlights()"))
    }

    @Test
    fun overlayPermissionIsAskedForAndARefusalLooksNothingUp() {
        // With the permission off, the activity must send the user to the overlay settings screen
        // and wait for the result.
        ShadowSettings.setCanDrawOverlays(false)
        val request = Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "heart").putExtra(
            PermissionRequestActivity.REQUEST_TYPE_KEY, PermissionRequestActivity.REQUEST_DICTIONARY_PERMISSION)
        val refused = Robolectric.buildActivity(PermissionRequestActivity::class.java, request).setup().get()
        val ask = shadowOf(refused).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:" + app.packageName, ask.dataString)
        // A cancelled result while the permission is still off shows the denied toast, finishes
        // the activity and starts no service.
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.popup_dictionary_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
        assertNull(shadowOf(app).nextStartedService)

        // A second activity with the same request. The permission is switched on before its result
        // arrives, as when the user allows it in settings.
        val granted = Robolectric.buildActivity(PermissionRequestActivity::class.java, request).setup().get()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(granted).receiveResult(shadowOf(granted).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("heart", shadowOf(app).nextStartedService.getCharSequenceExtra(DictionaryService.DICTIONARY_TEXT))

        // Text picked from the selection menu carries no request type: the screen waits for the answer too.
        ShadowSettings.setCanDrawOverlays(false)
        val selected = Robolectric.buildActivity(PermissionRequestActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "lung")).setup().get()
        // Not finishing shows the activity is still waiting for the settings screen's result.
        assertFalse(selected.isFinishing)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(selected).receiveResult(shadowOf(selected).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("lung", shadowOf(app).nextStartedService.getCharSequenceExtra(DictionaryService.DICTIONARY_TEXT))
    }

    @Test
    fun aSecondLookUpWhileTheFirstIsPendingKeepsOneOverlay() {
        val overlay = lookUp("Headache")
        // The second start, id 2, comes before the first article is shown. The service must reuse
        // its overlay rather than add another.
        service.onStartCommand(Intent(app, DictionaryService::class.java).putExtra(DictionaryService.DICTIONARY_TEXT, "Qwzx"), 0, 2)
        assertEquals(listOf(overlay), overlays())
        // The page that ends up shown is the second word's, quoted in curly quotes.
        awaitPage(overlay, "\u201cQwzx\u201d")
    }

    @Test
    fun unknownWordFallsBackToEnglishDanishAndShowsTheEmptySearchPage() {
        // No dictionary has an exact hit for this word, so the selection moves to English-Danish
        // and the empty-result page quotes the word.
        val overlay = lookUp("Qwzx")

        val page = awaitPage(overlay, "\u201cQwzx\u201d")
        assertTrue(page, page.contains("<div class=\"message empty\"><h1>No results</h1>"))
        assertEquals("English-Danish", spinner(overlay).selectedItem)
    }

    @Test
    fun refusedDictionaryShowsTheMissingDictionaryPage() {
        val overlay = lookUp("Headache")
        awaitPage(overlay, "A pain in the head.")

        // The server lists no restricted dictionary: the first entry stands for one the account may not use.
        service.sortedDictList!![0] = Dict(90, "Restricted", "en", "en")
        // setSelection triggers the spinner's selection handling, which fetches the article for
        // that entry.
        spinner(overlay).setSelection(0)

        val page = awaitPage(overlay, "You do not have access to any dictionaries.")
        assertTrue(page, page.contains("<div class=\"message error\"><h1>No access</h1><p>You do not have access"))
    }

    @Test
    fun speechLinkOnTheArticlePlaysTheServersAudioForTheWord() {
        var player: ShadowMediaPlayer? = null
        // The create listener captures the shadow of the player the service makes.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // The media info provider gives every source a 500 ms length, so playback can start and
        // then complete.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val overlay = lookUp("Headache")
        awaitPage(overlay, "A pain in the head.")

        // The page's link calls Android.speech("headache", '1') on the WebView's own thread.
        val webView = shadowOf(overlay.requireViewById<WebView>(R.id.dictionaryWebView))
        val android = webView.getJavascriptInterface("Android")
        // join waits only for speech to return. The player may be set up after that, hence the
        // awaits below.
        Thread { (android as DictionaryService.WebAppInterface).speech("headache", "1") }.apply { start(); join() }

        // Type "1" is the health dictionary's first language, English.
        val speech = DictionaryRequestManager().getSpeechInfo(app, "en", "headache")
        assertEquals(ResponseType.OK, speech.first)
        await { player?.dataSource }
        assertEquals(DataSource.toDataSource(speech.second as String), player!!.dataSource)
        await { player!!.state.takeIf { it == ShadowMediaPlayer.State.STARTED } }
        // When the word has been read, the page's highlight is taken away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("removeHighlights();", webView.lastEvaluatedJavascript)
        // Also checks that the linked audio downloads with status 200 as Ogg.
        val audio = URL(speech.second as String).openConnection() as HttpsURLConnection
        assertEquals(200, audio.responseCode)
        assertEquals("audio/ogg", audio.contentType)
    }

    @Test
    fun expandDragAndCloseMoveAndRemoveTheOverlay() {
        val overlay = lookUp("Headache")
        awaitPage(overlay, "A pain in the head.")
        // Read afresh on each call, because clicks and drags change the overlay's layout params.
        val params = { overlay.layoutParams as WindowManager.LayoutParams }
        val screenHeight = app.resources.displayMetrics.heightPixels
        // A small device starts full screen.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().height)

        // The first click makes a compact window docked at the bottom: its top y plus its height
        // equals the screen height.
        overlay.requireViewById<View>(R.id.expandButton).performClick()
        val compactY = params().y
        assertTrue(params().height in 1 until screenHeight)
        assertEquals(screenHeight, compactY + params().height)

        val logo = overlay.requireViewById<View>(R.id.logo)
        // Events go to the logo, the drag handle. x stays at 10 and only y varies.
        val touch = { action: Int, y: Float ->
            logo.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, y, 0))
        }
        assertTrue(touch(MotionEvent.ACTION_DOWN, 300f))
        // Moving from 300 to 250 raises the finger by 50, so y becomes compactY - 50.
        touch(MotionEvent.ACTION_MOVE, 250f)
        assertEquals(compactY - 50, params().y)
        // Moving the bottom edge off the screen is not followed.
        touch(MotionEvent.ACTION_MOVE, 400f)
        assertEquals(compactY - 50, params().y)

        // The second click returns the window to full screen at y 0.
        overlay.requireViewById<View>(R.id.expandButton).performClick()
        assertEquals(0, params().y)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().height)

        overlay.requireViewById<View>(R.id.closeButton).performClick()
        // Idling runs anything the close click posted before the removal and stop are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlays().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(overlay.isAttachedToWindow)
    }
}
