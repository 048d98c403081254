/*
 * Takes a single screenshot for the screen reader from a capture grant passed in the start intent.
 * onStartCommand checks the grant, goes foreground with a notification and turns the grant into a
 * MediaProjection. takeScreenshot mirrors the display into an ImageReader. The first frame that
 * arrives is cropped, saved by openScreenReader and handed to ScreenReaderActivity, and then the
 * service stops itself. The three capture fields hold the only shared state; releaseCapture clears
 * them after the frame arrives and again in onDestroy, and a non-null mediaProjection marks a
 * capture in progress.
 */
package com.evrolia.intowords.services

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.evrolia.intowords.R
import com.evrolia.intowords.activities.ScreenReaderActivity

import java.io.File
import java.io.FileOutputStream

/**
 * Takes one screenshot through the MediaProjection granted to PermissionRequestActivity, saves it
 * and opens ScreenReaderActivity on it.
 */
class ScreenReaderService : Service() {

    /**
     * Non-null only while a capture runs; onStartCommand uses it to refuse a second start, and
     * releaseCapture sets it back to null.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    companion object {
        private const val NOTIFICATION_ID = 14
        private const val CHANNEL_ID = "screen_reader"
        /**
         * Fixed name in filesDir, so each screenshot overwrites the previous one.
         */
        private const val SCREENSHOT_FILE = "screenshot.png"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A capture already running is not started twice.
        if (mediaProjection != null) {
            return START_NOT_STICKY
        }
        // Only a start from a granted capture has the permission flag.
        if (intent?.getBooleanExtra("screenReadPermission", false) != true) {
            // Without the flag there is no grant to use; the service ends before it goes
            // foreground.
            stopSelf()
            return START_NOT_STICKY
        }

        // A media projection may only be used from a foreground service of that type.
        showNotification()

        val resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED)
        val resultData = intent.getParcelableExtra<Intent>("resultData")
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // A missing resultData or a refused token leaves the projection null, which the next check
        // handles.
        mediaProjection = if (resultData != null) projectionManager.getMediaProjection(resultCode, resultData) else null
        if (mediaProjection == null) {
            // Stops the service started in the foreground just above, after calling
            // enableBubbleStandardMode.
            enableBubbleStandardMode(this)
            stopSelf()
            return START_NOT_STICKY
        }
        takeScreenshot()
        return START_NOT_STICKY
    }

    private fun showNotification() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.screen_reader_channel),
                NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.screen_reader_notification))
            .build()
        // From Q the foreground type must name media projection; older versions have no type
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The screen is mirrored into an ImageReader of the screen's size; the first image that
     * arrives is the screenshot.
     */
    private fun takeScreenshot() {
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // The image listener, the projection callback and the virtual display all post to the main
        // thread, the same thread as onDestroy.
        val handler = Handler(Looper.getMainLooper())

        // A reader of the display's pixel size, RGBA to match the ARGB_8888 bitmap; at most two
        // images can be held, and only the first is used.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        reader.setOnImageAvailableListener({ availableReader ->
            val image = availableReader.acquireNextImage()
            if (image != null) {
                // Rows may be padded, so the bitmap is made as wide as a row and then cut.
                val plane = image.planes[0]
                // Worked example: width 1080, pixelStride 4, rowStride 4352 gives rowPadding 32
                // bytes. That is 8 extra pixels, so the bitmap below is 1088 wide before the crop.
                val rowPadding = plane.rowStride - plane.pixelStride * image.width
                val bitmap = Bitmap.createBitmap(image.width + rowPadding / plane.pixelStride, image.height,
                    Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(plane.buffer)
                image.close()
                // Crops off the padding columns so the result is exactly the display's width by
                // height.
                val screenshot = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                // Stops mirroring and detaches the listener before any further frame can call it
                // again.
                releaseCapture()
                openScreenReader(screenshot)
                // Leads to onDestroy, whose second releaseCapture finds every field already null.
                stopSelf()
            }
        }, handler)

        // Since Android 14 a callback must be registered before the capture starts.
        mediaProjection?.registerCallback(object : MediaProjection.Callback() {
            // Runs when the projection ends, whether the system ends it or releaseCapture stops
            // it.
            override fun onStop() {
                virtualDisplay?.release()
                virtualDisplay = null
            }
        }, handler)
        // AUTO_MIRROR copies the default display into the reader's surface, and every frame shown
        // there fires the listener above.
        virtualDisplay = mediaProjection?.createVirtualDisplay("IntoWordsScreenReader", width, height,
            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler)
    }

    private fun openScreenReader(screenshot: Bitmap) {
        val file = File(filesDir, SCREENSHOT_FILE)
        try {
            // A failed write deletes the file, but the activity below is still started with that
            // path.
            FileOutputStream(file).use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            // ScreenReaderActivity shows its error dialog when the image is not there.
            file.delete()
        }
        val intent = Intent(this, ScreenReaderActivity::class.java)
        intent.putExtra(ScreenReaderActivity.REQUEST_OPEN_KEY, true)
        intent.putExtra(ScreenReaderActivity.IMAGE_URL_KEY, file.absolutePath)
        // Needed because the activity is started from a Service context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Ends the capture; safe to call more than once.
     */
    private fun releaseCapture() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.setOnImageAvailableListener(null, null)
        imageReader?.close()
        imageReader = null
        mediaProjection?.stop()
        mediaProjection = null
    }

    override fun onDestroy() {
        releaseCapture()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
