package com.evrolia.intowords.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the bubble issue.
class IntoWordsBubbleService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

fun enableBubbleOcrMode(context: Context) {}

fun enableBubbleStandardMode(context: Context) {}
