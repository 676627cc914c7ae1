/*
 * Checks that recording a playing station writes a real MP3, using Robolectric with shadowed
 * external storage. Before each test, storage access is granted and the storage directory is given
 * plenty of free blocks. Individual tests then shrink the free-block count, unmount storage or
 * point the record folder at a plain file to drive the failure paths. mp3Millis walks the produced
 * bytes frame by frame, so length checks rest on the actual MPEG headers rather than on file size.
 * Tests that play go through Ui.openStations and Ui.play to start the first station before
 * pressing the record button.
 */
package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.model.Mp3Recorder;
import com.galronor.radioonlineworld.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends WithServer {
    private Common app;

    @Before
    public void storage() {
        app = (Common) RuntimeEnvironment.getApplication();
        Ui.grantStorage(app);
        // Registers 500000 free and available blocks, so the space check passes unless a test
        // later registers smaller numbers for the same directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    /** Walks the MPEG-1 Layer III frames of the file; returns its length in ms, or fails. */
    static long mp3Millis(byte[] mp3, int channels) {
        // The four bitrate bits of the third header byte index this table, so index 9 gives 128
        // kbps. Only indexes 0 to 14 are listed, so index 15 would go past the end of the array.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int pos = 0, frames = 0;
        // The loop stops when fewer than four bytes remain, so a trailing partial header is never
        // read.
        while (pos + 4 <= mp3.length) {
            // The first 15 bits must read as frame sync, MPEG-1 and Layer III. The last bit of the
            // second byte is the CRC-protection flag and is masked off, so either setting passes.
            assertEquals("frame sync at " + pos, 0xFFFA, ((mp3[pos] & 0xFF) << 8 | mp3[pos + 1] & 0xFE));
            // The top two bits of the fourth byte are the channel mode. A value of 3 means mono
            // and 1 means joint stereo, so a two-channel file must use joint stereo.
            assertEquals(channels == 1 ? 3 : 1, (mp3[pos + 3] & 0xC0) >> 6);
            int bitrate = kbps[(mp3[pos + 2] & 0xF0) >> 4];
            // Sampling-rate bits of 0 mean 44100 Hz for MPEG-1, which the frame length and
            // duration below assume.
            assertEquals(0, (mp3[pos + 2] & 0x0C) >> 2);
            // Frame length in bytes is 144000 × kbps / 44100 plus the padding bit. At 128 kbps
            // that is 417 after integer division, or 418 with padding. A wrong length moves pos
            // off the next sync word, and the assertion above then fails.
            pos += 144000 * bitrate / 44100 + ((mp3[pos + 2] & 0x02) >> 1);
            frames++;
        }
        // Each Layer III frame holds 1152 samples, so 77 frames give 77 × 1152 × 1000 / 44100 =
        // 2011 ms.
        return frames * 1152L * 1000 / 44100;
    }

    @Test
    public void theRecordButtonRecordsWhatPlaysIntoTheFolderUntilPressedAgain() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Chosen");
        // Stores a custom folder under the key the app reads, so the recording must land in Chosen
        // rather than in the default folder.
        app.getSharedPreferences("RadioOnlineWorld", 0).edit().putString("RadioOnlineWorldFolder", folder.getPath()).commit();
        MainActivity activity = Ui.openStations();
        Ui.play(activity, 0);
        MusicService service = app.getMusicService();
        activity.findViewById(R.id.btnRecord).performClick();
        assertTrue(service.recording);
        // The condition never holds, so this only lets about 2.5 s of playback and recording run.
        // The elapsed-time label should then read 00:02.
        Host.pumpUntil(() -> false, 2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vumeter_layout).getVisibility());
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.time_calculator)).getText().toString());
        // Adds wall-clock time before stopping, so the written audio comfortably exceeds the 1000
        // ms checked below.
        Thread.sleep(600);
        activity.findViewById(R.id.btnRecord).performClick();
        assertFalse(service.recording);
        File file = service.getRecorder().outputFile;
        assertEquals(folder, file.getParentFile());
        // The file name is the station title, an @, then a date and a time, using dashes as
        // separators.
        assertTrue(file.getName().matches("Vietnam FM@\\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-\\d\\d\\.mp3"));
        // Parsing the saved file as stereo also checks every frame header, not only the total
        // length.
        assertTrue(mp3Millis(Files.readAllBytes(file.toPath()), 2) > 1000);
    }

    @Test
    public void mp3RecorderEncodesPcmToAnMp3OfTheSameLength() throws Exception {
        // Runs once for mono and once for stereo, and each pass has its own recorder and output
        // file.
        for (int channels = 1; channels <= 2; channels++) {
            Mp3Recorder recorder = new Mp3Recorder();
            // The slash in the title must appear as a dash in the file name, followed by @.
            recorder.start(app.getCacheDir().getPath(), "a/b", channels, 44100);
            assertEquals("a-b@", recorder.outputFile.getName().substring(0, 4));
            // This holds two seconds of 16-bit little-endian samples: 44100 × 2 s × channels × 2
            // bytes, which is 176400 bytes for mono.
            ByteBuffer pcm = ByteBuffer.allocate(44100 * 2 * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 44100 * 2 * channels; i++) {
                pcm.putShort((short) (Math.sin(i / 20.0) * 8000));
            }
            // Chunks are a fixed 8192 bytes, and copyOfRange pads the last one with zeros. Mono
            // therefore feeds 22 chunks (180224 bytes, about 2043 ms) and stereo 44, which the 100
            // ms tolerance absorbs.
            for (int off = 0; off < pcm.capacity(); off += 8192) {
                recorder.encodeChunk(java.util.Arrays.copyOfRange(pcm.array(), off, off + 8192), 8192);
            }
            assertTrue(recorder.volumeLevel > 0);
            // The recorder is released before the file is read, because the length is measured
            // from the finished file.
            recorder.release();
            long millis = mp3Millis(Files.readAllBytes(recorder.outputFile.toPath()), channels);
            assertTrue(channels + " channels: " + millis + " ms", Math.abs(millis - 2000) < 100);
        }
    }

    @Test
    public void noStorageOrAFullOneIsToldAndRecordsNothing() throws Exception {
        MainActivity activity = Ui.openStations();
        Ui.play(activity, 0);
        // With storage reported as removed, pressing record shows the insert-card message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(app.getString(R.string.insert_sd_card), Ui.toastText());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With only 10 available blocks, pressing record shows the storage-full message and no
        // recording starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        Thread.sleep(3100);
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(app.getString(R.string.storage_is_full), Ui.toastText());
        assertFalse(app.getMusicService().recording);
        // a folder that takes no file
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // A regular file set as the record folder cannot hold recordings. The same insert-card
        // message is shown and recording stays off.
        File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
        notAFolder.createNewFile();
        app.setRecordFolder(notAFolder.getPath());
        Thread.sleep(3100);
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(app.getString(R.string.insert_sd_card), Ui.toastText());
        assertFalse(app.getMusicService().recording);
    }

    @Test
    public void runningOutOfSpaceOrChoosingAnotherStationEndsARecordingButARetryDoesNot() throws Exception {
        MainActivity activity = Ui.openStations();
        Ui.play(activity, 0);
        MusicService service = app.getMusicService();
        activity.findViewById(R.id.btnRecord).performClick();
        // Restarting playback while recording must not end the recording.
        service.startPlayback(true);
        assertTrue(service.recording);
        // Dropping the available blocks to 32 in the middle of a recording must stop it within 2
        // s.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 32, 32);
        assertTrue(Host.pumpUntil(() -> !service.recording, 2000));

        // After the recording stops, the player is expected to be playing again within 15 s.
        assertTrue(Host.pumpUntil(service::isPlayerPlaying, 15000));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Thread.sleep(3100);
        activity.findViewById(R.id.btnRecord).performClick();
        // With space restored, recording starts again. Clicking the second station row then ends
        // it.
        assertTrue(service.recording);
        ((RecyclerView) activity.findViewById(R.id.rvStation)).getChildAt(1).performClick();
        assertFalse(service.recording);
    }
}
