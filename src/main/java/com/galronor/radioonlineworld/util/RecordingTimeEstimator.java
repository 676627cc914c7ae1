/*
 * Estimates how many seconds a recording can still run, taking the smaller of two figures at the
 * byte rate from setBitrate: the room left on external storage and the room left in the file
 * before maxBytes. setBitrate must be called first, since a zero rate divides by zero. For each
 * figure, a clock restarts whenever its size changes, and the seconds since then are subtracted,
 * so the estimate counts down between jumps in free space.
 */
package com.galronor.radioonlineworld.util;

import android.os.Environment;
import android.os.StatFs;

public class RecordingTimeEstimator {
    /**
     * Blocks always kept back; hasSpace needs more than this.
     */
    private static final int DISK_RESERVED_BLOCKS = 32;

    private int source = 0;

    private long freeSinceMillis;

    private long freeBlocks;

    private java.io.File file;

    private long fileSinceMillis;

    private long fileLength;

    private int bytesPerSecond;

    private long maxBytes;

    // 1 = file size
    // 2 = free disk space
    public int getSource() {
        return source;
    }

    public void setBitrate(int bitrate) {
        // Bits per second to bytes per second: 128000 gives 16000.
        this.bytesPerSecond = bitrate / 8;
    }

    public void configure(java.io.File file, long maxBytes) {
        this.file = file;
        this.maxBytes = maxBytes;
    }

    public boolean hasSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return stat.getAvailableBlocks() > DISK_RESERVED_BLOCKS;
    }

    public void reset() {
        source = 0;
        freeSinceMillis = -1;
        fileSinceMillis = -1;
    }

    public long estimateRemainingSeconds() {
        long currentTime = System.currentTimeMillis();
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long blocks = stat.getAvailableBlocks() - DISK_RESERVED_BLOCKS;
        long blockSize = stat.getBlockSize();

        if (blocks < 0) {
            blocks = 0;
        }

        if (freeSinceMillis == -1 || blocks != freeBlocks) {
            freeSinceMillis = currentTime;
            freeBlocks = blocks;
        }

        long secondsSinceFree = (currentTime - freeSinceMillis) / 1000;

        // 1000 blocks of 4096 bytes at 16000 B/s give 256 s, or 246 s once the count has been
        // unchanged for 10 s.
        long freeRemaining = freeBlocks * blockSize / bytesPerSecond - secondsSinceFree;

        if (file == null) {
            source = 2;
            return freeRemaining;
        }

        // make sure we have an updated file size
        file = new java.io.File(file.getAbsolutePath());
        long length = file.length();

        if (fileSinceMillis == -1 || length != fileLength) {
            fileSinceMillis = currentTime;
            fileLength = length;
        }

        long secondsSinceFileUpdate = (currentTime - fileSinceMillis) / 1000;
        long fileRemaining = ((maxBytes - length) / bytesPerSecond) - secondsSinceFileUpdate - 1;
        source = freeRemaining >= fileRemaining ? 1 : 2;

        return Math.min(freeRemaining, fileRemaining);
    }
}
