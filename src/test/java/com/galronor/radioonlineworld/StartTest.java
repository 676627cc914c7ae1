package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radioonlineworld.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {
    @Test
    public void startShowsTheCountryList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvCountry);
        // The list fills only after background work, so the main looper is pumped until rows are
        // laid out, for at most 10 s; if time runs out, the checks below fail instead.
        Host.pumpUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000);
        // The server sends every country of stubs/server/data.json, so this count has to follow
        // that file.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.txtCountryName)).getText().length() > 0);
    }
}
