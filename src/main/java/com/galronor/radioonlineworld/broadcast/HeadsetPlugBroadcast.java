package com.galronor.radioonlineworld.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.radioonlineworld.Common;

/**
 * Pauses playback when a headset is unplugged.
 */
public class HeadsetPlugBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Common app = (Common) context.getApplicationContext();
        // The sticky state delivered on registering is not an unplug.
        if (isInitialStickyBroadcast() || intent.getIntExtra("state", 1) != 0) return;
        // Only an explicit state 0 gets this far, since a missing "state" extra reads as 1,
        // plugged in. Without a music service there is nothing to pause.
        if (app.getMusicService() != null) {
            app.getMusicService().pauseOnUnplug();
        }
    }
}
