/*
 * Turns hardware media-button broadcasts into playback commands on the application's music
 * service. onReceive reads the KeyEvent from the intent extras and acts only on key-down events.
 * It then either starts the service or toggles play and pause, depending on whether Common reports
 * the service running.
 */
package com.galronor.radioonlineworld.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galronor.radioonlineworld.Common;

public class HeadsetNotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is cast to Common, which holds the service state and the control
        // calls used below.
        Common app = (Common) context.getApplicationContext();
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && (intent.getExtras() != null)) {

            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // A single press sends both a down and an up event; returning on anything but
            // ACTION_DOWN keeps one press from toggling twice.
            if (event != null)
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

            if (event != null) {
                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // When the music service is not running a press starts it; otherwise the
                        // same keys all toggle the current playback.
                        if (!app.isServiceRunning())
                            app.startMusicService();
                        else
                            app.getMusicService().togglePlayPause();
                        break;
                    // Next and previous only query whether the service runs and change nothing.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        app.isServiceRunning();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        app.isServiceRunning();
                        break;
                }
            }
        }
    }
}
