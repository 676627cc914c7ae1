package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.galronor.radioonlineworld.activity.EqualizerActivity;
import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.equalizer.EqualizerManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class EqualizerTest extends WithServer {
    @Test
    public void theEqualizerScreenSetsTheEffectsKeepsTheSettingsAndTheNextSessionGetsThem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_equalizer, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner)).getCount());
        Equalizer effect = ReflectionHelpers.getField(activity, "equalizer");

        ((SwitchCompat) activity.findViewById(R.id.switchEnable)).setChecked(true);
        SeekBar band = activity.findViewById(R.id.mySeekBar2);
        shadowOf(band).getOnSeekBarChangeListener().onStartTrackingTouch(band);
        band.setProgress(80);
        assertEquals(900, effect.getBandLevel((short) 2));
        // reopened, the enabled equalizer sets its effects' strengths before a knob turns
        activity = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        View bass = activity.findViewById(R.id.bassSeekBar);
        float radius = Math.min(bass.getWidth(), bass.getHeight()) / 3f;
        bass.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                bass.getWidth() / 2f + radius, bass.getHeight() / 2f + radius, 0));

        EqualizerManager settings = new EqualizerManager(0, RuntimeEnvironment.getApplication());
        assertTrue(settings.isEnabled());
        assertTrue(settings.isCustomPreset());
        assertEquals(3, settings.getPresetPosition());
        assertEquals(900, settings.getBandLevel(2));
        assertEquals(19, settings.getBassStrength());
        assertEquals(1000, ((BassBoost) ReflectionHelpers.getField(activity, "bassBoost")).getRoundedStrength());

        MainActivity stations = Ui.openStations();
        Ui.play(stations, 0);
        Common app = (Common) RuntimeEnvironment.getApplication();
        Equalizer sessionEffect = ((EqualizerManager) ReflectionHelpers.getField(app.getMusicService(), "equalizerHelper")).getEqualizer();
        assertEquals(900, sessionEffect.getBandLevel((short) 2));
        assertTrue(sessionEffect.getEnabled());
    }
}
