/*
 * Robolectric tests of the equalizer screen. One test drives the screen's switch, a band slider
 * and the two knobs, then checks that the effects changed. It also checks that a new
 * EqualizerManager reads the stored settings back, and that both a reopened screen and a new
 * playback session receive them. The other test checks that a preset can still be chosen when the
 * device reports three bands.
 */
package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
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

import standin.DeviceEqualizer;


@RunWith(RobolectricTestRunner.class)
public class EqualizerTest extends WithServer {
    @Test
    public void theEqualizerScreenSetsTheEffectsKeepsTheSettingsAndTheNextSessionGetsThem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_equalizer, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        Spinner presets = activity.findViewById(R.id.spinner);
        assertEquals(4, presets.getCount());
        assertEquals("Rock", presets.getItemAtPosition(1));
        assertEquals("Jazz", presets.getItemAtPosition(2));
        // The screen's own Equalizer is read through reflection, so the band level can be checked
        // on the effect itself.
        Equalizer effect = ReflectionHelpers.getField(activity, "equalizer");

        ((SwitchCompat) activity.findViewById(R.id.switchEnable)).setChecked(true);
        SeekBar band = activity.findViewById(R.id.mySeekBar2);
        // The listener is told a touch began before the progress moves, as during a real drag. The
        // screen then sets band 2 of the effect to 900 for progress 80.
        shadowOf(band).getOnSeekBarChangeListener().onStartTrackingTouch(band);
        band.setProgress(80);
        assertEquals(900, effect.getBandLevel((short) 2));
        // the knobs of a freshly opened screen, whose effects' strengths were never set
        turn(activity.findViewById(R.id.bassSeekBar));
        turn(activity.findViewById(R.id.virtualSeekBar));

        EqualizerManager settings = new EqualizerManager(0, RuntimeEnvironment.getApplication());
        assertTrue(settings.isEnabled());
        assertTrue(settings.isCustomPreset());
        // Moving a band leaves the stored preset at position 3, the last of the spinner's four
        // entries, with the custom flag set.
        assertEquals(3, settings.getPresetPosition());
        assertEquals(900, settings.getBandLevel(2));
        assertEquals(19, settings.getBassStrength());
        assertEquals(19, settings.getVirtualizerStrength());
        // Knob step 19 gives the virtualizer a strength of 1000, the top of the effect's 0..1000
        // strength range.
        assertEquals(1000, ((Virtualizer) ReflectionHelpers.getField(activity, "virtualizer")).getRoundedStrength());
        // reopened, the enabled equalizer sets its effects' strengths before a knob turns
        activity = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        assertEquals(1000, ((BassBoost) ReflectionHelpers.getField(activity, "bassBoost")).getRoundedStrength());

        MainActivity stations = Ui.openStations();
        Ui.play(stations, 0);
        Common app = (Common) RuntimeEnvironment.getApplication();
        // The playing service keeps its EqualizerManager in the field equalizerHelper. Its effect,
        // on the new session, must carry the stored band level and be enabled.
        Equalizer sessionEffect = ((EqualizerManager) ReflectionHelpers.getField(app.getMusicService(), "equalizerHelper")).getEqualizer();
        assertEquals(900, sessionEffect.getBandLevel((short) 2));
        assertTrue(sessionEffect.getEnabled());
    }

    @Test
    public void onADeviceWithThreeBandsAPresetIsStillTaken() {
        // The band count is static and shared by every test, so it is set back to 5 in finally.
        DeviceEqualizer.bands = 3;
        try {
            EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
            Spinner presets = activity.findViewById(R.id.spinner);
            presets.setSelection(1);
            // The spinner reports its selection through the main looper, so the looper is idled
            // before the stored position is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, presets.getVisibility());
            assertEquals(1, new EqualizerManager(0, RuntimeEnvironment.getApplication()).getPresetPosition());
        } finally {
            DeviceEqualizer.bands = 5;
        }
    }

    private static void turn(View knob) {
        // Only the angle counts for the knob. Offsetting the touch equally right and down puts it
        // at 45 degrees, which AnalogController maps to (45 - 135 + 720) % 360 = 270, then to
        // round(270 * 19 / 270) = 19.
        float radius = Math.min(knob.getWidth(), knob.getHeight()) / 3f;
        knob.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                knob.getWidth() / 2f + radius, knob.getHeight() / 2f + radius, 0));
    }
}
