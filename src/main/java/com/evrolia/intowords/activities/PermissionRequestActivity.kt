/*
 * Activity that gets one permission and then starts the matching service. The int extra under
 * REQUEST_TYPE_KEY chooses screen capture, overlay for the bubble, or overlay for the dictionary,
 * and any other value is treated as a lookup if EXTRA_PROCESS_TEXT text came with it. Overlay
 * requests go through handleOverlayPermission, which either opens the system settings screen or
 * goes straight to accessGranted. Answers from both system requests come back in onActivityResult,
 * and every path ends by finishing the activity.
 */
package com.evrolia.intowords.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.evrolia.intowords.R
import com.evrolia.intowords.services.DictionaryService
import com.evrolia.intowords.services.IntoWordsBubbleService
import com.evrolia.intowords.services.enableBubbleStandardMode
import com.evrolia.intowords.services.ScreenReaderService

class PermissionRequestActivity : AppCompatActivity() {

    /**
     * Text to look up, taken from EXTRA_PROCESS_TEXT; it may be null, and accessGranted passes it
     * to DictionaryService as "dictionaryText".
     */
    private var searchString: CharSequence? = ""
    /**
     * Request type read from the launching intent; it is 0 when the extra is missing, which takes
     * the else branch.
     */
    var action: Int = 0

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for permission to capture screen content
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        action = intent.getIntExtra(REQUEST_TYPE_KEY, 0)
        when (action) {
            REQUEST_SCREENSHOT_PERMISSION -> startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREENSHOT_PERMISSION)
            REQUEST_BUBBLE_PERMISSION -> handleOverlayPermission()
            REQUEST_DICTIONARY_PERMISSION -> {
                searchString = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                handleOverlayPermission()
            }
            else -> {
                // An unknown type goes ahead only if text was supplied; otherwise the activity
                // closes at once.
                searchString = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
                if (searchString != null)
                    handleOverlayPermission()
                else
                    this.finish()
            }
        }
    }

    private fun handleOverlayPermission() {
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + packageName) )
                // The answer arrives in onActivityResult under REQUEST_OVERLAY_PERMISSION.
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION)
            } else {
                accessGranted()
            }
        } else {
            accessGranted()
        }
    }

    private fun accessGranted() {
        //start service
        val serviceIntent: Intent
        // Only the bubble request starts the bubble service; the dictionary and unknown types
        // start DictionaryService with the text.
        if (action == REQUEST_BUBBLE_PERMISSION) {
            serviceIntent = Intent(this, IntoWordsBubbleService::class.java)
        } else {
            serviceIntent = Intent(this, DictionaryService::class.java)
            serviceIntent.putExtra("dictionaryText", searchString)
        }
        startService(serviceIntent)
        finish()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On approval, the result code and data are passed on to ScreenReaderService; if the user
        // refuses, the bubble falls back to standard mode.
        if (requestCode == REQUEST_SCREENSHOT_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                //we got permission
                val serviceIntent = Intent(this, ScreenReaderService::class.java)
                serviceIntent.putExtra("resultCode", resultCode)
                serviceIntent.putExtra("resultData", data)
                serviceIntent.putExtra("screenReadPermission", true)
                startService(serviceIntent)
            } else {
                //no screen read permissions
                enableBubbleStandardMode(this)
            }
        }

        if (requestCode == REQUEST_OVERLAY_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The settings screen returns no useful result code, so the permission is checked
            // again here.
            if (!Settings.canDrawOverlays(this)) { // SYSTEM_ALERT_WINDOW permission not granted...
                Toast
                    .makeText(this, R.string.popup_dictionary_denied, Toast.LENGTH_LONG).show()
                finish() //app was denied drawOverlay permission
            } else {
                accessGranted()
            }
        }

        finish()
    }

    companion object {
        const val REQUEST_SCREENSHOT_PERMISSION = 1
        const val REQUEST_BUBBLE_PERMISSION = 2
        const val REQUEST_DICTIONARY_PERMISSION = 3
        const val REQUEST_TYPE_KEY = "requestTypeKey"
        /**
         * Private because only this activity makes the overlay request; the other constants are
         * public so launching code can build the intent.
         */
        private const val REQUEST_OVERLAY_PERMISSION = 4
    }

}
