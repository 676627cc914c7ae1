/*
 * Plays the current station's stream as a foreground service. startPlayback builds an ExoPlayer
 * for the station held by the Common application object, routes its audio sink through a tee that
 * feeds decoded PCM to the recorder, and attaches equalizer effects to the player's audio session.
 * Player events set a station status of 0 (stopped), 1 (connecting) or 2 (ready);
 * sendPlaybackState broadcasts it to the UI, refreshes the notification and arms a reconnect
 * watchdog. Error retries, audio focus changes, notification actions and the sleep timer all go
 * through the same start and stop methods. onCreate creates the handler, locks, receivers and ramp
 * state the rest relies on, and onDestroy undoes them.
 */
package com.galronor.radioonlineworld.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.broadcast.BluetoothBroadcast;
import com.galronor.radioonlineworld.broadcast.HeadsetNotificationBroadcast;
import com.galronor.radioonlineworld.broadcast.HeadsetPlugBroadcast;
import com.galronor.radioonlineworld.broadcast.SleepTimerBroadcast;
import com.galronor.radioonlineworld.equalizer.EqualizerManager;
import com.galronor.radioonlineworld.model.Mp3Recorder;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.AudioConfig;
import com.galronor.radioonlineworld.util.PlaybackProgress;
import com.galronor.radioonlineworld.util.ToastUtil;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONObject;

public class MusicService extends Service {
    /**
     * Set to this service in onCreate and used wherever a Context is needed, including inside the
     * anonymous player, Glide and audio sink classes.
     */
    private Context context;
    private Handler handler;
    private SimpleExoPlayer player;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private HeadsetPlugBroadcast headsetPlugReceiver;
    private HeadsetNotificationBroadcast mediaButtonReceiver;
    private BluetoothBroadcast bluetoothReceiver;
    private SleepTimerBroadcast sleepTimerReceiver;
    private CountDownTimer sleepTimer;
    private Common app;
    private Mp3Recorder recorder;
    /**
     * playing means playback is wanted, not that sound is coming out: startPlayback sets it before
     * the stream connects. reconnectCheck relies on that gap, restarting whenever playing is true
     * but isPlayerPlaying() is false. recording is cleared by stopPlayback, stopRecording and
     * releasePlayer, and selects the notification text and getRecordingLevel.
     */
    public boolean playing, recording;
    /**
     * Id of the station the retry budget belongs to. startPlayback compares it with the current
     * station to decide whether to reset retryCount and the stored sample rate.
     */
    private String lastStationId;
    private EqualizerManager equalizerHelper;
    public long startTime;
    /**
     * togglePlayPause posts this 30 minutes after a pause, and startPlayback removes it, so
     * resuming within that window keeps the service alive.
     */
    Runnable stopRunnable = () -> stopSelf();
    /**
     * Sent as the position extra in every state broadcast; nothing in this class changes it from
     * 0.
     */
    private int equalizerPos = 0;
    /**
     * Error retries used for the current station, capped at 3 by onPlayerError. It is reset on a
     * station change, in onCreate and when the user presses play.
     */
    private int retryCount = 0;
    /**
     * Restarts made by reconnectCheck since the stream was last ready; sendPlaybackState(2, ...)
     * resets it to 0.
     */
    private int reconnectAttempts = 0;
    private AudioManager audioManager;
    /**
     * Set only on a transient focus loss. A later AUDIOFOCUS_GAIN therefore resumes only playback
     * that focus handling stopped, never playback the user paused.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * Ramp state shared by the focus listener and the two fade runnables. It is created in
     * onCreate before focus is first requested, because the listener reads it on every callback.
     */
    private PlaybackProgress volumeRamp;
    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            // Fade-in step: raises the music stream volume by getStepUp() every 50 ms until it
            // reaches getTargetVolume(). After a duck, that is the volume from before the duck,
            // so a volume of 3 with a target of 7 climbs 4, 5, 6, 7 in about 200 ms.
            if (volumeRamp.getVolume() < volumeRamp.getTargetVolume()) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volumeRamp.getVolume() + volumeRamp.getStepUp(),
                        0);
                // The next step starts from the volume the system actually applied, not from the
                // stored value plus the step.
                volumeRamp.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handler.postDelayed(this, 50);
            }
        }
    };
    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fade-out step: lowers the volume by getStepDown() every 50 ms down to
            // getTargetVolume(). Ducking sets that floor to 5, so the loop does nothing when the
            // volume is already at 5 or below.
            if (volumeRamp.getVolume() > volumeRamp.getTargetVolume()) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volumeRamp.getVolume() - volumeRamp.getStepDown(),
                        0);
                volumeRamp.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Watchdog that runs every 5 s. Its re-post comes after startPlayback has already cleared this
     * callback, so checking continues while the new connection is still in progress. Three
     * restarts in a row without reaching the ready state (about 15 s) end the chain, and a ready
     * state re-arms it with the count back at 0.
     */
    private Runnable reconnectCheck = new Runnable() {
        @Override
        public void run() {
            if (reconnectAttempts < 3) {
                if (playing && player != null && !isPlayerPlaying()) {
                    reconnectAttempts++;
                    startPlayback(true);
                }
            }
            if (reconnectAttempts >= 3) {
                handler.removeCallbacks(reconnectCheck);
            } else {
                handler.postDelayed(this, 5000);
            }
        }
    };
    /**
     * Posted by onPlayerError after a 2 s or 3 s delay. startPlayback and stopPlayback both remove
     * it, so a user stop cancels a pending retry.
     */
    private Runnable retryPlayRunnable = new Runnable() {
        @Override
        public void run() {
            startPlayback(true);
        }
    };
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            try {
                if (playing) {
                    pausedByFocusLoss = true;
                    // Stops without releasing the player and sets playing to false.
                    // pausedByFocusLoss remembers that this stop was not the user's.
                    stopPlayback(false);
                }
                volumeRamp.setLooping(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // setDucked(true) marks a duck in progress. The next AUDIOFOCUS_GAIN sees this flag
            // and fades the volume back instead of restarting the stream.
            volumeRamp.setDucked(true);
            // Example: a duck at volume 12 steps 12, 11, ... 5 in seven 50 ms steps, and 12 is
            // kept as the volume to restore.
            volumeRamp.setTargetVolume(5);
            volumeRamp.setStepDown(1);
            volumeRamp.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeRamp.setVolumeBeforeDuck(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            handler.post(fadeOutRunnable);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // During a duck the stream kept playing, so gaining focus back only ramps the volume
            // up. It does not restart playback.
            if (volumeRamp.isDucked()) {
                volumeRamp.setTargetVolume(volumeRamp.getVolumeBeforeDuck());
                volumeRamp.setStepUp(1);
                volumeRamp.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handler.post(fadeInRunnable);
                volumeRamp.setDucked(false);
            } else {
                volumeRamp.setLooping(true);
                // Resumes only after a transient loss stopped playback; the flag is cleared
                // afterwards so one loss leads to at most one automatic restart.
                if (pausedByFocusLoss) {
                    startPlayback(false);
                    pausedByFocusLoss = false;
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss stops playback but leaves pausedByFocusLoss unset, so a later gain
            // does not resume it.
            if (playing) {
                stopPlayback(false);
            }
            volumeRamp.setLooping(false);
        }
    };

    /**
     * Builds the foreground notification from app.getCurrentStation(), which must not be null
     * here. updateNotification calls it first with bm null, then again with the station image once
     * Glide has loaded it.
     */
    private Notification buildNotification(boolean isSleepTimer, Bitmap bm) {
        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        activityIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        // Tapping the notification opens MainActivity with an extra flag that marks the launch as
        // coming from the notification.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, 0);
        int color = ContextCompat.getColor(context, R.color.notificationColorRed);

        String playPause = "Pause";
        int playPauseIcon = R.mipmap.exo_controls_play;
        if (playing) {
            playPause = "Play";
            playPauseIcon = R.mipmap.exo_controls_pause;
        }

        NotificationCompat.Action pauseAction = buildAction(playPauseIcon, playPause, "com.galronor.radioonlineworld.tools.PAUSE");
        NotificationCompat.Builder notiBuilder = null;
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notiBuilder = new NotificationCompat.Builder(this, ensureNotificationChannel());
        } else {
            notiBuilder = new NotificationCompat.Builder(this);
        }
        String stationName = app.getCurrentStation().getTitle();
        String infoLine = app.getCurrentStation().getSlogan();
        // The second line falls back from slogan to categories to country. The categories check
        // tests only for blank, so null categories stay null.
        if (infoLine == null || (infoLine != null && infoLine.trim().isEmpty())) {
            infoLine = app.getCurrentStation().getCategories();
        }
        if (infoLine != null && infoLine.trim().isEmpty()) {
            infoLine = app.getCurrentStation().getCountry();
        }
        // Each later check overrides the earlier text: connecting beats recording, and the sleep
        // timer text set below beats both. Example: if the timer fires during a recording, the
        // stop text is shown.
        if (app.getCurrentStation().getStatus() == 1) {
            infoLine = getString(R.string.noti_connecting);
        } else if (recording) {
            infoLine = getString(R.string.noti_recording);
        }
        if (bm != null) {
            // Uses the image's vibrant swatch, or the red default when the palette finds no
            // vibrant color.
            color = Palette.from(bm).generate().getVibrantColor(ContextCompat.getColor(context, R.color.notificationColorRed));
        }
        if (isSleepTimer){
            infoLine = getString(R.string.noti_stop_alarm);
        }
        notiBuilder.addAction(pauseAction);
        notiBuilder.setSmallIcon(R.drawable.r_radio_48_w);
        notiBuilder.setContentTitle(stationName);
        notiBuilder.setContentIntent(intent);
        notiBuilder.setContentText(infoLine);
        notiBuilder.setLargeIcon(bm);
        notiBuilder.setColor(color);
        notiBuilder.setColorized(true);

        // MediaStyle is applied on every device except those whose manufacturer string contains
        // the checked name and that run below API 23.
        if (!Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidx.media.app.NotificationCompat.MediaStyle viewStyle = null;
            // On API 19 and below a Close action is added, and the compact view shows both actions
            // by index (0 is play/pause, 1 is close). Later versions show only play/pause.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                notiBuilder.addAction(buildAction(R.drawable.ic_action_remove, "Close", "com.galronor.radioonlineworld.tools.STOP"));
                viewStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                viewStyle.setShowActionsInCompactView(new int[]{0, 1});
            } else {
                viewStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                viewStyle.setShowActionsInCompactView(new int[]{0});
            }
            notiBuilder.setStyle(viewStyle);
        }
        return notiBuilder.build();
    }

    /**
     * Returns an action whose PendingIntent restarts this service with intentAction, which
     * onStartCommand then handles. All actions share request code 1, but the system treats intents
     * with different actions as distinct, so the pause and stop PendingIntents do not replace each
     * other.
     */
    private NotificationCompat.Action buildAction(int icon, String title, String intentAction) {
        Intent pauseIntent = new Intent(getApplicationContext(), MusicService.class);
        pauseIntent.setAction(intentAction);
        PendingIntent intent = PendingIntent.getService(getApplicationContext(), 1, pauseIntent, 0);
        return new NotificationCompat.Action.Builder(icon, title, intent).build();
    }

    /**
     * Picks the source class from the inferred content type. Any other type throws, and
     * startPlayback catches and logs that exception.
     */
    public static MediaSource createMediaSource(DataSource.Factory factory, Uri uri, String overrideExtension) {
        // With an empty override the type is inferred from the URI path. For example, .m3u8 maps
        // to HLS, .mpd to DASH, and a plain stream path maps to TYPE_OTHER, which is played
        // progressively.
        int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(factory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(factory).createMediaSource(uri);
            case C.TYPE_HLS:
                // These payload reader flags accept keyframes that are not IDR frames, skip the
                // H.264 track so only audio is extracted, and find access unit boundaries in the
                // stream.
                DefaultHlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                                | DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM
                                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS, true);
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(factory);
                hlsFactory.setExtractorFactory(extractorFactory);
                return hlsFactory.createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Broadcasts the state to the UI and, unless noNoti is set, refreshes the notification. Only
     * status 2 (ready) resets the reconnect counter and arms the watchdog; every other status
     * disarms it.
     */
    private void sendPlaybackState(int status, int pos, boolean noNoti) {
        sendBroadcast(new Intent("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI")
                    .putExtra("UPDATE_LOADING_AND_EQUALIZER_POS", pos)
                    .putExtra("UPDATE_LOADING_AND_EQUALIZER_STATUS", status));
        if (!noNoti) {
            updateNotification(false);
        }
        if (status == 2) {
            reconnectAttempts = 0;
            handler.removeCallbacks(reconnectCheck);
            // Removing before posting keeps repeated ready events from starting parallel watchdog
            // chains.
            handler.postDelayed(reconnectCheck, 5000);
        } else {
            handler.removeCallbacks(reconnectCheck);
        }
    }

    /**
     * Called only from onStartCommand, which has already checked that the action is not null. STOP
     * removes the foreground notification and ends the service, while PAUSE toggles playback.
     */
    private void handleAction(Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.galronor.radioonlineworld.tools.PAUSE")) {
            togglePlayPause();
        } else if (intent.getAction().equalsIgnoreCase("com.galronor.radioonlineworld.tools.STOP")) {
            stopPlayback(false);
            stopForeground(true);
            stopSelf();
        }
    }

    private String ensureNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This runs on every notification build. Creating a channel with an id that already
            // exists does not add a second channel. The same number is used as the notification id
            // in updateNotification.
            NotificationChannel channel = new NotificationChannel(String.valueOf(888888), getResources().getString(R.string.app_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return String.valueOf(888888);
    }

    private void startSleepTimer() {
        // app.getSleepTimerMinutes() is the remaining time in minutes. onTick fires once a minute
        // and decrements it, so the stored value counts down with the timer. Example: 15 gives a
        // 900000 ms timer.
        sleepTimer = new CountDownTimer(app.getSleepTimerMinutes() * 60 * 1000, 1000 * 60) {

            // stopPlayback(true) skips its own notification refresh and stopForeground, so that
            // only the sleep text notification from updateNotification(true) is posted. Because
            // playing is false by then, no station image is loaded.
            public void onFinish() {
                if (playing) {
                    stopPlayback(true);
                    updateNotification(true);
                }
            }

            public void onTick(long millisUntilFinished) {
                app.setSleepTimerMinutes(app.getSleepTimerMinutes() -1);
            }
        }.start();
    }

    private void registerSleepTimerReceiver() {
        // Listens for the plain action string "ACTION_SLEEP_TIMER"; the receiver is unregistered
        // in onDestroy.
        IntentFilter filter = new IntentFilter("ACTION_SLEEP_TIMER");
        sleepTimerReceiver = new SleepTimerBroadcast();
        registerReceiver(sleepTimerReceiver, filter);
    }

    /**
     * Returns true only if focus is granted. Later focus changes reach audioFocusListener.
     */
    private boolean requestAudioFocus() {
        return audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void sendUiUpdate() {
        // Tells the now-playing UI to refresh its play/pause state. The extra carries no state,
        // only the request to refresh.
        sendBroadcast(new Intent("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI")
                .putExtra("com.galronor.radioonlineworld.tools.PLAY_PAUSE", true));
    }

    /**
     * Called from onDestroy. It stops and releases the player, clears both flags, resets the
     * station status and broadcasts status 0.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            playing = recording = false;
            if (app.getCurrentStation() != null) {
                app.getCurrentStation().setStatus(0);
            }
            sendPlaybackState(0, equalizerPos, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.app = (Common)getApplicationContext();
        // Marks the service as running as soon as it exists, before any stream connects.
        app.setServiceRunning(true);
        // Created on the main thread, so the fade, watchdog and retry runnables all run there.
        handler = new Handler();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MusicService.class.getName());
        // Non-reference-counted, so one release in onDestroy frees the lock however often acquire
        // ran. The partial wake lock keeps the CPU running with the screen off, and the
        // high-performance Wi-Fi lock keeps the network up.
        wakeLock.setReferenceCounted(false);
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WIFI_SERVICE");
        wifiLock.setReferenceCounted(false);
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        registerHeadsetReceivers();
        registerSleepTimerReceiver();
        // Registers this instance with the application object so that other components can reach
        // it.
        app.setMusicService(this);
        mediaButtonReceiver = new HeadsetNotificationBroadcast();
        registerReceiver(mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        // audioManager and volumeRamp must be set before requestAudioFocus, because focus
        // callbacks use both.
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volumeRamp = new PlaybackProgress();
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, HeadsetNotificationBroadcast.class));
        retryCount = 0;
        // Playback starts automatically only if focus is granted and a station is already
        // selected.
        if (requestAudioFocus()) {
            if (app.getCurrentStation() != null) {
                startPlayback(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        app.setServiceRunning(false);
        sendUiUpdate();
        // Unregisters the four receivers that onCreate registered, then releases the locks taken
        // there.
        unregisterReceiver(headsetPlugReceiver);
        unregisterReceiver(mediaButtonReceiver);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(sleepTimerReceiver);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        releasePlayer();
        // A pending retry, the watchdog and the sleep timer end with the service.
        handler.removeCallbacksAndMessages(null);
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, HeadsetNotificationBroadcast.class));
        volumeRamp.setLooping(false);
        // Abandoning focus stops further focus callbacks after the player is gone.
        audioManager.abandonAudioFocus(audioFocusListener);
        app.setMusicService(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands arrive from the notification actions. Close always stops; any other command is
        // ignored when audio focus is refused.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("com.galronor.radioonlineworld.tools.STOP") || requestAudioFocus()) {
                handleAction(intent);
            }
        }
        // Not sticky: if the system kills the service, it is not recreated with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * While recording, recorder must have been set through setRecorder.
     */
    public int getRecordingLevel() {
        return recording ? recorder.volumeLevel : 0;
    }

    public void setRecorder(Mp3Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Tears down any previous player and effects, builds a new player for the current station and
     * starts preparing it. Progress arrives through the listener: ready sets status 2, and errors
     * schedule retries through retryPlayRunnable. Passing isRetry true keeps an active recording
     * going across the reconnect.
     */
    public void startPlayback(boolean isRetry) {
        try {
            // Clearing the pending stop, watchdog and retry first ensures that only this attempt
            // is live.
            handler.removeCallbacks(stopRunnable);
            handler.removeCallbacks(reconnectCheck);
            handler.removeCallbacks(retryPlayRunnable);
            // Without a station nothing is started and playing keeps its previous value.
            if (app.getCurrentStation() == null) {
                return;
            }
            app.getCurrentStation().setStatus(0);
            // Set before connecting so the watchdog and focus handling treat playback as wanted
            // during the connecting phase.
            playing = true;
            if (player != null) {
                if (isPlayerPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
                // The effects are bound to the old player's audio session, so they are released
                // with it. The session listener below creates new ones for the new session.
                if (equalizerHelper != null) {
                    if (equalizerHelper.getEqualizer() != null) {
                        equalizerHelper.getEqualizer().release();
                    }
                    if (equalizerHelper.getBassBoost() != null) {
                        equalizerHelper.getBassBoost().release();
                    }
                    if (equalizerHelper.getLoudnessEnhancer() != null) {
                        equalizerHelper.getLoudnessEnhancer().release();
                    }
                    if (equalizerHelper.getVirtualizer() != null) {
                        equalizerHelper.getVirtualizer().release();
                    }
                    equalizerHelper = null;
                }
            }
            // The retry budget and the stored sample rate are reset only when the station changes,
            // so repeated retries of the same station share the limit of 3.
            if (!app.getCurrentStation().getId().equals(lastStationId)) {
                retryCount = 0;
                lastStationId = app.getCurrentStation().getId();
                app.getCurrentStation().setSampleRate(0);
            }
            // Uses a 15 s connect timeout and a 15 s read timeout, and passes true so that
            // redirects between http and https are followed.
            DefaultHttpDataSourceFactory hdf = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "1.0.3"),
                    null,
                    15000,
                    15000,
                    true);
            // Wraps the HTTP factory so that non-network URIs can also be opened.
            DefaultDataSourceFactory dsf = new DefaultDataSourceFactory(context, null, hdf);

            // The tee passes audio through unchanged and hands each decoded buffer to the sink
            // below before it reaches the output.
            TeeAudioProcessor teeProcessor = new TeeAudioProcessor(new TeeAudioProcessor.AudioBufferSink() {
                @Override
                public void flush(int sampleRateHz, int channelCount, int encoding) {
                    // The state listener below stores the same when the channel count is still 0.
                    app.getCurrentStation().setChannelCount(channelCount);
                    app.getCurrentStation().setSampleRate(sampleRateHz);
                }

                @Override
                public void handleBuffer(ByteBuffer buffer) {
                    // hands the decoded PCM to the recorder while a recording runs
                    if (recorder != null && recorder.recording) {
                        // Copies the buffer's remaining bytes into an array for encodeChunk.
                        // Nothing is copied unless a recorder is attached and recording.
                        int limit = buffer.remaining();
                        final byte[] temp = new byte[limit];
                        buffer.get(temp);
                        recorder.encodeChunk(temp, temp.length);
                    }
                }
            });

                // Sets up the tee with the first entry of AudioConfig.sampleRates and 16-bit PCM
                // before the player is built.
                teeProcessor.configure(new AudioProcessor.AudioFormat(AudioConfig.sampleRates[0],AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT));
                // Overriding buildAudioSink puts the tee into the sink's processor chain, so every
                // decoded buffer passes through it.
                DefaultRenderersFactory rf = new DefaultRenderersFactory(context) {
                    @Override
                    protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                        return new DefaultAudioSink(AudioCapabilities.getCapabilities(ctx), new AudioProcessor[]{teeProcessor});
                    }
                };

            player = new SimpleExoPlayer.Builder(context, rf).build();
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (player != null) {
                        Format format = player.getAudioFormat();
                        if (format != null) {
                            // Fills in channel count and sample rate from the player's format only
                            // if the tee has not already stored them.
                            if (app.getCurrentStation().getChannelCount() == 0) {
                                app.getCurrentStation().setChannelCount(format.channelCount);
                                app.getCurrentStation().setSampleRate(format.sampleRate);
                            }
                        }
                    }
                    // Only ready while playWhenReady is set counts as connected.
                    if (playWhenReady && (playbackState == Player.STATE_READY)) {
                        app.getCurrentStation().setStatus(2);
                        sendPlaybackState(2, equalizerPos, false);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Example: the first three errors (retryCount 0, 1 and 2) each schedule a
                    // retry, and the fourth error stops playback and reports the failure.
                    if (retryCount < 3) {
                        Log.e("setOnErrorListener", "retryError " + retryCount + ", what " + error.getMessage());
                        // For regex stations, a background thread fetches the alternate URL, takes
                        // the regex match as the new stream URL if it is not empty, and then
                        // schedules the retry. The retry is scheduled even if the lookup fails.
                        if (app.getCurrentStation() != null && app.getCurrentStation().isRegexEnabled()) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Matching lastStationId to the current station keeps the
                                        // retry from counting as a station change and resetting
                                        // retryCount.
                                        lastStationId = app.getCurrentStation().getId();
                                        String url = AppUtils.fetchRegexGroup(app.getCurrentStation().getAltStreamUrl(), app.getCurrentStation().getRegex());
                                        if (url != null && !url.isEmpty()) {
                                            app.getCurrentStation().setStreamUrl(url);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    handler.postDelayed(retryPlayRunnable, 2000);
                                }
                            }.start();
                        } else {
                            handler.postDelayed(retryPlayRunnable, 3000);
                        }
                        // The count is raised at once on the calling thread, before the lookup
                        // thread finishes.
                        retryCount++;
                    } else {
                        // Once the retries are used up, playback stops, an error toast is posted
                        // on the handler, and a background thread sends the station id and package
                        // name as JSON to the URL in R.string.checkUrl.
                        stopPlayback(false);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.makeColoredToast(getApplicationContext(),
                                        getString(R.string.connect_error),
                                        getResources().getColor(R.color.message_red),
                                        getResources().getColor(R.color.text_color_white),
                                        Toast.LENGTH_SHORT).show();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("id", app.getCurrentStation().getId());
                                            json.put("pk", getPackageName());
                                            AppUtils.postJson(getString(R.string.checkUrl), json.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }
                        });
                    }
                }

            });
            // This player makes its audio session when it is built, so the listener is also handed
            // the id at hand.
            AudioListener sessionListener = new AudioListener() {
                @Override
                public void onAudioSessionIdChanged(int audioSessionId) {
                    try {
                        // The audio session id is stored in app.audioSessionId and used to attach
                        // the effects.
                        app.audioSessionId = audioSessionId;
                        // Builds fresh effects for this session, and the startPlayback teardown
                        // releases them again.
                        equalizerHelper = new EqualizerManager(
                                app.audioSessionId,getApplicationContext());
                        if (equalizerHelper.isSupported()){
                            Equalizer equalizer = equalizerHelper.getEqualizer();
                            if (equalizer != null) {
                                if (equalizerHelper.isCustomPreset()) {
                                    // Custom mode sets up to 5 bands, as many as the device has.
                                    for (short i=0;i<5 && i<equalizer.getNumberOfBands();i++) {
                                        short pst = (short) equalizerHelper.getBandLevel(i);
                                        equalizer.setBandLevel(i, pst);
                                        Log.i("equalizer ",i + "=" + equalizerHelper.getBandLevel(i));
                                    }
                                } else {
                                    equalizer.usePreset((short)equalizerHelper.getPresetPosition());
                                    Log.i("equalizer usePreset","="+equalizerHelper.getPresetPosition());
                                }
                                equalizer.setEnabled(true);
                            }

                            if (equalizerHelper.getBassBoost() != null) {
                                // Example: a stored strength of 19 becomes 1000, the top of the 0
                                // to 1000 BassBoost range, and 10 becomes 526 after truncation.
                                // The virtualizer uses the same scale.
                                equalizerHelper.getBassBoost().setStrength((short)(equalizerHelper.getBassStrength() * (1000f / 19f)));
                                equalizerHelper.getBassBoost().setEnabled(true);
                                Log.i("equalizer bassBoost ",equalizerHelper.getBassBoost().getRoundedStrength() + "");
                            }
                            if (equalizerHelper.getVirtualizer() != null) {
                                equalizerHelper.getVirtualizer().setStrength((short)(equalizerHelper.getVirtualizerStrength() * (1000f / 19f)));
                                equalizerHelper.getVirtualizer().setEnabled(true);
                                Log.i("equalizer virtualizer ",equalizerHelper.getVirtualizer().getRoundedStrength()+"");
                            }
                            // LoudnessEnhancer needs API 19. A stored gain of 19 becomes a target
                            // of 3000 mB, and 10 becomes 1578.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && equalizerHelper.getLoudnessEnhancer() != null) {
                                equalizerHelper.getLoudnessEnhancer().setTargetGain((int)(equalizerHelper.getLoudnessGain() * (3000f / 19f)));
                                equalizerHelper.getLoudnessEnhancer().setEnabled(true);
                                Log.i("equalizer loudness ",equalizerHelper.getLoudnessEnhancer().getTargetGain()+"");
                            }
                        }

                    } catch (Exception e) {
                        Log.e("Equalizer Error", " = " + e.getMessage());
                    }
                }
            };
            player.addAudioListener(sessionListener);
            sessionListener.onAudioSessionIdChanged(player.getAudioSessionId());
            // Only a fresh start ends the recording, so the recorder keeps receiving buffers from
            // the new tee after a retry.
            if (!isRetry) {
                stopRecording();
            }
            // Status 1 is broadcast and the notification shows the connecting text until the
            // listener reports the stream ready.
            app.getCurrentStation().setStatus(1);
            sendPlaybackState(1, equalizerPos, false);
            sendUiUpdate();
            updateNotification(false);
            MediaSource audioSource = createMediaSource(dsf, Uri.parse(app.getCurrentStation().getStreamUrl()), "");
            // A finished stream starts over instead of ending.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setPlayWhenReady(true);
            // prepare runs in the background; the ready state or an error reaches the listener
            // added above.
            player.prepare(audioSource);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * When the stream is playing, the player is only stopped and kept; startPlayback releases it
     * later. Otherwise it is stopped, released and cleared. With noNoti true, both the
     * notification refresh and stopForeground are skipped so the caller can post its own
     * notification.
     */
    public void stopPlayback(boolean noNoti) {
        if (player != null && isPlayerPlaying()) {
            player.stop();
        } else if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        handler.removeCallbacks(retryPlayRunnable);
        playing = false;
        if (recording) {
            stopRecording();
        }
        recording = false;
        if (app.getCurrentStation() != null) {
            app.getCurrentStation().setStatus(0);
            sendPlaybackState(0, equalizerPos, noNoti);
            sendUiUpdate();
        }
        if (!noNoti) {
            // The service leaves the foreground but keeps the notification, which the user can
            // then dismiss.
            stopForeground(false);
        }
    }

    public Mp3Recorder getRecorder() {
        return recorder;
    }

    /**
     * startForeground posts the notification at once without an image, which keeps the service in
     * the foreground. If playing, Glide then loads the station image and the same id is posted
     * again with the image and its palette color.
     */
    public void updateNotification(boolean isSleepTimer) {
        startForeground(888888, buildNotification(isSleepTimer, null));
        if (playing){
            RequestBuilder<Bitmap> glide = Glide.with(context).asBitmap();
            glide.load(app.getCurrentStation().getImgUrl());
            glide.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    try {
                        Notification notification = buildNotification(isSleepTimer, resource);
                        NotificationManagerCompat.from(context).notify(888888, notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        }
    }

    /**
     * Stops playback on unplug unless the preference is turned off; it defaults to true.
     */
    public void pauseOnUnplug() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_key_pause_on_unplug", true)) {
            if (player != null && isPlayerPlaying()) {
                stopPlayback(false);
            }
        }
    }

    public boolean isPlayerPlaying() {
        // Playing means the player is ready and playWhenReady is set.
        return (player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
    }

    public void togglePlayPause() {
        if (!playing) {
            // A play from the user gets a fresh retry budget. A pause schedules stopSelf in 30
            // minutes, which the next startPlayback cancels.
            retryCount = 0;
            startPlayback(false);
        } else {
            handler.postDelayed(stopRunnable, 1000 * 30 * 60);
            stopPlayback(false);
        }
        sendUiUpdate();
    }

    public void registerHeadsetReceivers() {
        IntentFilter plugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetPlugReceiver = new HeadsetPlugBroadcast();
        registerReceiver(headsetPlugReceiver, plugFilter);

        IntentFilter bluetoothFilter = new IntentFilter();
        // Covers Bluetooth connect, disconnect request and disconnect events; both receivers are
        // unregistered in onDestroy.
        bluetoothFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        bluetoothReceiver = new BluetoothBroadcast();
        registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    public void updateSleepTimer() {
        // Any change cancels the running timer. A positive minute count then starts a new one from
        // the current value, while zero or less leaves no timer running.
        if (app.getSleepTimerMinutes() > 0) {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
            startSleepTimer();
        } else {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
        }
    }

    public void stopRecording() {
        // Does nothing unless a recorder is attached and active. Setting its recording flag false
        // first stops handleBuffer from passing more audio before release.
        if (recorder != null && recorder.recording) {
            recorder.recording = false;
            recorder.release();
            recording = false;
        }
    }
}
