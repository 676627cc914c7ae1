/*
 * Encodes raw 16-bit PCM audio into an MP3 file through the native Lame encoder. start must come
 * first: it picks the output file, buffer size and sample rate, opens the buffered stream and
 * initializes the encoder. Each encodeChunk call unpacks little-endian bytes into one or two short
 * arrays, updates volumeLevel and appends the encoded data. release then flushes and closes the
 * file, broadcasts a UI update and closes the encoder.
 */
package com.galronor.radioonlineworld.model;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.Log;

import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.util.AudioConfig;
import com.galronor.radiovietnamonline.model.Lame;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Mp3Recorder {

    public boolean recording = false;

    private short rightBuffer[];
    private short[] leftBuffer;
    private byte[] mp3Buffer;
    private int encodedSize;
    private int sampleCount;
    public int volumeLevel;
    private BufferedOutputStream bufferedOutput = null;
    private OutputStream outputStream = null;
    int minBufferSize;
    int sampleRate = 44100;
    int bitRate = 128;
    private boolean mono = false;
    int quality = 5;

    public File outputFile = null;

    /**
     * Reads two bytes per sample, low byte first, so an even count of n bytes gives n/2 samples in
     * pSamples.
     */
    private int toShorts(short[] pSamples, byte[] pBuffer, int nBytes)
    {
        int i=0,j=0;
        while (j < nBytes)
        {
            pSamples[i] = combineBytes(pBuffer[j], pBuffer[j+1]);
            i++;
            j+=2;
        }
        return i;
    }

    /**
     * Deinterleaves stereo frames; the limit named nSamples is compared with a byte index, and
     * encodeChunk passes readBytes. Bytes 0-1 of every 4 go left and bytes 2-3 go right, so 8
     * bytes give 2 frames, and the frame count is returned.
     */
    private int splitChannels(short[] leftSamples, short[] rightSamples, byte[] pBuffer, int nSamples)
    {
        int i=0,j=0,channel=0;
        short sample;
        while (i < nSamples)
        {
            sample = combineBytes(pBuffer[j], pBuffer[j+1]);
            if (i % 4 == 0) leftSamples[channel] = sample;
            else { rightSamples[channel] = sample; channel++;}
            i+=2;
            j+=2;
        }
        return channel; // samples per channel
    }

    private static short combineBytes(byte bytelow, byte bytehigh) {
        // Masking the low byte stops its sign bit from spreading: 0x34 and 0x12 give 0x1234, and a
        // low byte of -1 adds only 0x00FF.
        return (short)((bytelow & 0x00FF) | (bytehigh << 8 & 0xFF00));
    }

    /**
     * Flushes and closes the output file, notifies the UI and closes the encoder.
     */
    public void release() {
        try {
            bufferedOutput.flush();
            bufferedOutput.close();
            // Free references and clean up
            mp3Buffer = new byte[0];
            leftBuffer = new short[0];
            rightBuffer = new short[0];
            Context context = Common.getAppContext();
            // The UI broadcast is sent only when an application context is available.
            if(context != null) {
                context.sendBroadcast(new Intent("com.galronor.radioonlineworld.tools.ACTION_UPDATE_SONG_PLAYING_UI"));
            }
            Lame.closeEncoder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the output file can't be created, for example in a folder that can't be
     * written; then nothing is recorded.
     */
    public boolean start(String recordDir, String title, int channelCount, int rate) {

        mono = channelCount == 1;

        // A rate of zero or less keeps the current value, which is 44100 on a fresh instance.
        sampleRate = rate > 0 ? rate : sampleRate;

        File dir = null;
        if(recordDir != null) {
            dir = new File(recordDir);
            if(!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioOnlineWorld/MP3";
            dir = new File(path);
            if(!dir.exists()) {
                dir.mkdirs();
            }
        }

        // Slashes would add path levels, so they become dashes; the file name is the title, then
        // an @ date-time stamp, then .mp3.
        title = title.replace("/", "-");
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("@dd-MM-yyyy HH-mm-ss");
        String formattedDate = df.format(c);
        String fileName = dir.getAbsolutePath() + "/" + title + formattedDate + ".mp3";

        outputFile = new File(fileName);

        // This raises the priority of the thread that calls start, not of threads that later call
        // encodeChunk.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, mono ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // A negative result is an error code from AudioRecord. The first rate in AudioConfig that
        // gives a positive mono size then supplies the buffer size, while sampleRate itself stays
        // unchanged.
        if(minBufferSize < 0) {
            for(int val : AudioConfig.sampleRates) {
                int bufSize = AudioRecord.getMinBufferSize(val, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufSize > 0) {
                    minBufferSize = bufSize;
                    break;
                }
            }
        }

        try {
            outputStream = new FileOutputStream(outputFile, false);
            bufferedOutput = new BufferedOutputStream(outputStream, minBufferSize);
            Lame.initializeEncoder(bitRate, quality, sampleRate, mono ? 1 : 2, 1.0f, 0);
            mp3Buffer = new byte[minBufferSize * 2 + 1000];
            // Each short array holds 8192 samples, so one chunk may carry at most 16384 bytes in
            // mono or 32768 in stereo.
            leftBuffer = new short[8 * 1024];
            rightBuffer = new short[8 * 1024];
        } catch (FileNotFoundException e) {
            Log.e("Recorder", e.getMessage());
            return false;
        }
        return true;
    }

    public void encodeChunk(byte[] buffer, int readBytes) {
        try {
            // Empty or failed reads are skipped before any sample is touched.
            if(readBytes <= 0) {
                return;
            }
            if (mono) {
                sampleCount = toShorts(leftBuffer, buffer, readBytes);

            } else {
                sampleCount = splitChannels(leftBuffer, rightBuffer, buffer, readBytes);

            }

            int maxLevel = 0;
            int sumLevel = 0;

            for (int i = 0; i < sampleCount; i++) {
                // Uses the magnitude of the left sample, and falls back to the right one when the
                // left is zero.
                int amplitude = Math.abs(leftBuffer[i]);
                if(amplitude==0) {
                    amplitude = Math.abs(rightBuffer[i]);
                }
                if (amplitude > maxLevel) {
                    maxLevel = amplitude;
                }
                sumLevel += amplitude;
            }
            // The mean magnitude is scaled by 8, and by 80 for a 1152-sample chunk: 1152 samples
            // summing to 115200 give 100, then 800, then 8000.
            volumeLevel = sumLevel / sampleCount;
            volumeLevel = volumeLevel * 8;

            if (sampleCount == 1152) {
                volumeLevel = volumeLevel * 10;
            }


            if (mono) {
                // Mono passes the same buffer as both channels.
                encodedSize = Lame.encode(leftBuffer, leftBuffer, sampleCount, mp3Buffer, mp3Buffer.length);
            } else {
                encodedSize = Lame.encode(leftBuffer, rightBuffer, sampleCount, mp3Buffer, mp3Buffer.length);
            }

            if (encodedSize > 0) {
                try {
                    bufferedOutput.write(mp3Buffer, 0, encodedSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
