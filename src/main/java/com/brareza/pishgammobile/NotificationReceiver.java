/*
 * Logs the "action" string extra of every broadcast it receives through GC.monitorLog and does
 * nothing else.
 */
package com.brareza.pishgammobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brareza.pishgammobile.customclasses.GC;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GC.monitorLog("action: " + intent.getStringExtra("action") );
    }
}
