/*
 * Shows a draggable dictionary overlay window that looks up the text passed in each start intent.
 * The first start builds the overlay in showView, then setupDictionaries fetches and sorts the
 * dictionary list, fills the spinner, and setupInitialDictionary picks a default dictionary that
 * selectDictionaryItem queries. Network callbacks post all view work to the main looper, and
 * article or error HTML always reaches the WebView through prepareAndLoadArticle. JavaScript in
 * the page calls WebAppInterface to request speech, which startSpeak plays through a single
 * MediaPlayer. Dragging the logo moves the compact window vertically, and closing removes the
 * window and stops the service.
 */
package com.evrolia.intowords.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat

import com.evrolia.intowords.R
import com.evrolia.intowords.external.cloud.ResponseType
import com.evrolia.intowords.external.cloud.dictionaryapi.ArticleReadyListener
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionariesErrorListener
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionariesReadyListener
import com.evrolia.intowords.external.cloud.dictionaryapi.DictionaryCloudManager
import com.evrolia.intowords.external.cloud.dictionaryapi.SpeechReadyListener
import com.evrolia.intowords.external.data.Article
import com.evrolia.intowords.external.data.Dict
import com.evrolia.intowords.util.generateEmptySearchHtml
import com.evrolia.intowords.util.generateErrorHtml
import com.evrolia.intowords.util.injectDictionaryPage
import com.evrolia.intowords.util.sortDictionaries
import com.evrolia.intowords.util.Utility

/**
 * Service that shows the dictionary overlay
 */
class DictionaryService : Service(), View.OnTouchListener {

    /**
     * Tells which parameter set is active; the expand button flips it, and onTouch refuses to drag
     * while it is true.
     */
    private var isFullScreen: Boolean = false
    /**
     * Window y at ACTION_DOWN, used as the base for every following ACTION_MOVE.
     */
    private var touchParamStartYPosition: Int = 0
    private var touchStartYPosition: Int = 0
    /**
     * Parameters last handed to the window manager; onTouch edits their y in place and reapplies
     * them, so updateLayoutParams must keep this in sync.
     */
    private var currentParams: LayoutParams? = null

    private var dictionaryView: View? = null
    private var dictionaryWebView: WebView? = null
    private var windowManager: WindowManager? = null
    private var loadingSign: ProgressBar? = null
    /**
     * Spinner positions match sortedDictList indexes, because the adapter is built from that list
     * in the same order.
     */
    internal var dictionarySpinner: AppCompatSpinner? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Null until the first dictionary list arrives; selectDictionaryItem and speech return early
     * while it is null.
     */
    internal var sortedDictList: ArrayList<Dict>? = null

    private var searchString: String = ""

    private val binder: IBinder = DictionaryBinder()
    /**
     * Stays true until the first article or error arrives; until then spinner events do not fetch,
     * and a new start intent refetches the dictionary list.
     */
    internal var isFirstLookup: Boolean = true
    /**
     * Set only when the default is dictionary 36, so an empty result triggers a fallback
     * dictionary instead of the empty-search page.
     */
    internal var isInitialHealthLookup: Boolean = false

    companion object {
        const val DICTIONARY_TEXT = "dictionaryText"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //when this signal is received, it pushes the info to a variable.
        //so the other methods can access it.
        searchString = intent?.getCharSequenceExtra(DICTIONARY_TEXT).toString().trim()
        // Only the first start builds the overlay. Later starts reuse it and look up the new text
        // in the dictionary that is currently selected, or fetch the dictionary list again while
        // no lookup has finished yet.
        if (dictionaryView == null) {
            showView()
        } else if (isFirstLookup) {
            setupDictionaries()
        } else {
            dictionarySpinner?.selectedItemPosition?.let { selectDictionaryItem(it) }
        }

        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun showView() {
        // One player per overlay: startSpeak prepares it, preparedListener starts it, and
        // completedListener clears page highlights. Both listeners are properties set at
        // construction, so they exist before this runs.
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener(preparedListener)
            setOnCompletionListener(completedListener)
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
        }
        //Get the system services
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager?
        val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        //Inflate the dictionary overlay
        dictionaryView = layoutInflater.inflate(R.layout.dictionary, null)

        //Close button action
        dictionaryView?.findViewById<AppCompatImageButton>(R.id.closeButton)?.setOnClickListener {
            // closeView runs before stopSelf; onDestroy calls it again, and its null check makes
            // the second call do nothing.
            closeView()
            stopSelf()
        }

        //Expand button action
        dictionaryView?.findViewById<AppCompatImageButton>(R.id.expandButton)?.setOnClickListener {
            if (isFullScreen) {
                isFullScreen = false
                updateLayoutParams(getCompactScreenParams())
            } else {
                isFullScreen = true
                updateLayoutParams(getFullScreenParams())
            }
        }

        //Add the spinner to iterate through the dictionaries and select the various options
        dictionarySpinner = dictionaryView?.findViewById(R.id.dictionarySpinner)
        // Hidden until the first lookup finishes; the article and error callbacks both make it
        // visible again.
        dictionarySpinner?.visibility = View.INVISIBLE

        //Configure the webview
        dictionaryWebView = dictionaryView?.findViewById(R.id.dictionaryWebView)
        // Any touch on the page stops speech and clears highlights; returning false leaves
        // scrolling and clicks to the WebView.
        dictionaryWebView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                //Stop the audio here
                mediaPlayer?.reset()
                //Let's add a function to stop highlighting on a touch
                dictionaryWebView?.evaluateJavascript("removeHighlights();", null)
                return false
            }
        })
        dictionaryWebView?.settings?.javaScriptEnabled = true
        // The page reaches WebAppInterface through the global object named Android.
        dictionaryWebView?.addJavascriptInterface(WebAppInterface(), "Android")

        //The view is set to touch listener so it can be dragged around
        dictionaryView?.findViewById<View>(R.id.logo)?.setOnTouchListener(this)

        //Initial view size defined here.
        val params = if (Utility.isDeviceSmall(this)) {
            // Small devices start in full-screen mode, so dragging is disabled there until the
            // expand button toggles it.
            isFullScreen = true
            getFullScreenParams()
        } else {
            isFullScreen = false
            getCompactScreenParams()
        }
        // Must be set before the first drag, since onTouch works only through currentParams.
        currentParams = params
        windowManager?.addView(dictionaryView, params)
        //Add loading sign here
        loadingSign = dictionaryView?.findViewById(R.id.dictionaryProgressBar)
        loadingSign?.indeterminateDrawable?.setColorFilter(
            ContextCompat.getColor(this, R.color.intowords_blue),
            PorterDuff.Mode.SRC_IN
        )

        // The selection listener is installed before the list arrives; isFirstLookup keeps
        // setupInitialDictionary's setSelection from starting a second fetch.
        setupSpinnerLookup()
        setupDictionaries()
    }

    /**
     * Looks up the search text in the dictionary the user picks in the spinner
     */
    private fun setupSpinnerLookup() {
        dictionarySpinner?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Before the first answer, setupInitialDictionary already fetched directly, so
                // this skip avoids a duplicate request.
                if (!isFirstLookup)
                    selectDictionaryItem(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                handleErrors(ResponseType.GENERAL_ERROR)
            }

        }
    }

    /**
     * Linear scan returning the first position whose dictID matches, or -1 when there is no match
     * or no list. Example: ids [36, 1, 5] and dictId 1 give 1.
     */
    internal fun findDictIndex(dictId: Int): Int {
        sortedDictList?.let {
            for (i in 0 until it.size) {
                if (it[i].dictID == dictId)
                    return i
            }
            return -1
        }
        return -1
    }

    private fun selectDictionaryItem(index: Int) {
        // The visibility is read on the calling thread, while toggleLoadingSign applies the change
        // later on the main thread.
        if (loadingSign?.visibility != View.VISIBLE) {
            toggleLoadingSign(true)
        }
        // Returns before any fetch while the list is null; index must be a valid position in the
        // list.
        val dictionaryId: Int = (sortedDictList ?: return)[index].dictID

        DictionaryCloudManager().fetchArticle(
            applicationContext,
            searchStr = searchString,
            dictionaryId = dictionaryId,
            articleListener = object : ArticleReadyListener {
                override fun onArticleReady(article: Article) {
                    // Any article ends the first lookup, so later spinner choices fetch on their
                    // own.
                    isFirstLookup = false
                    toggleLoadingSign(false)
                    var rawHTML = article.rawHTML

                    // An empty health result is not shown. The spinner moves to dictionary id 1,
                    // or position 0, and because isFirstLookup is now false the selection listener
                    // fetches that dictionary. Example: health at 0 and id 1 at 2 give
                    // setSelection(2).
                    if (article.rawHTML.isEmpty() && isInitialHealthLookup) {
                        Handler(Looper.getMainLooper()).post {
                            //Fall back to the dictionary with id 1, or the first one
                            val dictionaryIndex = findDictIndex(1)
                            if (dictionaryIndex != -1) {
                                dictionarySpinner?.setSelection(dictionaryIndex)
                            } else {
                                dictionarySpinner?.setSelection(0)
                            }
                            dictionarySpinner?.visibility = View.VISIBLE
                        }
                        // Cleared so the fallback happens at most once per overlay.
                        isInitialHealthLookup = false
                        return
                    }
                    if (article.rawHTML.isEmpty()) {
                        // Any other empty article becomes a generated no-results page for the
                        // article's word.
                        rawHTML = generateEmptySearchHtml(applicationContext, article.word)
                    }

                    prepareAndLoadArticle(rawHTML)
                    isInitialHealthLookup = false
                    //Reset the visibility of spinner and returns it to the user interface
                    Handler(Looper.getMainLooper()).post {
                        dictionarySpinner?.visibility = View.VISIBLE
                    }
                }

            },
            errorListener = object : DictionariesErrorListener {
                override fun onDictionaryError(responseType: ResponseType) {
                    // Flags are cleared here too, so spinner changes still fetch after a failed
                    // first lookup.
                    handleErrors(responseType)
                    isFirstLookup = false
                    isInitialHealthLookup = false
                    //Reset the visibility of spinner and returns it to the user interface
                    Handler(Looper.getMainLooper()).post {
                        dictionarySpinner?.visibility = View.VISIBLE
                    }
                }

            }
        )
    }

    private fun setupDictionaries() {
        //Fetches the available dictionaries and fills the spinner with them
        DictionaryCloudManager().fetchDictionaries(
            context = this,
            dictListener = object : DictionariesReadyListener {
                override fun onDictionaryReady(dictionaryList: ArrayList<Dict>) {
                    // An empty list is reported as ACCESS_DENIED and leaves the spinner without an
                    // adapter.
                    if (dictionaryList.isEmpty()) {
                        handleErrors(ResponseType.ACCESS_DENIED)
                        return
                    }
                    // Posted because the adapter and spinner must be touched on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        val dictionaryNamesList = ArrayList<String>()
                        // The sorted order fixes the spinner positions used by every index lookup.
                        sortedDictList = dictionaryList.sortDictionaries()
                        sortedDictList?.let { list ->
                            for (dict in list) {
                                dictionaryNamesList.add(dict.name)
                            }

                            val adapter = ArrayAdapter(
                                applicationContext,
                                R.layout.dictionary_item,
                                dictionaryNamesList
                            )

                            adapter.setDropDownViewResource(R.layout.dictionary_dropdown_item_layout)

                            dictionarySpinner?.adapter = adapter
                            // Runs only after the adapter is set, so setSelection has positions to
                            // select.
                            setupInitialDictionary()
                        }
                    }
                }

            },
            errorListener = object : DictionariesErrorListener {
                override fun onDictionaryError(responseType: ResponseType) {
                    handleErrors(responseType)
                }

            }
        )

    }

    //selects the health dictionary if available, otherwise the first one, and fetches its article
    internal fun setupInitialDictionary() {
        // Chooses the dictionary with id 36 when present, otherwise position 0, and fetches it. An
        // empty list shows the missing-dictionary error page instead.
        sortedDictList?.let {
            if (it.isNotEmpty()) {
                //The health dictionary has id 36
                val healthDictIndex = findDictIndex(36)
                val defaultDictIndex: Int = if (healthDictIndex != -1) {
                    //if selected it will turn on the flag used for populating data later
                    isInitialHealthLookup = true
                    healthDictIndex
                } else {
                    0
                }

                // This only updates the spinner's display; the fetch comes from the direct call
                // below, because the listener ignores selections while isFirstLookup is true.
                dictionarySpinner?.setSelection(defaultDictIndex)
                selectDictionaryItem(defaultDictIndex)
            } else {
                //Stop the loading spinner
                toggleLoadingSign(false)
                //Generate the error message to the user
                val errorTitle: String = getString(R.string.error_permission_title)
                val errorMessage: String = getString(R.string.error_missing_dictionary_message)
                prepareAndLoadArticle(generateErrorHtml(errorTitle, errorMessage))
            }
        }
    }

    /**
     * Asks the cloud manager for a speech link, then plays it. reset returns the player to its
     * idle state even mid-playback, which setDataSource requires, and prepareAsync leads to
     * preparedListener.
     */
    private fun startSpeak(text: String, language: String) {
        DictionaryCloudManager().fetchSpeechInfo(
            this,
            language,
            text,
            speechListener = object : SpeechReadyListener {
                override fun onSpeechInfoReady(speechLink: String) {
                    mediaPlayer?.reset()
                    mediaPlayer?.setDataSource(speechLink)
                    mediaPlayer?.prepareAsync()
                }

            },
            errorListener = object : DictionariesErrorListener {
                override fun onDictionaryError(responseType: ResponseType) {
                    handleErrors(responseType)
                }

            }

        )
    }

    private val preparedListener = object : MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer?) {
            // Playback starts only after asynchronous preparation completes.
            mediaPlayer?.start()
        }

    }

    private val completedListener = object : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer?) {
            // Clears page highlights once speech ends, matching what a touch on the WebView does.
            dictionaryWebView?.evaluateJavascript("removeHighlights();", null)
        }

    }

    /**
     * The page calls these methods through the Android object. WebView invokes them on its own
     * background thread, not the main thread.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun speech(text: String, type: String) {
            // "da" is kept when there is no spinner or when type is neither "1" nor "2". Example:
            // type "2" with a selected dictionary whose lang2 is "en" speaks in "en".
            var language: String = "da"
            val dictionaryIndex: Int? = dictionarySpinner?.selectedItemPosition
            if (dictionaryIndex != null) {
                // Without a loaded list, nothing is spoken.
                val selectedDictionary: Dict = (sortedDictList ?: return)[dictionaryIndex]
                if (type == "1") {
                    language = selectedDictionary.lang1
                } else if (type == "2") {
                    language = selectedDictionary.lang2
                }
            }
            startSpeak(text, language)
        }

        @JavascriptInterface
        fun speech(text: String, type: String, language: String) {
            // This overload takes the language from the page and skips the dictionary lookup.
            startSpeak(text, language)
        }
    }

    //Loads the article into the web view on the main thread
    internal fun prepareAndLoadArticle(rawHtml: String) {
        // Posted because callers include network callbacks and the JavaScript bridge thread, while
        // the WebView must be driven from the main thread.
        Handler(Looper.getMainLooper()).post {
            // The asset base URL lets relative references in the page produced by
            // injectDictionaryPage resolve inside the app's dictionarysite assets.
            dictionaryWebView?.loadDataWithBaseURL(
                "file:///android_asset/dictionarysite/",
                rawHtml.injectDictionaryPage(),
                "text/html",
                "utf-8",
                null
            )
        }
    }

    /**
     * Safe to call from any thread, since both branches post the visibility change to the main
     * looper.
     */
    fun toggleLoadingSign(toVisible: Boolean) {
        if (toVisible) {
            Handler(Looper.getMainLooper()).post {
                loadingSign?.visibility = View.VISIBLE
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                loadingSign?.visibility = View.GONE
            }
        }
    }

    /**
     * Maps the response type to a title and message pair and shows them as an error page. Example:
     * NETWORK_ERROR uses the connection strings, and types not listed fall back to the general
     * strings.
     */
    fun handleErrors(errorType: ResponseType) {
        toggleLoadingSign(false)

        val errorTitle: String
        val errorMessage: String

        when (errorType) {
            ResponseType.NETWORK_ERROR -> {
                errorTitle = getString(R.string.error_connection_title)
                errorMessage = getString(R.string.error_connection_message)
            }
            ResponseType.ACCESS_DENIED -> {
                errorTitle = getString(R.string.error_permission_title)
                errorMessage = getString(R.string.error_missing_dictionary_message)
            }
            ResponseType.SESSION_ERROR -> {
                errorTitle = getString(R.string.error_general_title)
                errorMessage = getString(R.string.error_missing_dev_hash)
            }
            else -> {
                errorTitle = getString(R.string.error_general_title)
                errorMessage = getString(R.string.error_general)
            }
        }

        prepareAndLoadArticle(generateErrorHtml(errorTitle, errorMessage))
    }


    /**
     * Stores what was applied so later drags start from the window's real position.
     */
    private fun updateLayoutParams(layoutParams: LayoutParams) {
        windowManager?.updateViewLayout(dictionaryView, layoutParams)
        currentParams = layoutParams
    }

    /**
     * Returns the default params to create the view as full height
     *
     * @return default params to create the view
     */
    private fun getFullScreenParams(): LayoutParams {
        // Reuses the compact parameters, pinning the window to the top and stretching it to full
        // height.
        val params = getCompactScreenParams()
        params.y = 0
        params.height = LayoutParams.MATCH_PARENT
        return params
    }

    /**
     * Returns the params to create the view with the keyboard's height at the bottom of the screen
     *
     * @return default params to create the view
     */
    private fun getCompactScreenParams(): LayoutParams {
        // From Android O, overlays from other apps must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE
        // is kept for older releases.
        val windowType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            //Adjusted this to the Keyboard height to ensure it sticks to the appropriate size.
            getKeyboardHeight(),
            windowType,
            LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // With top gravity, y is the screen height minus the panel height, so the panel's bottom
        // edge meets the screen bottom. Example: a 2000 px screen and a 700 px panel give y 1300.
        val defaultY =
            Utility.getScreenheightInPixels(this) - getKeyboardHeight()
        params.gravity = Gravity.TOP
        params.x = 0
        params.y = defaultY
        return params
    }


    /**
     * Three vertical gaps, four key rows, the bar, and padding on top and bottom. Example: gap 8,
     * key 100, bar 120 and padding 10 give 24+400+120+20=564 px.
     */
    private fun getKeyboardHeight(): Int {
        return (resources.getDimensionPixelSize(R.dimen.vertical_gap) * 3
                + resources.getDimensionPixelSize(R.dimen.key_height) * 4
                + resources.getDimensionPixelSize(R.dimen.bar_height)
                + (resources.getDimensionPixelSize(R.dimen.keyboard_padding_top_bot) * 2))
    }

    /**
     * Stops the listeners and removes the overlaid view from the windowManager
     */
    private fun closeView() {
        // Stops any speech; the null check and reset make repeated calls harmless.
        mediaPlayer?.reset()
        if (dictionaryView != null) {
            windowManager?.removeView(dictionaryView)
            dictionaryView = null
        }
    }

    override fun onDestroy() {
        closeView()
        // Released after closeView because closeView still calls reset on the player.
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Drags the compact window on the logo. DOWN records the raw touch y and window y, and returns
     * true so MOVE events follow. Example: window y 1300, touch at 1500, finger at 1400 give newY
     * 1200. The move is applied only if the window stays fully on screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            touchStartYPosition = event.rawY.toInt()

            currentParams?.let { touchParamStartYPosition = it.y }

            return true
        } else if (event?.action == MotionEvent.ACTION_MOVE) {

            currentParams?.let {
                val touchYRelative = touchStartYPosition - event.rawY
                val newY = (touchParamStartYPosition - touchYRelative).toInt()

                if (!isFullScreen && it.height + newY <= Utility.getScreenheightInPixels(
                        this
                    ) && newY >= 0
                ) {
                    it.y = newY
                    updateLayoutParams(it)
                }
                // Consumes the move even when it is rejected, so the drag gesture continues.
                return true
            }

        }
        // Other actions, or moves while currentParams is null, are not consumed.
        return false
    }

    /**
     * Bound clients receive DictionaryBinder, whose getService hands back this service instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private fun enableDebugging() {
        // Turns on WebView content debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true)
    }

    inner class DictionaryBinder : Binder() {
        fun getService(): DictionaryService {
            return this@DictionaryService
        }
    }

}
