// The device's equalizer, which Robolectric's lacks: like a typical phone's, 5 bands from -15 to
// +15 dB and a few presets, whose names end with a zero byte. Band levels and the chosen preset are
// kept as they are set. A device with fewer bands (bands) refuses a band that it lacks. Its bass
// boost and virtualizer (Strength) answer their strength as a 2-byte value, 0 until it is set.
package standin;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
    public static short bands = 5;

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        return lacks(param) ? AudioEffect.ERROR_BAD_VALUE : super.native_getParameter(psize, param, vsize, value);
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        return lacks(param) ? AudioEffect.ERROR_BAD_VALUE : super.native_setParameter(psize, param, vsize, value);
    }

    /**
     * Only band-level keys for a band at or beyond bands are refused. A device also refuses centre
     * frequency queries for a band it lacks, which Equalizer turns into an
     * IllegalArgumentException. Here a centre frequency still answers for any band up to index 4.
     */
    private static boolean lacks(byte[] param) {
        ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        return key.getInt(0) == Equalizer.PARAM_BAND_LEVEL && key.getInt(4) >= bands;
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        switch (key.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS:
                return Optional.of(value(2).putShort(bands).flip());
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(value(4).putShort((short) -1500).putShort((short) 1500).flip());
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                return Optional.of(value(2).putShort((short) 0).flip());
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(value(4).putInt(CENTER_MILLIHERTZ[key.getInt(4)]).flip());
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(value(2).putShort((short) PRESETS.length).flip());
            case Equalizer.PARAM_GET_PRESET_NAME:
                return Optional.of(ByteBuffer.wrap((PRESETS[key.getInt(4)] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
            default:
                return super.getDefaultParameter(parameter);
        }
    }

    @Implements(AudioEffect.class)
    public static class Strength extends ShadowAudioEffect {
        @RealObject AudioEffect effect;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            boolean strength = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH;
            if (strength && (effect instanceof BassBoost || effect instanceof Virtualizer)) {
                return Optional.of(value(2).putShort((short) 0).flip());
            }
            return super.getDefaultParameter(parameter);
        }
    }

    private static ByteBuffer value(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }
}
