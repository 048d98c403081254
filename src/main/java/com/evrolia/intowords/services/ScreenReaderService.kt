package com.evrolia.intowords.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the bubble issue.
class ScreenReaderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
