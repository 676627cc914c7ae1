/*
 * Receives a broadcast and, for any action except a Bluetooth ACL connect, asks the app's music
 * service, if there is one, to pause as on an unplug.
 */
package com.galronor.radioonlineworld.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.radioonlineworld.Common;

/**
 * Pauses playback when a Bluetooth device disconnects.
 */
public class BluetoothBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Common app = (Common) context.getApplicationContext();
        if (!"android.bluetooth.device.action.ACL_CONNECTED".equals(intent.getAction())
                && app.getMusicService() != null) {
            app.getMusicService().pauseOnUnplug();
        }
    }
}
