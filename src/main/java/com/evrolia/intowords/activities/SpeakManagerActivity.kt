/*
 * Takes the text chosen in the system text-selection menu (Intent.EXTRA_PROCESS_TEXT), passes it
 * to SpeakActivity.startCopyActivity, and closes at once without showing its own screen.
 */
package com.evrolia.intowords.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

class SpeakManagerActivity : AppCompatActivity() {

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val selectedText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
        if (selectedText != null) {
            SpeakActivity.startCopyActivity(this, selectedText.toString())
        }
        finish()
    }



}
