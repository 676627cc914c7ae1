/*
 * Handles the action intents sent from the playback notification by matching the action string and
 * calling the music service obtained from Common: PAUSE toggles playback and STOP stops the
 * service.
 */
package com.galronor.radioonlineworld.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galronor.radioonlineworld.Common;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(final Context context, Intent intent) {

        app = (Common) context.getApplicationContext();

        // Any exception, for example from a null action or an unavailable service, is logged here
        // and does not escape onReceive.
        try {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.galronor.radioonlineworld.tools.NEXT")) {

            } else if (action.equalsIgnoreCase("com.galronor.radioonlineworld.tools.PAUSE")) {
                app.getMusicService().togglePlayPause();
            } else if (action.equalsIgnoreCase("com.galronor.radioonlineworld.tools.PREVIOUS")) {

            } else if (action.equalsIgnoreCase("com.galronor.radioonlineworld.tools.STOP")) {
                app.getMusicService().stopSelf();
            }

        } catch (Exception e) {

            Log.e("onReceive", e.getMessage());

        }

    }

}
