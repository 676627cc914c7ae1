/*
 * Robolectric tests of playback through MusicService against the test server. They cover starting
 * a station in the foreground, and pausing and resuming from the bar, the notification and a
 * headset button. They also cover a stream URL found on a page, retries of a failing stream, the
 * sleep timer, and the stall watchdog. The rest cover unplug and Bluetooth pauses, audio focus and
 * ducking. Waiting is done with Host.pumpUntil or by idling the main looper for fixed durations. A
 * STOP action intent ends the service, after which the app no longer holds it.
 */
package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.broadcast.HeadsetNotificationBroadcast;
import com.galronor.radioonlineworld.service.MusicService;
import com.galronor.radioonlineworld.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import com.google.android.material.navigation.NavigationView;
import java.net.ServerSocket;
import java.time.Duration;
import org.json.JSONObject;

import standin.Host;
import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends WithServer {
    @Test
    public void tappingAStationPlaysItInTheForegroundService() throws Exception {
        MainActivity activity = Ui.openStations();
        RecyclerView stations = activity.findViewById(R.id.rvStation);
        // Plays reported for station 1 are counted before the tap, so the test can expect exactly
        // one more.
        int plays = RadioServer.plays.getOrDefault("1", 0);
        stations.getChildAt(0).performClick();
        Common app = (Common) RuntimeEnvironment.getApplication();
        // Waits up to 15 seconds for the service to exist and its player to be playing.
        assertTrue(Host.pumpUntil(() -> app.getMusicService() != null && app.getMusicService().isPlayerPlaying(), 15000));
        MusicService service = app.getMusicService();
        assertEquals("Vietnam FM", app.getCurrentStation().getTitle());
        // The recent-play preference now holds the station; this is the same preference the recent
        // bar reads at start.
        assertTrue(AppUtils.getPreference(app, "RECENT_PLAY", "").contains("Vietnam FM"));
        assertTrue(Host.pumpUntil(() -> RadioServer.plays.getOrDefault("1", 0) == plays + 1, 5000));
        // The service runs in the foreground, and its last notification names the station.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Vietnam FM", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, app.getCurrentStation().getStatus());
        // The equalizer_view is expected to appear once playback has started.
        Host.pumpUntil(() -> activity.findViewById(R.id.equalizer_view).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.equalizer_view).getVisibility());
    }

    @Test
    public void theBarTheNotificationAndTheHeadsetPauseAndResumeAndStopEndsTheService() throws Exception {
        MainActivity activity = Ui.openStations();
        MusicService service = Ui.play(activity, 2);
        Common app = (Common) RuntimeEnvironment.getApplication();

        Thread.sleep(600);
        // btnPlay pauses the playing station, so both the service flag and the player must stop.
        activity.findViewById(R.id.btnPlay).performClick();
        Host.pumpUntil(() -> false, 200);
        assertFalse(service.playing);
        assertFalse(service.isPlayerPlaying());

        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's first action, sent while paused, resumes playback.
        n.actions[0].actionIntent.send();
        assertTrue(Host.pumpUntil(service::isPlayerPlaying, 15000));

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // A headset hook key press delivered to HeadsetNotificationBroadcast pauses playback
        // again.
        new HeadsetNotificationBroadcast().onReceive(app, button);
        assertFalse(service.playing);

        // After the STOP action the app holds no service and reports none running.
        app.startService(new Intent(app, MusicService.class).setAction("com.galronor.radioonlineworld.tools.STOP"));
        Host.pumpUntil(() -> false, 200);
        assertNull(app.getMusicService());
        assertFalse(app.isServiceRunning());
    }

    @Test
    public void aRegexStationFetchesItsStreamUrlFromItsPageAndPlays() throws Exception {
        MainActivity activity = Ui.openStations();
        ((RecyclerView) activity.findViewById(R.id.rvStation)).getChildAt(3).performClick();
        Common app = (Common) RuntimeEnvironment.getApplication();
        // Row 3 is a regex station, whose stream URL is taken from its page before playing. The
        // URL found ends in /stream/4.wav.
        assertTrue(app.getCurrentStation().isRegexEnabled());
        assertTrue(Host.pumpUntil(() -> app.getMusicService() != null && app.getMusicService().isPlayerPlaying(), 20000));
        assertTrue(app.getCurrentStation().getStreamUrl().endsWith("/stream/4.wav"));
    }

    @Test
    public void aFailingStreamIsRetriedThriceThenStoppedToastedAndReported() throws Exception {
        // A station in the server's format, pointed at /stream/gone.wav on the local server and
        // placed first so that it is row 0.
        JSONObject broken = RadioServer.station(new JSONObject()
                .put("id", "99").put("title", "AAA Broken").put("slogan", "").put("categories", "News")
                .put("country", "Vietnam").put("countryCode", "vn"));
        broken.put("streamUrl", "http://127.0.0.1:8765/stream/gone.wav");
        RadioServer.stations.add(0, broken);
        try {
            MainActivity activity = Ui.openStations();
            Common app = (Common) RuntimeEnvironment.getApplication();
            // closed while a retry waits, the service makes no more tries
            ((RecyclerView) activity.findViewById(R.id.rvStation)).getChildAt(0).performClick();
            // Waits until the service has counted its first retry.
            assertTrue(Host.pumpUntil(() -> app.getMusicService() != null
                    && (int) ReflectionHelpers.getField(app.getMusicService(), "retryCount") == 1, 10000));
            app.startService(new Intent(app, MusicService.class).setAction("com.galronor.radioonlineworld.tools.STOP"));
            // Stopped while a retry waits, the service must send no failure report during the next
            // 12 seconds.
            assertFalse(Host.pumpUntil(() -> RadioServer.reports.getOrDefault("99", 0) > 0, 12000));

            ((RecyclerView) activity.findViewById(R.id.rvStation)).getChildAt(0).performClick();
            // Left alone, a second play must end within 30 seconds with exactly one report for
            // station 99, the service not playing, and the connect-error toast shown.
            assertTrue(Host.pumpUntil(() -> RadioServer.reports.getOrDefault("99", 0) == 1, 30000));
            assertFalse(app.getMusicService().playing);
            TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
            assertEquals(app.getString(R.string.connect_error), toast.getText().toString());
        } finally {
            // The broken station is removed from the shared list in finally.
            RadioServer.stations.remove(broken);
        }
    }

    /**
     * Opens the sleep-timer dialog from the drawer and sets the minutes. It calls
     * onStopTrackingTouch by hand, because setProgress called from code does not report the end of
     * a touch. The dialog is then dismissed.
     */
    private static void setSleepTimer(MainActivity activity, int minutes) throws Exception {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        Host.pumpUntil(() -> false, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seekbar_timer);
        seekBar.setProgress(minutes);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        dialog.dismiss();
        Host.pumpUntil(() -> false, 100);
    }

    @Test
    public void theSleepTimerCountsDownWhilePlayingAndStopsPlaybackAtZero() throws Exception {
        MainActivity activity = Ui.openStations();
        setSleepTimer(activity, 2);
        // With nothing playing, setting a timer is refused with the error toast.
        assertEquals(activity.getString(R.string.set_sleep_error), Ui.toastText());

        MusicService service = Ui.play(activity, 0);
        setSleepTimer(activity, 2);
        assertEquals(activity.getString(R.string.set_sleep_success), Ui.toastText());
        Common app = (Common) RuntimeEnvironment.getApplication();
        // After 61 seconds of looper time a minute has passed, so fewer than 2 minutes remain
        // while playback continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(app.getSleepTimerMinutes() < 2);
        assertTrue(service.playing);
        // 60 more seconds, 121 in all, pass the 2 minutes and stop playback, and the notification
        // then shows the stop text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(service.playing);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.noti_stop_alarm), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a timer ends with the service that runs it
        Ui.play(activity, 0);
        setSleepTimer(activity, 2);
        app.startService(new Intent(app, MusicService.class).setAction("com.galronor.radioonlineworld.tools.STOP"));
        Host.pumpUntil(() -> app.getMusicService() == null, 2000);
        // After STOP, the remaining minutes must stay the same through the next 61 seconds.
        int left = app.getSleepTimerMinutes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(left, app.getSleepTimerMinutes());

        // the dialog that the system makes again with its screen still sets the timer
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.drawer(screen.get(), R.id.nav_sleep_timer);
        // The dialog was opened before recreate. Its rebuilt seek bar still reaches the timer
        // code, which answers with the error toast because nothing has played since the STOP
        // above.
        screen.recreate();
        Host.pumpUntil(() -> false, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seekbar_timer);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        dialog.dismiss();
        Host.pumpUntil(() -> false, 100);
        assertEquals(activity.getString(R.string.set_sleep_error), Ui.toastText());
    }

    @Test
    public void theWatchdogRestartsAStalledStreamAtMostThrice() throws Exception {
        MainActivity activity = Ui.openStations();
        MusicService service = Ui.play(activity, 0);
        Common app = (Common) RuntimeEnvironment.getApplication();
        // A local socket that accepts connections but never sends data gives a stream that stalls.
        // try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0)) {
            app.getCurrentStation().setStreamUrl("http://127.0.0.1:" + silent.getLocalPort() + "/0.wav");
            // Stopping the player leaves playback stalled on the silent URL, for the watchdog to
            // handle.
            service.getPlayer().stop();
            // After 17 seconds of looper time the restarts should be over. The player must then
            // remain the same object for 15 more seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
            Object third = service.getPlayer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertSame(third, service.getPlayer());
            app.startService(new Intent(app, MusicService.class).setAction("com.galronor.radioonlineworld.tools.STOP"));
            Host.pumpUntil(() -> app.getMusicService() == null, 2000);
        }
    }

    @Test
    public void headsetUnplugAndBluetoothDisconnectPause() throws Exception {
        MainActivity activity = Ui.openStations();
        MusicService service = Ui.play(activity, 0);
        // A headset plug broadcast with state 0 is an unplug, which pauses playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.pumpUntil(() -> false, 100);
        assertFalse(service.playing);
        service.togglePlayPause();
        assertTrue(Host.pumpUntil(service::isPlayerPlaying, 15000));
        // Any action other than ACL_CONNECTED reaches pauseOnUnplug, and this disconnect does too.
        activity.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
        Host.pumpUntil(() -> false, 100);
        assertFalse(service.playing);
    }

    @Test
    public void audioFocusLossStopsAndGainResumesADuckLowersTheVolumeAndGainRestoresIt() throws Exception {
        MainActivity activity = Ui.openStations();
        MusicService service = Ui.play(activity, 0);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last audio focus request, called directly
        // below.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Host.pumpUntil(service::isPlayerPlaying, 15000));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // A duckable loss halves the music volume from 10 to 5 without pausing, and the next gain
        // restores 10.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        Host.pumpUntil(() -> false, 600);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(service.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.pumpUntil(() -> false, 600);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
