package com.galronor.radioonlineworld.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.radioonlineworld.Common;

public class SleepTimerBroadcast extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(final Context context, Intent intent) {

        app = (Common) context.getApplicationContext();

        String action = intent.getAction();

        // The extra shares its key name with the action string.
        if ("ACTION_SLEEP_TIMER".equals(action)) {
            // The timer position is applied only while playing, so a broadcast arriving when
            // stopped is ignored.
            if(app.isPlaying()) {
                int position = intent.getIntExtra("ACTION_SLEEP_TIMER", 0);
                app.setPosition(position);
                app.getMusicService().updateSleepTimer();
            }
        }
    }

}
