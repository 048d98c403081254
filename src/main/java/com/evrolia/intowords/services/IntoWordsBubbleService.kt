package com.evrolia.intowords.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evrolia.intowords.R
import com.evrolia.intowords.activities.PermissionRequestActivity
import com.evrolia.intowords.util.SharedPrefs
import com.evrolia.intowords.util.Utility
import com.evrolia.intowords.util.data.BubblePosition

/**
 * Service that shows the floating bubble over other apps while the bubble setting is on. A tap
 * asks for screen capture, so the screen under it can be read; dragging moves the bubble and its
 * place is kept in SharedPrefs.
 */
class IntoWordsBubbleService : Service(), View.OnTouchListener {

    private var windowManager: WindowManager? = null
    private var bubbleView: TextView? = null
    private var bubbleParams: LayoutParams? = null

    // Where the finger went down, and where the bubble was then.
    private var touchStart: BubblePosition? = null
    private var paramsStartX: Int = 0
    private var paramsStartY: Int = 0

    companion object {
        const val BUBBLE_MODE_KEY = "bubbleMode"
        const val STANDARD_MODE = 1
        const val OCR_MODE = 2
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start reads the setting (it defaults to on), so starting the service again after
        // a change of the setting shows or removes the bubble.
        val bubbleActive = SharedPrefs.getBoolean(this, SharedPrefs.KEY_BUBBLE_ENABLED_STATUS, true)
        // Without the permission to draw over other apps the bubble can't be shown;
        // PermissionRequestActivity asks for it.
        val canDraw = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
        if (!bubbleActive || !canDraw) {
            closeView()
            stopSelf()
            return START_NOT_STICKY
        }

        if (bubbleView == null) {
            showView()
        }
        // A start without a mode leaves the look as it is.
        when (intent?.getIntExtra(BUBBLE_MODE_KEY, 0)) {
            STANDARD_MODE -> setOcrMode(false)
            OCR_MODE -> setOcrMode(true)
        }
        return START_NOT_STICKY
    }

    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    private fun showView() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager?
        val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        bubbleView = layoutInflater.inflate(R.layout.bubble, null) as TextView
        bubbleView?.setOnTouchListener(this)
        bubbleView?.setOnClickListener { askForScreenCapture() }

        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY.
        val windowType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            windowType,
            LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        // The saved place, or the left edge half way down the screen the first time.
        params.x = SharedPrefs.getInt(this, SharedPrefs.KEY_BUBBLE_X_POSITION, 0)
        params.y = SharedPrefs.getInt(this, SharedPrefs.KEY_BUBBLE_Y_POSITION,
            Utility.getScreenheightInPixels(this) / 2)
        bubbleParams = params
        windowManager?.addView(bubbleView, params)
    }

    /**
     * OCR mode is on from a tap until the screen reader closes; the bubble is orange then and blue
     * in standard mode.
     */
    private fun setOcrMode(ocrMode: Boolean) {
        val background = if (ocrMode) R.drawable.bubble_ocr else R.drawable.bubble_standard
        val textColor = if (ocrMode) R.color.text_dark else R.color.text_light
        bubbleView?.setBackgroundResource(background)
        bubbleView?.setTextColor(ContextCompat.getColor(this, textColor))
    }

    private fun askForScreenCapture() {
        setOcrMode(true)
        // PermissionRequestActivity asks for the capture and starts ScreenReaderService; a refusal
        // sets standard mode again.
        val intent = Intent(this, PermissionRequestActivity::class.java)
        intent.putExtra(PermissionRequestActivity.REQUEST_TYPE_KEY, PermissionRequestActivity.REQUEST_SCREENSHOT_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val params = bubbleParams ?: return false
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart = BubblePosition(event.rawX.toInt(), event.rawY.toInt(), event.eventTime)
                paramsStartX = params.x
                paramsStartY = params.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val start = touchStart ?: return false
                // The bubble follows the finger by the distance moved since it went down.
                params.x = paramsStartX + event.rawX.toInt() - start.rawX
                params.y = paramsStartY + event.rawY.toInt() - start.rawY
                windowManager?.updateViewLayout(bubbleView, params)
                return true
            }
            MotionEvent.ACTION_UP -> {
                val start = touchStart ?: return false
                touchStart = null
                val end = BubblePosition(event.rawX.toInt(), event.rawY.toInt(), event.eventTime)
                if (isTap(start, end)) {
                    v?.performClick()
                } else {
                    // A drag keeps the bubble's new place, also for the next time it is shown.
                    SharedPrefs.saveInt(this, SharedPrefs.KEY_BUBBLE_X_POSITION, params.x)
                    SharedPrefs.saveInt(this, SharedPrefs.KEY_BUBBLE_Y_POSITION, params.y)
                }
                return true
            }
        }
        return false
    }

    /**
     * A tap moves less than the touch slop and is shorter than a long press.
     */
    private fun isTap(start: BubblePosition, end: BubblePosition): Boolean {
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        return Math.abs(end.rawX - start.rawX) < slop && Math.abs(end.rawY - start.rawY) < slop &&
                end.eventTime - start.eventTime < ViewConfiguration.getLongPressTimeout()
    }

    /**
     * Removes the bubble from the windowManager; a second call does nothing.
     */
    private fun closeView() {
        if (bubbleView != null) {
            windowManager?.removeView(bubbleView)
            bubbleView = null
        }
    }

    override fun onDestroy() {
        closeView()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * The bubble looks as in OCR mode; ScreenReaderActivity sets it while it is shown.
 */
fun enableBubbleOcrMode(context: Context) {
    val intent = Intent(context, IntoWordsBubbleService::class.java)
    intent.putExtra(IntoWordsBubbleService.BUBBLE_MODE_KEY, IntoWordsBubbleService.OCR_MODE)
    context.startService(intent)
}

/**
 * The bubble looks as in standard mode again.
 */
fun enableBubbleStandardMode(context: Context) {
    val intent = Intent(context, IntoWordsBubbleService::class.java)
    intent.putExtra(IntoWordsBubbleService.BUBBLE_MODE_KEY, IntoWordsBubbleService.STANDARD_MODE)
    context.startService(intent)
}
