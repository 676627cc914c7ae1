package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.galronor.radioonlineworld.model.ChunkTracker;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.ProgressHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void theStationPagerStepsByAHundredUntilTheTotal() {
        // advance takes the total count. With a total of 250, the offsets run 0, 100, 200 and the
        // tracker is done after the third step.
        ChunkTracker pager = new ChunkTracker();
        for (int offset : new int[] {0, 100, 200}) {
            assertEquals(offset, pager.getOffset());
            assertFalse(pager.isDone());
            pager.advance(250);
        }
        assertTrue(pager.isDone());
        ChunkTracker single = new ChunkTracker();
        // A total of exactly 100 finishes after a single step.
        single.advance(100);
        assertTrue(single.isDone());
    }

    @Test
    public void aStationKeepsItsOriginalStreamUrlAcrossJsonAndNeedsItsRequiredKeys() throws Exception {
        JSONObject json = new JSONObject().put("id", "7").put("title", "Đài Hà Nội").put("slogan", "")
                .put("categories", "News").put("streamUrl", "http://a/page").put("imgUrl", "i").put("countryUrl", "c")
                .put("regex", "");
        // An empty regex string turns regex lookup off. The title is normalised to upper case with
        // its diacritics removed.
        Station station = Station.fromJson(json);
        assertFalse(station.isRegexEnabled());
        assertEquals("DAI HA NOI", station.getNormalizedTitle());
        Station recording = new Station("1", "Rec", "12:00", "Recording", "/r.mp3", true);
        assertEquals("/r.mp3", Station.fromJson(recording.toJson()).getStreamUrl());
        // setStreamUrl changes the URL in memory, but the JSON round trip below still yields the
        // page URL the station was loaded with.
        station.setStreamUrl("http://a/stream.mp3");
        Station again = Station.fromJson(station.toJson());
        assertEquals("http://a/page", again.getStreamUrl());
        // json.put changes json itself, so the next step removes imgUrl from an object whose regex
        // is now (x). The null result therefore comes from the missing key alone.
        assertTrue(Station.fromJson(json.put("regex", "(x)")).isRegexEnabled());
        json.remove("imgUrl");
        assertNull(Station.fromJson(json));
    }

    @Test
    public void aProgressDialogClosedElsewhereLetsTheNextOneShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressHelper.showProgress(activity, "a", false);
        // The dialog is closed outside the helper before dismissProgress runs. The next
        // showProgress must still show a new dialog with message b.
        ShadowDialog.getLatestDialog().dismiss();
        ProgressHelper.dismissProgress(activity);
        ProgressHelper.showProgress(activity, "b", false);
        assertEquals("b", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void timesPercentagesAndPayloadsAreWorkedOutAsTheScreensShowThem() {
        assertEquals("2:05", AppUtils.formatDuration(125000));
        // Durations are cut down to whole seconds, not rounded, so 7999 ms gives 0:07.
        assertEquals("0:07", AppUtils.formatDuration(7999));
        // The result is in whole seconds: 50% of 125500 would be 62750, but 62000 is expected.
        assertEquals(62000, AppUtils.percentToMillis(50, 125500));
        assertEquals(50, AppUtils.calculatePercent(62000, 124000));
        assertEquals("{\"a\":1}", AppUtils.decodeBase64("eyJhIjoxfQ=="));
        // Input that is not valid Base64 gives null rather than an exception.
        assertNull(AppUtils.decodeBase64("a"));
    }

    @Test
    public void aRegexStationsPageGivesItsStreamUrlAndAMissingPageGivesNone() throws Exception {
        Host.start();
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        try {
            // The pattern's first capture group on the fetched page is returned. The page/404.wav
            // request gives null.
            assertEquals("http://127.0.0.1:8765/stream/4.wav",
                    AppUtils.fetchRegexGroup("http://127.0.0.1:8765/page/4.wav", "href=\"([^\"]+\\.wav)\""));
            assertNull(AppUtils.fetchRegexGroup("http://127.0.0.1:8765/page/404.wav", "href=\"([^\"]+)\""));
        } finally {
            RadioServer.stop();
        }
    }
}
