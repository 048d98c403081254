/*
 * Watches the system clipboard and, while this app's keyboard is selected, opens SpeakActivity
 * with newly copied text. onStartCommand registers one primary-clip listener on first start. The
 * listener takes the first clip item's text and asks isNewCopying whether it differs from the last
 * copy or enough time has passed. It then records the text and time in two fields that the
 * listener and isNewCopying share. A bound client gets this instance through CopyManagerBinder.
 */
package com.evrolia.intowords.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evrolia.intowords.activities.SpeakActivity;
import com.evrolia.intowords.util.MvLog;
import com.evrolia.intowords.util.Utility;

public class CopyManagerService extends Service {
    private CharSequence mPreviousCopiedText = null;
    /**
     * Milliseconds; the same text copied again within this window counts as a repeat.
     */
    private static final int MIN_TIME_BETWEEN_REPEATED_TEXT_COPY = 200;
    private long mPreviousTimeCopying = 0;
    private ClipboardManager mClipboard;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new CopyManagerBinder();

    /**
     * Binder handed to clients so they can reach this service directly.
     */
    public class CopyManagerBinder extends Binder {
        public CopyManagerService getService() {
            // Return this instance so clients can call public methods
            return CopyManagerService.this;
        }
    }

    /** method for clients */
    public String echo(String test) {
        return test;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mClipboard doubles as a started flag, so repeated start commands do not add more
        // listeners to the clipboard.
        if (mClipboard == null) {
            //If we haven't ever started this before, instantiate the clipboard
            mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            mPreviousCopiedText = null;
            mPreviousTimeCopying = 0;
            mClipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    if (Utility.isKeyboardSelected(getBaseContext())) {
                        ClipData clip = mClipboard.getPrimaryClip();
                        ClipData.Item copiedItem = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0) : null;
                        CharSequence text = copiedItem != null ? copiedItem.getText() : null;
                        if (text != null && text.length() > 0) {
                            if (isNewCopying(text)) {
                                SpeakActivity.startCopyActivity(CopyManagerService.this, text.toString());
                            } else {
                                MvLog.log("Clipboard text was not a new change");
                            }
                            // Recorded for repeats too, so a burst of identical copies each under
                            // 200 ms apart stays suppressed.
                            mPreviousTimeCopying = System.currentTimeMillis();
                            mPreviousCopiedText = text;
                        } else {
                            MvLog.log("Clipboard text was null or empty");
                        }
                    }
                }
            });
        }

        //Restart the service if it gets shut down
        return Service.START_STICKY;
    }

    /**
     * True when more than 200 ms passed since the last copy or the text differs. Example: the same
     * text 150 ms later gives false; 250 ms later gives true. With the initial time of 0, the
     * first copy always counts.
     */
    private boolean isNewCopying(CharSequence text) {
        return MIN_TIME_BETWEEN_REPEATED_TEXT_COPY < System.currentTimeMillis() - mPreviousTimeCopying ||
                !text.equals(mPreviousCopiedText);
    }
}
