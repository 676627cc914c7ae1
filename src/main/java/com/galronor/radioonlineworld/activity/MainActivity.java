/*
 * Runs the app's main screen: a navigation drawer and nav graph above a now-playing bar whose
 * play, record, seek and VU-meter controls drive the shared music service reached through the
 * Common application object. updatePlaybackUi rebuilds that bar from the service's playing and
 * recording flags and the current station; onCreate, onResume and a broadcast receiver live
 * between onStart and onStop all call it. A record tap goes through recordWithAd, which may show
 * an interstitial first, then beginRecording and startRecording. After that, timeUpdater and
 * vuUpdater repost themselves on one Handler while the service is recording, and seekUpdater does
 * the same while a station flagged isRecord plays. All three runnables do work only while the
 * resumed flag, set in onResume and cleared in onPause, is true.
 */
package com.galronor.radioonlineworld.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.codekidlabs.storagechooser.Content;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.equalizer.MusicVisualizer;
import com.galronor.radioonlineworld.fragment.SleepTimerDialogFragment;
import com.galronor.radioonlineworld.fragment.ThemeDialogFragment;
import com.galronor.radioonlineworld.model.Mp3Recorder;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.AudioConfig;
import com.galronor.radioonlineworld.util.RecordingTimeEstimator;
import com.galronor.radioonlineworld.util.ToastUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles drawer item taps itself. onCreate installs this activity as the NavigationView listener
 * after the NavigationUI setup.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it outlives this activity instance. onCreate sets it when it stores a fresh URL
     * from launch extras, and onResume sets it after opening a stored URL, so onResume opens a
     * stored URL only while this is false.
     */
    public static boolean pendingUrlOpened = false;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private AppCompatButton playButton;
    private AppCompatButton recordButton;
    /**
     * True for 2 seconds after a back press at the root destination. A second press inside that
     * window finishes the activity.
     */
    private boolean exitPending = false;
    private ImageView albumArtView;
    private ImageView countryFlagView;
    private ImageView loveIconView;
    private TextView nowPlayingText;
    private TextView subtitleText;
    /**
     * The application object, cast in onCreate. It holds the current station, the music service,
     * the sleep timer minutes and the record folder shared with other screens.
     */
    private Common commonApp;
    private InterstitialAd interstitialAd;
    private LinearLayout playingSongLayout;
    private LinearLayout controllerRoot;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar progressSeekBar;
    /**
     * Created in onCreate on the main thread. Every updater runnable is posted here, so
     * removeCallbacks on this handler is what stops the timer, VU and seek loops.
     */
    private Handler handler;
    //Record
    private TextView elapsedText;
    /**
     * Time of the last accepted record tap in milliseconds. It starts at 0, so the first tap
     * always passes the 3-second gate.
     */
    private long lastRecordClickTime;
    /**
     * Created in onCreate. When not resumed it does nothing, and since only updateRecordTime
     * reposts it, the chain ends until resumeRecordingIfActive restarts it.
     */
    private Runnable timeUpdater;
    private boolean resumed;
    /**
     * Estimates how much recording time storage allows. It is reset and reconfigured each time
     * recording starts or the screen resumes during a recording.
     */
    private RecordingTimeEstimator recordingHelper;
    /**
     * Byte cap read from the launching intent's EXTRA_MAX_BYTES. The value -1 means none was
     * given, and then the estimator gets no output file or cap.
     */
    private long maxBytes = -1;
    private ProgressBar loadingProgress;
    private MusicVisualizer visualizer;
    private LinearLayout vuMeterLayout;
    /**
     * Recordings started since the last interstitial closed. recordWithAd compares it with
     * AudioConfig.recordAdLimit, beginRecording increments it, and onAdClosed zeroes it.
     */
    private int recordingsSinceAd;
    /**
     * Index 0 to 10 of the held peak segment of the VU meter. It drops by one segment on each 100
     * ms tick when the level is lower.
     */
    private int vuPeak;
    private Runnable vuUpdater;
    /**
     * Built in onResume for launches from a shortcut. It runs 2 seconds later to switch to the
     * station carried in the intent.
     */
    private Runnable shortcutRunnable;

    private NavController navController;

    // Stops the recording once no recording time is left
    private void checkStorageSpace() {
        // Checked on every 500 ms tick of updateRecordTime, so a recording is stopped within about
        // half a second of the estimate reaching zero.
        if (recordingHelper.estimateRemainingSeconds() <= 0L) {
            recordingHelper.getSource();
            commonApp.getMusicService().stopRecording();
        }
    }

    /**
     * Shows elapsed recording time as mm:ss. For example, 125 seconds gives 125 / 60 = 2 and 125 %
     * 60 = 5, so "02:05". Minutes are not wrapped, so 3725 seconds shows "62:05". After updating
     * the text it checks storage and reposts itself every 500 ms while the service reports
     * recording; otherwise it cancels both the timer and VU loops.
     */
    private void updateRecordTime() {
        int elapsedSeconds = getElapsedSeconds();
        long minutes = elapsedSeconds / 60;
        String text = String.format("%02d:%02d", minutes, elapsedSeconds % 60);
        elapsedText.setText(text);
        checkStorageSpace();
        // This reads the recording flag after checkStorageSpace, so the decision to repost
        // reflects whatever that call did on this tick.
        if (commonApp.getMusicService().recording) {
            handler.postDelayed(timeUpdater, 500L);
        } else {
            handler.removeCallbacks(timeUpdater);
            handler.removeCallbacks(vuUpdater);
        }
    }

    /**
     * Draws an 11-segment meter from the recorder's level. The level is amplitude * 11 / 32768 in
     * integer math, clamped to 10. For example, 16384 gives 180224 / 32768 = 5, and 32767 gives
     * 10. Segments 0 through level are lit, plus the held peak segment. While recording it reposts
     * itself every 100 ms. When recording has ended and the meter is still visible, it draws one
     * last frame with every segment off and does not repost.
     */
    private void updateVuMeter() {
        boolean[] vuFlags = new boolean[11];
        if (commonApp.getMusicService().recording) {
            int amplitude = commonApp.getMusicService().getRecordingLevel();
            int level = (amplitude * 11) / 32768;
            if (level >= 11) {
                level = 10;
            }
            // Peak hold: a level at or above the peak raises it, otherwise the peak decays by one.
            // For example, peak 7 and level 3 make the peak 6, so segments 0 to 3 and segment 6
            // are lit.
            if (level >= vuPeak) {
                vuPeak = level;
            } else if (vuPeak > 0) {
                vuPeak--;
            }

            for (int i = 0; i < vuFlags.length; ++i) {
                if (i <= level) {
                    vuFlags[i] = true;
                } else if (i == vuPeak) {
                    vuFlags[i] = true;
                } else {
                    vuFlags[i] = false;
                }
            }
            handler.postDelayed(vuUpdater, 100L);
        } else if (vuMeterLayout.getVisibility() == View.VISIBLE) {
            // Reached only when not recording and the meter is still shown. Zeroing the peak means
            // the next recording's meter starts from an empty bar.
            vuPeak = 0;
            for (int i = 0; i < vuFlags.length; ++i) {
                vuFlags[i] = false;
            }
        }

        if (vuMeterLayout.getVisibility() == View.VISIBLE) {
            // The meter is rebuilt from scratch each call, so 11 new ImageViews are created on
            // every 100 ms tick. Nothing is drawn while the layout is hidden.
            vuMeterLayout.removeAllViews();
            for (int i = 0; i < vuFlags.length; ++i) {
                final ImageView view = new ImageView(this);
                view.setBackgroundResource(R.drawable.vu_bg);
                if (vuFlags[i]) {
                    view.setImageResource(R.drawable.vu_meter);
                }
                // The top three segments, indices 8, 9 and 10, are tinted red and the rest green.
                if (i >= 8) {
                    view.setColorFilter(ContextCompat.getColor(this, R.color.paintRed), PorterDuff.Mode.SRC_IN);
                } else {
                    view.setColorFilter(ContextCompat.getColor(this, R.color.paintGreen), PorterDuff.Mode.SRC_IN);
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                vuMeterLayout.addView(view);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that the estimator sees free space, and
     * that the recorder opens a file using the station's channel count and sample rate. The first
     * check that fails picks the error toast. On success it marks both the recorder and the
     * service as recording, hands the recorder to the service, and stamps the service start time.
     */
    private void startRecording(ContentResolver unusedResolver) {
        recordingHelper.reset();
        int errorMsg;
        final String folderName = commonApp.getRecordFolder();
        // The station title is trimmed, and each of the characters \ / : * ? " < > | # @ % !
        // becomes an underscore. For example, "Rock FM #1!" becomes "Rock FM _1_". Spaces are
        // kept.
        String fileName = commonApp.getCurrentStation().getTitle().trim().replaceAll("[\\\\/:*?\"<>|#@%!]", "_");
        final Mp3Recorder recorder = new Mp3Recorder();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            errorMsg = R.string.insert_sd_card;
        } else if (!recordingHelper.hasSpace()) {
            errorMsg = R.string.storage_is_full;
        } else if (!recorder.start(folderName, fileName, commonApp.getCurrentStation().getChannelCount(), commonApp.getCurrentStation().getSampleRate())) {
            // A folder that takes no file records nothing, which is told as no storage.
            errorMsg = R.string.insert_sd_card;
        } else {
            recorder.recording = true;
            // The estimator is reset again here, and the bitrate it assumes is set to 128. A byte
            // cap is added only when the launching intent supplied maxBytes.
            recordingHelper.reset();
            recordingHelper.setBitrate(128);
            if (maxBytes != -1) {
                recordingHelper.configure(recorder.outputFile, maxBytes);
            }
            commonApp.getMusicService().recording = true;
            commonApp.getMusicService().setRecorder(recorder);
            // getElapsedSeconds subtracts this start time, so it must be set before
            // updateRecordTime runs on the next lines.
            commonApp.getMusicService().startTime = System.currentTimeMillis();
            // When the screen is not resumed, the loops are not started here.
            // resumeRecordingIfActive starts them from onResume instead.
            if (isActivityResumed()) {
                updateRecordTime();
                updateVuMeter();
            }
            commonApp.getMusicService().updateNotification(false);
            return;
        }
        // This is reached only from the three error branches, because the success path returns
        // early.
        Toast toast = ToastUtil.makeColoredToast(this, getString(errorMsg),
                getResources().getColor(R.color.message_red),
                getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG);
        toast.show();
    }

    private AppCompatButton.OnClickListener playPauseClickListener = new AppCompatButton.OnClickListener() {
        // When AppUtils.tryAcquireClick returns false the tap is dropped. Otherwise it toggles a
        // running service or starts the service when none runs.
        @Override
        public void onClick(View view) {
            if (!AppUtils.tryAcquireClick()) return;
            if (commonApp.isServiceRunning()) {
                commonApp.getMusicService().togglePlayPause();
            } else {
                commonApp.startMusicService();
            }
        }
    };

    /**
     * The visibility argument applies only when the station status is 2. updatePlaybackUi passes
     * the subtitle's visibility, so the visualizer hides whenever the recording layout has hidden
     * the subtitle. For example, while recording the subtitle is GONE, so the visualizer is GONE
     * too.
     */
    private void updateEqualizerVisibility(int visibility) {
        if (commonApp.isServiceRunning() && commonApp.getMusicService().playing
                && commonApp.getCurrentStation() != null) {
            // Status 1 shows the loading spinner and status 2 shows the visualizer with the
            // given visibility. Every other case hides the visualizer.
            if (commonApp.getCurrentStation().getStatus() == 1) {
                loadingProgress.setVisibility(View.VISIBLE);
            } else {
                if (commonApp.getCurrentStation().getStatus() == 2) {
                    loadingProgress.setVisibility(View.GONE);
                    visualizer.setVisibility(visibility);
                    return;
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
        // Reached in every case except status 2, so the visualizer is hidden both while loading
        // and when nothing plays.
        visualizer.setVisibility(View.GONE);
    }

    private boolean hasStoragePermission() {
        // Both the read and write storage permissions are needed. If either is missing, the
        // request starts and false is returned, so callers abandon the current tap and the user
        // must tap again after granting.
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            requestStoragePermission();
        }
        return granted;
    }

    /**
     * onResume calls this after markResumed, so the resumed check passes there. It rebuilds the
     * estimator for the service's current recorder and restarts the timer and VU loops, whose
     * chains ended while the screen was paused.
     */
    private void resumeRecordingIfActive() {
        if (!isActivityResumed() || !commonApp.isServiceRunning() || !commonApp.getMusicService().recording) return;
        recordingHelper.reset();
        recordingHelper.setBitrate(128);
        if (maxBytes != -1) {
            recordingHelper.configure(commonApp.getMusicService().getRecorder().outputFile, maxBytes);
        }
        updateRecordTime();
        updateVuMeter();
    }


    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // An intent carrying the UPDATE_LOADING_AND_EQUALIZER_POS extra skips the sleep-timer
        // handling. Every intent, of either action, then refreshes the bar. Any exception is
        // logged and swallowed so a bad intent does not crash the screen.
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                if (!intent.hasExtra("UPDATE_LOADING_AND_EQUALIZER_POS")) {
                    if (intent.hasExtra("ACTION_SLEEP_TIMER")) {
                        // The stored minutes come from the intent, with 0 when the extra is
                        // absent, and are read back through commonApp.
                        commonApp.setSleepTimerMinutes(intent.getIntExtra("ACTION_SLEEP_TIMER", 0));
                        int minutes = commonApp.getSleepTimerMinutes();
                        // For example, 30 minutes with the service running gives a blue success
                        // toast, 30 minutes with no service gives a red error toast, and 0 gives
                        // no toast.
                        Toast toast = minutes > 0
                                ? (commonApp.isServiceRunning() ? ToastUtil.makeColoredToast(ctx, getString(R.string.set_sleep_success), getResources().getColor(R.color.message_blue), getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT) : ToastUtil.makeColoredToast(ctx, getString(R.string.set_sleep_error), getResources().getColor(R.color.message_red), getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT))
                                : null;
                        if (toast != null) {
                            toast.show();
                        }
                    }
                }
                updatePlaybackUi();
            } catch (Exception e) {
                Log.e("ListRadioActivity", e.getMessage());
            }
        }
    };


    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again. The USER_ASKED_STORAGE preference tells these apart. On a
     * first ask it requests and records the flag. On a later ask with no rationale it sends the
     * user to the app's system settings page. Otherwise it simply requests again with code 1000.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);

        } else {
            String isShowAgain = AppUtils.getPreference(this, "USER_ASKED_STORAGE", "false");
            if ("true".equals(isShowAgain)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_title));
                builder.setMessage(getString(R.string.permission_msg));
                builder.setPositiveButton(getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI with this app's package name makes the settings action
                        // open this app's own details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Log.d("Permission", "onClick: Cancelling");
                    }
                });
                builder.create().show();


            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                AppUtils.putPreference(this, "USER_ASKED_STORAGE", "true");
            }

        }
    }


    /**
     * An ad is considered only once the count reaches the limit. For example, with a limit of 3,
     * taps one to three record at once as the count goes 0, 1, 2 to 3, and the fourth tap shows
     * the ad if one is loaded. recordWithAd itself does not start recording in that case.
     */
    private void recordWithAd() {
        // An ad is shown only once recordingsSinceAd has reached AudioConfig.recordAdLimit and an
        // ad is ready. Otherwise recording starts at once. When the ad closes, the listener resets
        // the count and starts recording.
        if (recordingsSinceAd < AudioConfig.recordAdLimit || interstitialAd == null || !interstitialAd.isLoaded()) {
            beginRecording();
            return;
        }
        interstitialAd.show();
    }

    /**
     * This increments the ad count and starts loading the next interstitial when none is loading
     * or loaded, so one may be ready when the limit is reached. It then calls startRecording and
     * switches the bar to its recording layout.
     */
    private void beginRecording() {
        ++recordingsSinceAd;
        // interstitialAd must already exist. onCreate creates it, and onAdClosed also calls
        // beginRecording.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
        startRecording(getContentResolver());
        recordButton.setBackgroundResource(R.drawable.recording_icon);
        elapsedText.setVisibility(View.VISIBLE);
        vuMeterLayout.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.GONE);
        visualizer.setVisibility(View.GONE);
        // A TextView marquee scrolls only while the view is selected. Deselecting it and ending
        // with an ellipsis keeps the title still beside the timer.
        nowPlayingText.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingText.setSelected(false);
    }

    /**
     * Whole seconds, truncated. For example, 90999 ms gives 90.
     */
    private int getElapsedSeconds() {
        // Depends on startTime, which is set when recording starts.
        return (int) ((System.currentTimeMillis() - commonApp.getMusicService().startTime) / 1000L);
    }

    /**
     * Sets the play and record icons for three states: service playing, service running but
     * paused, and no service. It then stops the timer and VU loops when not recording, and fills
     * in station-specific views. It ends by setting the visualizer from the subtitle's visibility,
     * so it must run after onCreate has looked up every view it touches.
     */
    private void updatePlaybackUi() {
        if (commonApp.isServiceRunning()) {
            if (commonApp.getMusicService().playing) {
                playButton.setBackgroundResource(R.drawable.ic_playbar_pause);
                recordButton.setEnabled(true);
                if (commonApp.getMusicService().recording) {
                    recordButton.setBackgroundResource(R.drawable.recording_icon);
                    elapsedText.setVisibility(View.VISIBLE);
                    vuMeterLayout.setVisibility(View.VISIBLE);
                    subtitleText.setVisibility(View.GONE);
                } else {
                    // A sample rate above 0 marks a station as recordable. The record tap listener
                    // applies the same rule and ignores taps when the rate is 0 or less.
                    if (commonApp.getCurrentStation().getSampleRate() > 0) {
                        recordButton.setBackgroundResource(R.drawable.ic_action_red);
                    } else {
                        recordButton.setBackgroundResource(R.drawable.ic_action_rec_dis);
                    }
                    elapsedText.setVisibility(View.GONE);
                    vuMeterLayout.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.VISIBLE);
                }
                playingSongLayout.setVisibility(View.VISIBLE);
            } else {
                playButton.setBackgroundResource(R.drawable.ic_playbar_play);
                if (commonApp.getMusicService().recording) {
                    recordButton.setBackgroundResource(R.drawable.recording_icon);
                    elapsedText.setVisibility(View.VISIBLE);
                    vuMeterLayout.setVisibility(View.VISIBLE);
                    subtitleText.setVisibility(View.GONE);
                } else {
                    recordButton.setBackgroundResource(R.drawable.ic_action_rec_dis);
                    elapsedText.setVisibility(View.GONE);
                    vuMeterLayout.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.VISIBLE);
                }
                // The record button stays disabled whenever playback is paused, even if a
                // recording continues, so a recording cannot be started or stopped from here while
                // paused.
                recordButton.setEnabled(false);
            }
        } else {
            playButton.setBackgroundResource(R.drawable.ic_playbar_play);
            recordButton.setBackgroundResource(R.drawable.ic_action_rec_dis);
            elapsedText.setVisibility(View.GONE);
            vuMeterLayout.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);
            recordButton.setEnabled(false);
        }
        // This runs in all three states. The loops survive only while the service reports
        // recording.
        if (commonApp.getMusicService() != null
                && !commonApp.getMusicService().recording && handler != null) {
            handler.removeCallbacks(timeUpdater);
            handler.removeCallbacks(vuUpdater);
        }
        // With no current station, the images, title and subtitle keep whatever they last showed.
        if (commonApp != null && commonApp.getCurrentStation() != null) {
            // Stations flagged isRecord show the seek controller instead of the record button.
            // updateSeekBar then runs the 100 ms seek loop while they play. Any other station
            // cancels that loop.
            if (commonApp.getCurrentStation().isRecord()) {
                recordButton.setVisibility(View.GONE);
                recordButton.setEnabled(false);
                recordButton.setBackgroundResource(R.color.backgroundTransparent);
                updateSeekBar();
                controllerRoot.setVisibility(View.VISIBLE);
            } else {
                recordButton.setVisibility(View.VISIBLE);
                handler.removeCallbacks(seekUpdater);
                controllerRoot.setVisibility(View.GONE);
            }
            // Glide shows the radio icon while the station image loads and caches both the
            // original and resized images on disk. dontAnimate skips the fade-in.
            Glide.with(this)
                    .load(commonApp.getCurrentStation().getImgUrl())
                    .dontAnimate()
                    .placeholder(R.drawable.radio_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(albumArtView);
            Glide.with(this)
                    .load(commonApp.getCurrentStation().getCountryUrl())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(countryFlagView);
            if (commonApp.getCurrentStation().isLove()) {
                loveIconView.setVisibility(View.VISIBLE);
            } else {
                loveIconView.setVisibility(View.GONE);
            }
            nowPlayingText.setText(commonApp.getCurrentStation().getTitle());
            // A hidden subtitle means the recording layout is showing, so the title is ellipsized.
            // Otherwise the title scrolls as a marquee with no repeat limit (-1).
            if (subtitleText.getVisibility() == View.GONE) {
                nowPlayingText.setEllipsize(TextUtils.TruncateAt.END);
                nowPlayingText.setSelected(false);
            } else {
                nowPlayingText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                nowPlayingText.setMarqueeRepeatLimit(-1);
                nowPlayingText.setSelected(true);
            }
            // Blank checks trim first. For example, slogan "Hits", categories "Pop" and country
            // "France" give "Hits - Pop - France". Without a slogan this gives "Pop - France", and
            // without either it gives just "France".
            if (commonApp.getCurrentStation().getSlogan() != null && !commonApp.getCurrentStation().getSlogan().trim().equals("")) {
                subtitleText.setText(commonApp.getCurrentStation().getSlogan() + " - " + commonApp.getCurrentStation().getCountry());
            } else {
                subtitleText.setText(commonApp.getCurrentStation().getCountry());
            }
            if (commonApp.getCurrentStation().getCategories() != null && !commonApp.getCurrentStation().getCategories().trim().equals("")) {
                if (commonApp.getCurrentStation().getSlogan() != null && !commonApp.getCurrentStation().getSlogan().trim().equals("")) {
                    subtitleText.setText(commonApp.getCurrentStation().getSlogan() + " - " + commonApp.getCurrentStation().getCategories() + " - " + commonApp.getCurrentStation().getCountry());
                } else {
                    subtitleText.setText(commonApp.getCurrentStation().getCategories() + " - " + commonApp.getCurrentStation().getCountry());
                }
            }
            subtitleText.setSelected(true);
        }
        // Must come after the subtitle visibility is final for this call, since it decides whether
        // the visualizer may show.
        updateEqualizerVisibility(subtitleText.getVisibility());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Passing the drawer layout makes the Up button open the drawer at top-level destinations
        // instead of navigating back.
        return NavigationUI.navigateUp(Navigation.findNavController(this, R.id.nav_host_fragment), drawerLayout)
                ;
    }

    /**
     * Each branch handles one drawer item, and every path then closes the drawer. Returning false
     * leaves the tapped item unmarked as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // This first tries the store app's market URI. If no activity takes it, it checks
            // whether the same intent resolves, and otherwise falls back to the store's web page.
            // Any failure there is swallowed.
            case R.id.nav_rate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.galronor.radioonlineworld")));
                } catch (ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.galronor.radioonlineworld"));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.galronor.radioonlineworld")));
                        } catch (Exception e) {
                        }

                    }
                }
                break;
            case R.id.nav_share:
                try {
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Add data to the intent, the receiving app will decide
                    // what to do with it.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String googleUrl = "https://play.google.com/store/apps/details?id=com.galronor.radioonlineworld";
                    // For the Vietnamese language code, an hl query parameter is appended to the
                    // shared store link.
                    if (Locale.getDefault().getLanguage().equals("vi")) {
                        googleUrl += "&hl=vi_VN";
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.install_app) + googleUrl + "\n\n");
                    startActivity(Intent.createChooser(intent, getString(R.string.choose)));
                } catch (Exception e) {

                }
                break;

            case R.id.nav_contact:
                // A mailto URI with the contact address from resources opens a chooser of mail
                // apps with the subject prefilled.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.mail_contact), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_contact));
                startActivity(Intent.createChooser(intent, getString(R.string.action_contact)));
                break;
            case R.id.nav_sleep_timer:
                try {
                    SleepTimerDialogFragment.newInstance(this, commonApp.getSleepTimerMinutes()).show(getSupportFragmentManager(), "SleepTimerDialogFragment");
                } catch (ClassCastException ex) {

                }
                break;

            case R.id.nav_theme:
                try {
                    // The saved theme preference is passed to the dialog, with "light" as the
                    // default when none is stored.
                    String darkTheme = AppUtils.getPreference(this, "themePref", "light");
                    ThemeDialogFragment.newInstance(darkTheme).show(getSupportFragmentManager(), "ThemeDialogFragment");
                } catch (ClassCastException ex) {

                }
                break;
            case R.id.nav_equalizer:
                intent = new Intent(this, EqualizerActivity.class);
                startActivity(intent);
                break;


            case R.id.nav_redcord_folder:
                // Without both storage permissions the request starts and the dialog is skipped
                // for this tap.
                if (!hasStoragePermission()) {
                    break;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.nav_redcord_folder));
                // This shows the chosen folder, or the default path under external storage when
                // none was ever chosen, which is when onCreate read null.
                String folderDir = commonApp.getRecordFolder() != null ? commonApp.getRecordFolder() : Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioOnlineWorld/MP3";
                builder.setMessage(folderDir);
                // The positive button opens a directory-only chooser that allows custom paths and
                // new folders, using labels and a color scheme from resources.
                builder.setPositiveButton(getString(R.string.change_dir), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        Content dialogConfigs = new Content();
                        dialogConfigs.setCreateLabel(getString(R.string.createFolder));
                        dialogConfigs.setCancelLabel(getString(R.string.btn_cancel));
                        dialogConfigs.setSelectLabel(getString(R.string.selectFolder));
                        dialogConfigs.setNewFolderLabel(getString(R.string.createFolder));
                        dialogConfigs.setOverviewHeading(getString(R.string.selectFolder));
                        dialogConfigs.setFolderCreatedToastText(getString(R.string.createFolderSuccess));
                        dialogConfigs.setFolderErrorToastText(getString(R.string.createFolderError));
                        dialogConfigs.setTextfieldHintText(getString(R.string.createFolderHint));
                        dialogConfigs.setTextfieldErrorText(getString(R.string.createFolderEmptyError));
                        int[] theme = getResources().getIntArray(R.array.paranoid_theme);
                        StorageChooser.Theme dialogTheme = new StorageChooser.Theme(MainActivity.this);
                        dialogTheme.setScheme(theme);
                        StorageChooser.Builder builder = new StorageChooser.Builder();
                        builder.withActivity(MainActivity.this);
                        builder.withFragmentManager(getFragmentManager());
                        builder.withMemoryBar(true);
                        builder.withContent(dialogConfigs);
                        builder.allowCustomPath(true);
                        builder.setType(StorageChooser.DIRECTORY_CHOOSER);
                        builder.allowAddFolder(true);
                        builder.setTheme(dialogTheme);
                        StorageChooser chooser = builder.build();
                        chooser.show();
                        chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                            @Override
                            public void onSelect(String path) {
                                Log.e("SELECTED_PATH", path);
                                // The path goes both into commonApp, which startRecording reads,
                                // and into the preference that onCreate loads on the next launch.
                                commonApp.setRecordFolder(path);
                                AppUtils.putPreference(MainActivity.this, "RadioOnlineWorldFolder", path);
                                Toast toast = ToastUtil.makeColoredToast(MainActivity.this, getString(R.string.nav_redcord_folder) + " : " + path, getResources().getColor(R.color.message_blue), getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Log.d("Permission", "onClick: Cancelling");
                    }
                });
                builder.create().show();
                break;
            case R.id.nav_favorite:
                Bundle bundle = new Bundle();
                bundle.putString("RadioStationView", "LOAD_FAVORITE");
                // Away from the country screen, the current entry is popped first, so favourites
                // or recordings replace the current screen instead of stacking on it. From the
                // country screen it navigates directly.
                if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() != R.id.navCountryFragment) {
                    navController.popBackStack();
                }
                navController.navigate(R.id.navFavouriteFragment, bundle);
                break;
            case R.id.nav_redcorded:
                if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() != R.id.navCountryFragment) {
                    navController.popBackStack();
                }
                navController.navigate(R.id.navRecordedFragment);
                break;
                default:
                    break;
               }
        drawerLayout.closeDrawers();
        return false;
    }


    /**
     * Steps run in order: close an open drawer, otherwise go back one screen when not at the
     * country screen, otherwise exit on a second press within 2 seconds.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (navController.getCurrentDestination().getId() != R.id.navCountryFragment) {
            navController.popBackStack();
            return;
        }
        if (exitPending) {
            super.onBackPressed();
            return;
        }
        exitPending = true;
        Toast.makeText(this, getString(R.string.exit_msg_confirm), Toast.LENGTH_SHORT).show();
        // A main-thread Handler clears the flag after 2000 ms, so a press after that window starts
        // the confirm step again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    /**
     * Views, listeners and the service link are set up before the first updatePlaybackUi. After
     * that it restores the last station, stores a URL from launch extras, subscribes to a
     * messaging topic, and prepares the interstitial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        recordingHelper = new RecordingTimeEstimator();

        Intent source = getIntent();
        // Absent extra gives -1, which startRecording and resumeRecordingIfActive treat as no byte
        // cap.
        maxBytes = source.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    updateRecordTime();
                }
            }
        };
        // This cast works only while the application class declared for the app is Common.
        commonApp = (Common) getApplicationContext();
        handler = new Handler();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);


        drawerLayout.setBackgroundColor(getResources().getColor(R.color.backgroundWhite));
        navigationView = findViewById(R.id.nav_view);
        navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, drawerLayout);

        NavigationUI.setupWithNavController(navigationView, navController);
        // Setting this listener after setupWithNavController replaces the one NavigationUI
        // installed, so drawer taps reach only onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        playingSongLayout = findViewById(R.id.llPlayingSong);
        // Tapping the now-playing bar opens the station list for the current station's country. It
        // does nothing when there is no station, when the station is flagged isRecord, or when the
        // station screen is already showing.
        playingSongLayout.setOnClickListener(new AppCompatButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commonApp.getCurrentStation() == null) {
                    return;
                }
                if (commonApp.getCurrentStation().isRecord()) {
                    return;
                }
                if (navController.getCurrentDestination().getId() == R.id.navStationFragment) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("RadioCountryView", commonApp.getCurrentStation().getCountry());
                navController.navigate(R.id.navStationFragment, bundle);
            }
        });
        albumArtView = findViewById(R.id.imageViewAlbumArt);
        countryFlagView = findViewById(R.id.ivCountryFlag);
        loveIconView = findViewById(R.id.ivLoveIcon);
        nowPlayingText = findViewById(R.id.textNowPlaying);
        playButton = findViewById(R.id.btnPlay);
        playButton.setOnClickListener(playPauseClickListener);

        currentTimeText = findViewById(R.id.tv_curtime);
        totalTimeText = findViewById(R.id.tv_totaltime);
        progressSeekBar = findViewById(R.id.sb_progress);
        // With a maximum of 100, the seek bar works in percent of the track. updateSeekBar and the
        // seek listener convert between percent and milliseconds through AppUtils.
        progressSeekBar.setMax(100);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        progressSeekBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.seekBarRed),
                PorterDuff.Mode.SRC_IN);
        progressSeekBar.getThumb().setColorFilter(
                getResources().getColor(R.color.seekBarRed), PorterDuff.Mode.SRC_IN);
        controllerRoot = findViewById(R.id.controller_play_root);
        elapsedText = findViewById(R.id.time_calculator);
        vuMeterLayout = findViewById(R.id.vumeter_layout);

        elapsedText.setVisibility(View.GONE);
        vuMeterLayout.setVisibility(View.GONE);
        vuUpdater = new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    updateVuMeter();
                }
            }
        };

        recordButton = findViewById(R.id.btnRecord);
        // Order matters. Permission is checked first, then the 3-second gate, then the sample
        // rate, then the timestamp is taken, then the service must be playing. Only then does the
        // tap stop a running recording or start a new one through recordWithAd.
        recordButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasStoragePermission()) {
                    return;
                }
                // Taps within 3 s of the last accepted one are ignored. The timestamp is taken
                // after the sample-rate check but before the playing check.
                if (System.currentTimeMillis() - lastRecordClickTime < 3000) {
                    return;
                }
                if (commonApp.getCurrentStation().getSampleRate() <= 0) {
                    return;
                }
                lastRecordClickTime = System.currentTimeMillis();
                if (!commonApp.isServiceRunning() || !commonApp.getMusicService().playing) {
                    return;
                }
                if (commonApp.getMusicService().recording) {
                    commonApp.getMusicService().stopRecording();
                    commonApp.getMusicService().updateNotification(false);
                    // stopForeground(false) leaves the notification in place while the service
                    // drops its foreground state.
                    commonApp.getMusicService().stopForeground(false);
                    recordButton.setBackgroundResource(R.drawable.ic_action_red);
                    elapsedText.setVisibility(View.GONE);
                    vuMeterLayout.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.VISIBLE);
                    // This restores the playing layout directly, with the visualizer, subtitle and
                    // marquee title back, rather than waiting for updatePlaybackUi.
                    visualizer.setVisibility(View.VISIBLE);
                    nowPlayingText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    nowPlayingText.setMarqueeRepeatLimit(-1);
                    nowPlayingText.setSelected(true);
                } else {
                    recordWithAd();
                }
            }
        });
        // These three views are looked up before either updatePlaybackUi call below. That method
        // and updateEqualizerVisibility use them, so the calls must stay after these lines.
        subtitleText = findViewById(R.id.textLogan);
        loadingProgress = findViewById(R.id.aviProgressBar);
        visualizer = findViewById(R.id.equalizer_view);
        visualizer.setColor(getResources().getColor(R.color.paintRed));

        if (commonApp.isServiceRunning()) {
            playingSongLayout.setVisibility(View.VISIBLE);
            updatePlaybackUi();
        } else {
            // RECENT_PLAY holds the station JSON written when a shortcut starts playback. It is
            // used only when no service runs and no station is already set.
            String currentRecent = AppUtils.getPreference(this, "RECENT_PLAY", null);
            if (currentRecent != null) {
                try {
                    Station station = Station.fromJson(new JSONObject(currentRecent));
                    if (station != null && commonApp.getCurrentStation() == null) {
                        commonApp.setCurrentStation(station);
                        playingSongLayout.setVisibility(View.VISIBLE);
                        updatePlaybackUi();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String url = bundle.getString("LOAD_URL");
            long timeSend = bundle.getLong("google.sent_time", 0);
            if (timeSend != 0) {
                String lastSend = AppUtils.getPreference(this, "google.sent_time", null);
                // The URL is stored only when the message's sent time differs from the last one
                // stored and the launch did not come from a notification. This way the same
                // message is not stored twice across launches.
                if (!String.valueOf(timeSend).equals(lastSend) && !bundle.getBoolean("LAUNCHED_FROM_NOTIFICATION", false)) {
                    if (url != null && url.length() > 0) {
                        AppUtils.putPreference(this, "LOAD_URL", url);
                        AppUtils.putPreference(this, "google.sent_time", String.valueOf(timeSend));
                        bundle.remove("LOAD_URL");
                        getIntent().putExtras(bundle);
                        // Setting the flag keeps onResume from opening this URL, because the
                        // delayed opener below opens it 1 second later.
                        MainActivity.pendingUrlOpened = true;
                    }
                }
            }
        }
        // The topic name is built from a string resource. The completion result is only logged.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().subscribeToTopic("android_" + getString(R.string.app_id_name))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d("MyFirebaseMsgService", "subscribe_topics" + task.isSuccessful());
                    }
                });

        // Any URL left in preferences, whether stored above or earlier, opens in the web view 1
        // second after creation.
        final String pendingUrl = AppUtils.getPreference(this, "LOAD_URL", null);
        if (pendingUrl != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("LOAD_URL", pendingUrl);
                    MainActivity.this.startActivity(intent);
                }
            }, 1000);
        }
        // Null when the user never picked a folder.
        commonApp.setRecordFolder(AppUtils.getPreference(this, "RadioOnlineWorldFolder", null));

        // Ad requests from devices with these IDs receive test ads.
        List<String> testDeviceIds = Arrays.asList(new String[]{
                "B8447D70284F94C31BDF6E4F8CE97FB5",
                "5531C07B17770BBF6E332DAD8599E82E",
                "F89E85108CC810D4547A9EFCF048AA8E",
                "3F4E05BF607A4FE2A3ECAD9BA1CD684F",
                "A0DFB37CE070E5781A1E2BFADCCC7AEF"
        });

        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // When the ad closes, onAdClosed zeroes the count and calls beginRecording. That is how
        // the recording requested before the ad starts after it is dismissed. beginRecording then
        // counts it as 1 and loads the next ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
            }

            @Override
            public void onAdClosed() {
                recordingsSinceAd = 0;
                beginRecording();
            }

            @Override
            public void onAdLoaded() {
            }
        });
        // The first interstitial load starts at creation, so an ad can be ready by the time the
        // count reaches the limit.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies the same sent-time check as onCreate but leaves pendingUrlOpened alone, so the next
     * onResume can open the stored URL. setIntent at the end makes onResume read this new intent's
     * shortcut extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String url = bundle.getString("LOAD_URL");
            long timeSend = bundle.getLong("google.sent_time", 0);
            if (timeSend != 0) {
                String lastSend = AppUtils.getPreference(this, "google.sent_time", null);
                if (!String.valueOf(timeSend).equals(lastSend) && !bundle.getBoolean("LAUNCHED_FROM_NOTIFICATION", false)) {
                    if (url != null && url.length() > 0) {
                        bundle.remove("LOAD_URL");
                        getIntent().putExtras(bundle);
                        AppUtils.putPreference(this, "LOAD_URL", url);
                        AppUtils.putPreference(this, "google.sent_time", String.valueOf(timeSend));
                    }
                }
            }
        }
        setIntent(intent);
    }

    /**
     * The flag is cleared before super, so updater runnables firing after this point skip their
     * work and stop reposting.
     */
    @Override
    protected void onPause() {
        markPaused();
        super.onPause();
    }

    /**
     * Only one branch runs: open a stored URL not yet opened, otherwise switch to a shortcut's
     * station after 2 seconds, otherwise refresh the bar. After any branch it marks the screen
     * resumed and restarts recording loops if a recording is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String pendingUrl = AppUtils.getPreference(this, "LOAD_URL", null);
        // pendingUrlOpened is static, so it outlives this activity instance. A stored URL opens at
        // most once per process unless something resets it.
        if (pendingUrl != null && !MainActivity.pendingUrlOpened) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("LOAD_URL", pendingUrl);
            MainActivity.this.startActivity(intent);
            MainActivity.pendingUrlOpened = true;
        } else if (getIntent().hasExtra("fromShortcut")) {
            shortcutRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                    String stationJson = MainActivity.this.getIntent().getStringExtra("fromStation");
                    Station station = Station.fromJson(new JSONObject(stationJson));
                    // If the shortcut's station is the one already playing, matched by id,
                    // playback continues untouched. A different playing station is stopped first.
                    boolean keepPlaying = false;
                    if (MainActivity.this.commonApp.isServiceRunning()
                            && MainActivity.this.commonApp.getMusicService() != null
                            && MainActivity.this.commonApp.getMusicService().playing) {
                        if (MainActivity.this.commonApp.getCurrentStation() != null
                                && MainActivity.this.commonApp.getCurrentStation().getId().equals(station.getId())) {
                            keepPlaying = true;
                        } else {
                            MainActivity.this.commonApp.getMusicService().stopPlayback(false);
                        }
                    }
                        if (!keepPlaying) {
                        // This action matches the filter registered in onStart, so this activity's
                        // own receiver also refreshes the bar.
                        Intent broadcastIntent = new Intent("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI");
                        broadcastIntent.putExtra("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI", true);
                        MainActivity.this.sendBroadcast(broadcastIntent);
                        // The shortcut's station is saved as the recent one, which onCreate
                        // restores on a later launch with no service.
                        AppUtils.putPreference(MainActivity.this, "RECENT_PLAY", station.toJson().toString());
                        MainActivity.this.commonApp.setCurrentStation(station);
                        if (MainActivity.this.commonApp.isServiceRunning()) {
                            MainActivity.this.commonApp.getMusicService().startPlayback(false);
                        } else {
                            MainActivity.this.commonApp.startMusicService();
                        }
                    }
                    // The extras are removed so a later onResume on the same intent does not
                    // replay the shortcut.
                    MainActivity.this.getIntent().removeExtra("fromShortcut");
                    MainActivity.this.getIntent().removeExtra("fromStation");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            new Handler().postDelayed(shortcutRunnable, 2000);
        } else {
            updatePlaybackUi();
        }
        markResumed();
        resumeRecordingIfActive();
    }

    /**
     * The receiver is registered here and unregistered in onStop, so broadcasts sent while the
     * screen is stopped are missed. onResume refreshes the bar to cover that gap.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_SLEEP_TIMER");
        registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(updateReceiver);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Converts the released position from percent of the player's duration to milliseconds,
        // seeks there, and restarts the seek loop after 100 ms. It returns early when there is no
        // service or player.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(seekUpdater);
            if (commonApp.getMusicService() == null) return;
            if (commonApp.getMusicService().getPlayer() == null) return;
            long total = commonApp.getMusicService().getPlayer().getDuration();
            long timeToSeek = AppUtils.percentToMillis(seekBar.getProgress(), total);
            commonApp.getMusicService().getPlayer().seekTo(timeToSeek);
            handler.postDelayed(seekUpdater, 100);
        }

        // The seek loop is paused while dragging so its updates do not move the thumb under the
        // finger.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(seekUpdater);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    private Runnable seekUpdater = new Runnable() {
        // Like the other updaters, it does nothing while the screen is not resumed, and that ends
        // the chain until updatePlaybackUi calls updateSeekBar again.
        @Override
        public void run() {
            if (isActivityResumed()) {
                updateSeekBar();
            }

        }
    };

    /**
     * Runs only while the service plays a station flagged isRecord. It writes the total and
     * current times, sets the percent progress, and reposts itself every 100 ms. In any other
     * state it cancels the loop.
     */
    private void updateSeekBar() {

        if (commonApp.isServiceRunning()
                && commonApp.getMusicService() != null
                && commonApp.getMusicService().playing
                && commonApp.getCurrentStation().isRecord()) {

            // A negative duration from the player is shown as 0.
            long total = Math.max(0L, commonApp.getMusicService().getPlayer().getDuration());
            long position = commonApp.getMusicService().getPlayer().getCurrentPosition();

            totalTimeText.setText(AppUtils.formatDuration(total));
            currentTimeText.setText(AppUtils.formatDuration(position));
            int percent = AppUtils.calculatePercent(position, total);
            progressSeekBar.setProgress(percent);
            handler.postDelayed(seekUpdater, 100);

        } else {
            handler.removeCallbacks(seekUpdater);
        }
    }

    public void markPaused() {
        resumed = false;
    }

    public void markResumed() {
        resumed = true;
    }

    /**
     * The timer, VU and seek runnables read this gate, and so do startRecording and
     * resumeRecordingIfActive.
     */
    public boolean isActivityResumed() {
        return resumed;
    }
}
