/*
 * Starts CopyManagerService on any broadcast it receives; the service registers its clipboard
 * listener once, so repeated starts add no listeners.
 */
package com.evrolia.intowords.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrolia.intowords.services.CopyManagerService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CopyManagerService.class));
    }
}
