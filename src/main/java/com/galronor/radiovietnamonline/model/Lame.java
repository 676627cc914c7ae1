package com.galronor.radiovietnamonline.model;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * The LAME bridge of Mp3Recorder. It hands on to jump3r, the pure-Java port of LAME, through its
 * mp3 package, which needs nothing that Android lacks. One encoder is open at a time.
 */
public class Lame {
    /**
     * Static state: a second initializeEncoder replaces the encoder and flags of the first.
     */
    private static de.sciss.jump3r.mp3.Lame lame;
    private static LameGlobalFlags flags;
    private static int[] leftSamples = new int[0], rightSamples = new int[0];

    /**
     * Opens a constant-bitrate encoder; outSampleRate 0 keeps the input rate.
     */
    public static void initializeEncoder(int bitRate, int quality, int sampleRate, int channels,
            float scale, int outSampleRate) {
        // The jump3r modules are wired to one another by hand, all before lame_init is called.
        lame = new de.sciss.jump3r.mp3.Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
        bs.setModules(ga, mpg, version, vbr);
        id3.setModules(bs, version);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        // qupvt takes lame.enc.psy from this very encoder, so it can only be wired after the Lame
        // is created.
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, version);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = sampleRate;
        // E.g. an outSampleRate of 0 with 44100 Hz input encodes at 44100 Hz.
        flags.out_samplerate = outSampleRate > 0 ? outSampleRate : sampleRate;
        // One channel encodes as mono, and any other count as joint stereo.
        flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        // With VBR off, brate in kbps fixes the rate of every frame.
        flags.VBR = VbrMode.vbr_off;
        flags.brate = bitRate;
        flags.quality = quality;
        flags.scale = scale;
        // No ID3 tag and no VBR header frame are written, only the audio frames.
        flags.write_id3tag_automatic = false;
        flags.bWriteVbrTag = false;
        // The flags take effect through lame_init_params, so every one of them is set before this
        // call.
        lame.lame_init_params(flags);
    }

    /**
     * Encodes samples 16-bit samples of each channel; returns the MP3 bytes written to mp3buf.
     */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf, int size) {
        // The sample buffers grow to the largest chunk and are reused, as this runs for every buffer.
        if (leftSamples.length < samples) {
            // Both buffers grow together, so rightSamples is always as long as leftSamples.
            leftSamples = new int[samples];
            rightSamples = new int[samples];
        }
        // Both left and right must hold at least samples values, even for mono input, because
        // right is always read.
        for (int i = 0; i < samples; i++) {
            // The shift puts each 16-bit sample in the top half of an int, the scale that
            // lame_encode_buffer_int works on; e.g. 1 becomes 65536 and -1 becomes -65536.
            leftSamples[i] = left[i] << 16;
            rightSamples[i] = right[i] << 16;
        }
        // size bounds the bytes that may be written into mp3buf, starting at offset 0.
        return lame.lame_encode_buffer_int(flags, leftSamples, rightSamples, samples, mp3buf, 0, size);
    }

    /**
     * Valid only after initializeEncoder, because lame is null until the first call.
     */
    public static void closeEncoder() {
        lame.lame_close(flags);
    }
}
