/*
 * Opens equalizer, bass boost, virtualizer and loudness enhancer effects on one audio session and
 * tolerates any that fail to open. It stores the user's effect settings under fixed keys in a
 * private preference file. The getters hand out the live effects, which stay null when opening
 * failed. The setting methods only read and write preferences; nothing here applies stored values
 * to the effects. Every instance, on any session, reads the same stored values.
 */
package com.galronor.radioonlineworld.equalizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

/**
 * Opens the audio effects on one audio session and keeps the user's equalizer settings in the
 * app's preferences, so that each new playback session gets them again.
 */
public class EqualizerManager {
    private final SharedPreferences prefs;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private LoudnessEnhancer loudnessEnhancer;

    public EqualizerManager(int audioSessionId, Context context) {
        // Mode 0 is Context.MODE_PRIVATE. Every instance opens the same named file, so settings
        // outlive each audio session.
        prefs = context.getSharedPreferences("RadioOnlineWorld", 0);
        // Each effect is opened on its own, so a device that lacks one still gets the others.
        try {
            equalizer = new Equalizer(0, audioSessionId);
        } catch (Exception e) {
            Log.e("EqualizerManager", "equalizer: " + e);
        }
        try {
            bassBoost = new BassBoost(0, audioSessionId);
        } catch (Exception e) {
            Log.e("EqualizerManager", "bass boost: " + e);
        }
        try {
            virtualizer = new Virtualizer(0, audioSessionId);
        } catch (Exception e) {
            Log.e("EqualizerManager", "virtualizer: " + e);
        }
        try {
            loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
        } catch (Exception e) {
            Log.e("EqualizerManager", "loudness enhancer: " + e);
        }
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public LoudnessEnhancer getLoudnessEnhancer() {
        return loudnessEnhancer;
    }

    /**
     * Only the first three effects are required, so the loudness enhancer may still be null when
     * this returns true.
     */
    public boolean isSupported() {
        return equalizer != null && bassBoost != null && virtualizer != null;
    }

    public boolean isEnabled() {
        return prefs.getBoolean("eq_enabled", false);
    }

    public void setEnabled(boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called next already sees the value.
        prefs.edit().putBoolean("eq_enabled", enabled).apply();
    }

    public boolean isCustomPreset() {
        return prefs.getBoolean("eq_custom", false);
    }

    public void setCustomPreset(boolean custom) {
        prefs.edit().putBoolean("eq_custom", custom).apply();
    }

    public int getPresetPosition() {
        return prefs.getInt("eq_preset", 0);
    }

    public void setPresetPosition(int position) {
        prefs.edit().putInt("eq_preset", position).apply();
    }

    /** The level of one of the 5 bands, in millibels. */
    public int getBandLevel(int band) {
        // Each band has its own key, such as eq_band2 for band 2. A band that was never set reads
        // as 0.
        return prefs.getInt("eq_band" + band, 0);
    }

    /**
     * The level comes first and the band second, the reverse of the getter's single argument.
     */
    public void setBandLevel(int level, int band) {
        prefs.edit().putInt("eq_band" + band, level).apply();
    }

    /** Strengths and gain run 0..19, the range of the knobs. */
    public int getBassStrength() {
        return prefs.getInt("eq_bass", 0);
    }

    public void setBassStrength(int strength) {
        prefs.edit().putInt("eq_bass", strength).apply();
    }

    public int getVirtualizerStrength() {
        return prefs.getInt("eq_virtualizer", 0);
    }

    public void setVirtualizerStrength(int strength) {
        prefs.edit().putInt("eq_virtualizer", strength).apply();
    }

    public float getLoudnessGain() {
        return prefs.getFloat("eq_loudness", 0f);
    }

    public void setLoudnessGain(float gain) {
        prefs.edit().putFloat("eq_loudness", gain).apply();
    }
}
