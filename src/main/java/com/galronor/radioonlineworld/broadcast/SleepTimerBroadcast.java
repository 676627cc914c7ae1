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
            // The timer minutes are applied only while the service runs, so a broadcast arriving
            // without it is ignored.
            if(app.isServiceRunning()) {
                int minutes = intent.getIntExtra("ACTION_SLEEP_TIMER", 0);
                app.setSleepTimerMinutes(minutes);
                app.getMusicService().updateSleepTimer();
            }
        }
    }

}
