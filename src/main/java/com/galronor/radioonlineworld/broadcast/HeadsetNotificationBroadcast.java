package com.galronor.radioonlineworld.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galronor.radioonlineworld.Common;

public class HeadsetNotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Common app = (Common) context.getApplicationContext();
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && (intent.getExtras() != null)) {

            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // Only the key-down half of a press is handled, so one press never toggles twice.
            if (event != null)
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

            // A null key event is skipped, so no action is taken when the extra is missing.
            if (event != null) {
                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // When nothing is playing a press starts the music service; otherwise the
                        // same keys all toggle the current playback.
                        if (!app.isPlaying())
                            app.startMusicService();
                        else
                            app.getMusicService().togglePlayPause();
                        break;
                    // Next and previous only query the playing state and change nothing.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        app.isPlaying();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        app.isPlaying();
                        break;
                }
            }
        }
    }
}
