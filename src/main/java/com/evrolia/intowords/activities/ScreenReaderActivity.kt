/*
 * Shows a screenshot file named in the launching intent, runs OCR on it, and reads aloud the
 * recognized words the user drags a finger over, highlighting each spoken word's box. Touch events
 * fill selectedRects. endOcrSelection then picks the matching OCR entries and hands them to
 * startReading, whose speech callbacks step narrationIndexCounter through those boxes. allOcrRects
 * and allOcrTexts are filled once by the OCR callback, and both selection and narration look up
 * texts by index in them. If no setup data is stored, a local broadcast receiver fetches it and
 * replays a selection made in the meantime.
 */
package com.evrolia.intowords.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evrolia.intowords.R
import com.evrolia.intowords.appdata.InternalSettings
import com.evrolia.intowords.appdata.InternalSetupData
import com.evrolia.intowords.components.DrawOnCanvas
import com.evrolia.intowords.components.GoogleOCR
import com.evrolia.intowords.components.TextToSpeech
import com.evrolia.intowords.external.ExternalServiceAccess
import com.evrolia.intowords.services.enableBubbleOcrMode
import com.evrolia.intowords.services.enableBubbleStandardMode
import com.evrolia.intowords.services.receivers.IntoWordsSimpleBroadcastInterface
import com.evrolia.intowords.services.receivers.IntoWordsSimpleBroadcastReceiver
import com.evrolia.intowords.util.Constants
import com.evrolia.intowords.util.DialogManager

import java.io.File

class ScreenReaderActivity : AppCompatActivity(), View.OnTouchListener {

    private var textToSpeech: TextToSpeech? = null
    /**
     * Filled together with allOcrTexts, so index i of one list matches index i of the other.
     */
    private val allOcrRects = ArrayList<Rect>()
    private val allOcrTexts = ArrayList<String>()
    /**
     * Holds rects taken from allOcrRects; endOcrSelection matches them back with contains to find
     * their texts and order.
     */
    private val selectedRects = ArrayList<Rect>()
    private val selectedTexts = ArrayList<String>()
    /**
     * Position in the selected boxes of the next word to highlight; reset to 0 whenever speech
     * starts.
     */
    private var narrationIndexCounter = 0

    private var drawing: DrawOnCanvas? = null

    private var imageView: ImageView? = null

    internal var settingsReceiver: IntoWordsSimpleBroadcastReceiver? = null

    /**
     * Set when a selection ends before setup data exists; the setup receiver then calls
     * endOcrSelection again to read it.
     */
    internal var isTextQueued = false


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen closes at once unless the caller set REQUEST_OPEN_KEY to true.
        if (!intent.getBooleanExtra(REQUEST_OPEN_KEY, false)) {
            finish()
            return
        }

        val context = this

        // request the setup if none is stored yet
        if (InternalSetupData.getSetupData(context) == null) {
            updateSettings()
        }

        setContentView(R.layout.activity_screen_reader)

        imageView = findViewById<ImageView>(R.id.screenshot_background)
        imageView?.setOnTouchListener(context)

        // A missing path makes the File constructor throw, which shows the error dialog that
        // finishes the activity on dismiss.
        val image: File? = try {
            File(intent?.getStringExtra(IMAGE_URL_KEY))
        } catch (e: Exception) {
            handleErrors(e.toString())
            null
        }

        // A file that is no picture decodes to null and gets the same error dialog.
        val bitmap = if (image != null && image.exists()) BitmapFactory.decodeFile(image.absolutePath) else null
        if (bitmap != null) {
            imageView?.setImageBitmap(bitmap)
            val imHeight = bitmap.height
            val imWidth = bitmap.width


            // set paintings
            val overlay = findViewById<ImageView>(R.id.image_reader_overlay)
            val neutralColor = ContextCompat.getColor(context, R.color.intowords_blue)
            val selectionColor = ContextCompat.getColor(context, R.color.intowords_blue)
            val narrationColor = ContextCompat.getColor(context, R.color.orange)
            drawing = DrawOnCanvas(imWidth, imHeight, overlay, neutralColor, selectionColor, narrationColor)


            // lock the orientation based on the image
            requestedOrientation = when (imHeight > imWidth) {
                true -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                // true == reader at vertical orientation
                else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            val googleOcr = GoogleOCR(context)
            // On success, elements are appended in the order getSortedElements returns; that order
            // later decides the order words are read in. On failure, the error dialog closes the
            // screen.
            googleOcr.analyzeImage(bitmap, { elements ->
                val sortedElements = googleOcr.getSortedElements(elements)
                for (element in sortedElements) {
                    allOcrRects.add(element.rect)
                    allOcrTexts.add(element.text)
                }
                drawing?.drawAllRects(allOcrRects)
            }, {
                handleErrors(it.toString())}
            )
        } else {
            handleErrors("Image not available")
        }
    }

    override fun onResume() {
        super.onResume()

        // The bubble is in OCR mode only while this screen is in front; onStop switches it back to
        // standard mode.
        enableBubbleOcrMode(this)

    }

    override fun onStop() {
        super.onStop()
        // Speech is stopped when the screen is left, so it does not keep talking in the
        // background.
        stopReading()
        enableBubbleStandardMode(this)
    }

    override fun onDestroy() {
        // A setup reply that comes after the screen is closed finds no receiver.
        settingsReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }



    /**
     * The receiver is registered before updateSetup is called, so that call's reply on
     * "external_service_broadcast" is received.
     */
    private fun updateSettings() {
        settingsReceiver = IntoWordsSimpleBroadcastReceiver(object :  IntoWordsSimpleBroadcastInterface {
            override fun onhandleBroadcast(action: String?, setup: String?, settings: String?, profileId: Int, error: Int) {
                // Only the get_setup_data reply is handled; any other action leaves the receiver
                // registered.
                if (action == "get_setup_data") {
                    if (error == Constants.NO_ERROR) {
                        InternalSetupData.saveNewSetup(this@ScreenReaderActivity, setup)
                        InternalSettings.saveNewSettings(this@ScreenReaderActivity, settings, profileId)
                        if (isTextQueued) {
                            endOcrSelection()
                        }
                    } else {
                        // show error dialog and exit on dismiss
                        DialogManager.showServiceErrorDialog(this@ScreenReaderActivity, error, DialogManager.getServiceOkClickListener(this@ScreenReaderActivity, DialogManager.START_ACTIVITY_NONE),
                                null, DialogInterface.OnDismissListener { this@ScreenReaderActivity.finish() })
                    }

                    // The receiver is removed after the first get_setup_data reply, whether it
                    // succeeded or failed.
                    if (settingsReceiver != null) {
                        LocalBroadcastManager.getInstance(this@ScreenReaderActivity).unregisterReceiver(settingsReceiver!!)
                        settingsReceiver = null
                    }
                }
            }
        })

        if (settingsReceiver != null) {
            LocalBroadcastManager.getInstance(this@ScreenReaderActivity).registerReceiver(settingsReceiver!!, IntentFilter("external_service_broadcast"))
            ExternalServiceAccess.updateSetup(this)
        }
    }



    /**
     * Stops any speech in progress and builds one sentence. With useSingleWords, each word is
     * capitalized and followed by ". ", so ["hello","world"] becomes "Hello. World. ". Otherwise,
     * the given strings are concatenated unchanged.
     */
    private fun startReading(textToRead: ArrayList<String>, selectedRects: List<Rect>, useSingleWords: Boolean) {
        if (textToSpeech == null) {
            // get a text to speech object
            textToSpeech = TextToSpeech(this)
        } else {
            textToSpeech?.stopSpeaking()
        }



        // build the text of the sentence to speak
        val ttsSentence = textToSpeech?.ttsSentence ?: return
        ttsSentence.mTextToSpeak = ""
        for (word in textToRead) {
            if (useSingleWords) {
                ttsSentence.mTextToSpeak = ttsSentence.mTextToSpeak + word.capitalize()
                // The check is on the text built so far, so an empty first word adds no period.
                if (ttsSentence.mTextToSpeak.isNotEmpty()) {
                    ttsSentence.mTextToSpeak = ttsSentence.mTextToSpeak + ". "
                }
            } else {
                ttsSentence.mTextToSpeak = ttsSentence.mTextToSpeak + word
            }
        }
        val context = this
        val settings = InternalSettings.getCurrentSettings(context)
        // Nothing is spoken when the built text is empty or no settings are stored.
        if (ttsSentence.mTextToSpeak.isNotEmpty() && settings != null) {
            // start narrating
            ttsSentence.setOnIndicesChangedListener(object : TextToSpeech.OnIndicesChangedListener {
                // Each index change advances the highlight by one selected box; the indices passed
                // in are not used.
                override fun indicesChanged(s: Int, e: Int, frameStart: Int, frameEnd: Int) {
                    highlightNextElement(selectedRects)
                }
            })

            ttsSentence.setOnSpeechChangeListener(object : TextToSpeech.OnSpeechChangeListener {
                override fun speechStateChanged(isStarted: Boolean, isStopped: Boolean, queueCount: Int, totalTermsCount: Int) {
                    toggleHighlight(isStarted, isStopped)
                }
            })

            textToSpeech?.speakSentence(context, ttsSentence, settings.voice_id, true)
        }
    }

    private fun highlightNextElement(selectedRects: List<Rect>) {
        // Once the counter passes the last selected box, further index changes draw nothing.
        if (selectedRects.size > narrationIndexCounter && narrationIndexCounter >= 0) {
            drawing?.drawARectForNarration(allOcrRects, selectedRects, narrationIndexCounter)
            narrationIndexCounter += 1
        }
    }

    private fun toggleHighlight(isStarted: Boolean, isStopped: Boolean) {
        if (isStarted) {
            narrationIndexCounter = 0 // narration starts again at the first element
        }
        if (isStopped) {
            drawing?.drawAllRects(allOcrRects) // redraw without narration highlight
        }
    }

    private fun stopReading() {
        textToSpeech?.stopSpeaking()
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new touch clears the previous selection and starts again from the box
                    // under the finger.
                    startOcrSelection(Point(event.x.toInt(),event.y.toInt()))
                }
                MotionEvent.ACTION_MOVE -> {
                    continueOcrSelection(event)
                }
                MotionEvent.ACTION_UP -> {
                    // Lifting the finger reads the collected selection aloud.
                    endOcrSelection()
                }
                else -> return false
            }
        }
        // Returning true for down events makes the view deliver the following move and up events.
        return true
    }


    private fun startOcrSelection(point: Point) {
        selectedRects.clear()
        selectedTexts.clear()
        drawing?.drawAllRects(allOcrRects)
        if (checkOcrRectsForPoint(point)) {
            drawing?.drawSelectedRects(allOcrRects, selectedRects)
        }
    }

    private fun continueOcrSelection(event: MotionEvent) {
        var drawNeed = false
        val historySize = event.historySize
        // Batched historical samples since the last move event are tested in order. Once one adds
        // a new box, drawNeed short-circuits the remaining tests.
        for (i in 0.. (historySize - 1)) {
            val point = Point(event.getHistoricalX(i).toInt(), event.getHistoricalY(i).toInt())
            if (drawNeed || checkOcrRectsForPoint(point)) {
                drawNeed = true
            }
        }
        val point = Point(event.x.toInt(),event.y.toInt())
        if (drawNeed || checkOcrRectsForPoint(point)) {
            drawNeed = true
        }
        // The overlay is redrawn only when this event added at least one new box.
        if (drawNeed) {
            drawing?.drawSelectedRects(allOcrRects, selectedRects)
        }
    }


    internal fun endOcrSelection() {
        // Speech is stopped before the setup check, so a previous reading ends even when this
        // selection is only queued.
        stopReading()
        // without setup data the text is queued until the setup arrives
        if (InternalSetupData.getSetupData(this) == null) {
            isTextQueued = true
            return
        }

        val stringsForTTS = ArrayList<String>()
        val rectsForTTS = ArrayList<Rect>()
        // Walking allOcrRects rather than selectedRects puts the words in OCR order, not in the
        // order the finger touched them.
        for (i in 0.. (allOcrRects.size - 1)) {
            if (selectedRects.contains(allOcrRects[i])) {
                stringsForTTS.add(allOcrTexts[i])
                rectsForTTS.add(allOcrRects[i])
            }
        }
        // Separate words are spoken one sentence each; otherwise they are joined by spaces (limit
        // -1 means no truncation) and spoken as one sentence.
        if (shouldWordsBeReadSeparately(rectsForTTS, stringsForTTS)) {
            startReading(stringsForTTS, rectsForTTS, true)
        } else {
            val resultString = stringsForTTS.joinToString(" ","","",-1,"...")
            startReading(arrayListOf<String>(resultString), rectsForTTS, false)
        }
    }

    /**
     * Guesses whether the selection is loose words rather than running text. For each neighbouring
     * pair, when the next box starts right of the current one, the gap is measured in average
     * character widths. A gap over one character counts +1, otherwise -1. Consecutive pairs that
     * are not side by side count the last value once, then 2, then 1 each. A total of zero or more
     * means separate words.
     */
    private fun shouldWordsBeReadSeparately(rects: ArrayList<Rect>, texts: ArrayList<String>): Boolean {
        var similarLineCount = 0
        // One or two boxes are always read as separate words.
        if (rects.size < 3) {
            return true
        }
        var wordBreaker = 1
        var separateScore = 0
        for (i in 0.. (rects.size - 2)) {
            if (rects[i].right < rects[i+1].left) {
                similarLineCount = 0
                // gap between the words measured in average character widths
                val wd = (rects[i+1].width() + rects[i].width()) / (texts[i+1].length + texts[i].length)
                // For example, boxes 40 and 50 wide with 4 and 5 letters give wd = 90 / 9 = 10. A
                // 15-pixel gap gives r = 1 (integer division) and scores -1, while a 25-pixel gap
                // gives r = 2 and scores +1.
                val r = (rects[i+1].left - rects[i].right) / wd
                if (r > 1) {
                    wordBreaker = 1
                } else {
                    wordBreaker = -1
                }
            } else {
                similarLineCount += 1
            }

            separateScore += if (similarLineCount <= 1) {
                wordBreaker
            } else if (similarLineCount == 2){
                similarLineCount
            } else {
                1
            }
        }


        return separateScore >= 0
    }

    // get a point (e.g. from touch screen) and produce a corresponding rectangle
    // which is bigger than the point to capture all overlapping rectangles
    private fun checkOcrRectsForPoint(point: Point): Boolean {
        // Adds every not-yet-selected OCR box that intersects a 20x20 square centred on the point,
        // together with its text. Returns true only if at least one new box was added.
        var returnMode = false
        for (rect in allOcrRects) {
            if (rect.intersects(point.x -10, point.y - 10, point.x + 10, point.y + 10)) {
                if (!selectedRects.contains(rect)) {
                    selectedRects.add(rect)
                    // The text is found through the rect's first matching position in allOcrRects.
                    selectedTexts.add(allOcrTexts[allOcrRects.indexOf(rect)])
                    returnMode = true
                }
            }
        }
        return returnMode
    }

    // MESSAGE HELPER FUNCTIONS

    private fun handleErrors(reason: String) {
        // Logging and finishing happen only when the dialog is dismissed. The reason is only
        // logged; the dialog always shows the general OCR error texts.
        val onDismissClickListener = DialogInterface.OnDismissListener{
            Log.e("Image reader: ", reason)
            finish()
        }
        DialogManager.showUnifiedErrorDialog(this, R.string.error_general_title, R.string.error_ocr_image_message, onDismissClickListener)
    }




    /**
     * Intent extra keys that callers must set to open this screen with an image.
     */
    companion object {
        const val IMAGE_URL_KEY = "imageUrlKey"
        const val REQUEST_OPEN_KEY = "openRequest"
    }



}
