/*
 * Robolectric tests of the country and station lists served by the test server. They cover loading
 * and filtering countries, searching stations, a search racing a page load, and the timeout and
 * update dialogs. They also cover paging up to a total with the scroll-to-top button, favourites
 * and the empty search, back navigation, and the recent-station bar. Shared server data that a
 * test changes is put back in finally.
 */
package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.AudioConfig;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends WithServer {
    private static int destination(MainActivity activity) {
        // Asks the host fragment's navigation controller which screen is current, so tests can
        // compare it with destination ids.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * getChildAt counts only the rows laid out right now, so row is a position on screen. It
     * matches the adapter position only while the list is scrolled to its top.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static SearchView search(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Expanding the item first opens the search field, as a tap on the icon would.
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void theCountryListComesFromTheServerDeviceCountryFirstAndTypingFiltersIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup, a ProgressDialog is the latest dialog, shown while the countries
        // load.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        RecyclerView countries = Ui.shownList(activity, R.id.rvCountry);
        assertEquals("United States", rowText(countries, 0, R.id.txtCountryName));
        assertEquals(5, countries.getAdapter().getItemCount());
        // the server's ad limits for recordings, countries and stations
        assertEquals(4, AudioConfig.recordAdLimit);
        assertEquals(7, AudioConfig.countryAdLimit);
        assertEquals(13, AudioConfig.stationAdLimit);
        search(activity).setQuery("fra", false);
        // The test pumps for up to 5 seconds until the filter for "fra" leaves a single row.
        Host.pumpUntil(() -> countries.getAdapter().getItemCount() == 1, 5000);
        assertEquals("France", rowText(countries, 0, R.id.txtCountryName));
    }

    @Test
    public void submittingASearchOpensTheStationsThatMatchIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.shownList(activity, R.id.rvCountry);
        // Passing true submits the query, which leads to the stations screen instead of filtering
        // the countries.
        search(activity).setQuery("Radio 7", true);
        RecyclerView stations = Ui.shownList(activity, R.id.rvStation);
        assertEquals(R.id.navStationFragment, destination(activity));
        assertEquals(5, stations.getAdapter().getItemCount());
        assertTrue(rowText(stations, 0, R.id.txtStationName).endsWith("Radio 7"));
    }

    @Test
    public void aSearchSubmittedWhileAPageLoadsShowsOnlyItsStations() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView countries = Ui.shownList(activity, R.id.rvCountry);
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected in loads instead of running, so the test decides when each
        // fetch runs and in what order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        countries.getChildAt(1).performClick();
        // Idling the main looper lets the click queue its page load.
        shadowOf(Looper.getMainLooper()).idle();
        loads.remove(0).run(); // the country's page is fetched but not yet shown
        search(activity).setQuery("Radio 7", true);
        // The remaining tasks, including the search's fetch, run only now, after the country page
        // was fetched.
        loads.forEach(Runnable::run);
        RecyclerView stations = Ui.shownList(activity, R.id.rvStation);
        // A condition that is never true makes pumpUntil simply let 500 ms pass, so any late
        // result from the country page has time to land.
        Host.pumpUntil(() -> false, 500);
        // Only the one search match may remain, so the country's page must not have been shown
        // over it.
        assertEquals(1, stations.getAdapter().getItemCount());
        assertEquals("Vietnam Radio 7", rowText(stations, 0, R.id.txtStationName));
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTheTimeoutDialogAndANewVersionTheUpdateDialog() throws Exception {
        // With the server stopped, the first load cannot connect. The test waits up to 20 seconds
        // for the dialog's message to change to the timeout text.
        RadioServer.stop();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String timeoutText = activity.getString(R.string.connect_timeout);
            Host.pumpUntil(() -> timeoutText.equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()), 20000);
            ProgressDialog timeout = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(timeoutText, shadowOf(timeout).getMessage());
            assertTrue(timeout.isShowing());
            // The timeout dialog offers a retry as its positive button.
            assertEquals(activity.getString(R.string.btn_try), timeout.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            // The server is restarted in finally so later tests still find it running.
            Host.start();
        }
        // A newer version marked isForce makes the next launch show the update dialog. The shared
        // data is set back to 1.0.3 in finally.
        RadioServer.data.put("version", "1.0.4").put("isForce", true);
        try {
            ((Common) RuntimeEnvironment.getApplication()).setCountries(null);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 10000);
            Dialog update = ShadowDialog.getLatestDialog();
            assertTrue(update.isShowing());
            assertEquals(activity.getString(R.string.updateMessage), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        } finally {
            RadioServer.data.put("version", "1.0.3").put("isForce", false);
        }
    }

    @Test
    public void stationsLoadPageByPageToTheTotalAndTheFabScrollsBackToTheTop() throws Exception {
        List<JSONObject> added = new ArrayList<>();
        // 150 extra stations for Japan are added to the shared server list and removed again in
        // finally.
        for (int i = 0; i < 150; i++) {
            added.add(RadioServer.station(new JSONObject().put("id", "p" + i).put("title", "Japan Extra " + i)
                    .put("slogan", "").put("categories", "Pop").put("country", "Japan").put("countryCode", "jp")));
        }
        RadioServer.stations.addAll(added);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView countries = Ui.shownList(activity, R.id.rvCountry);
            countries.getChildAt(4).performClick();
            RecyclerView stations = Ui.shownList(activity, R.id.rvStation);
            // The first page holds 100 stations.
            assertEquals(100, stations.getAdapter().getItemCount());
            stations.scrollToPosition(99);
            // Scrolling to the last loaded row fetches the next page. The total of 157 is the 150
            // added stations plus the 7 that the server already had for that country.
            Host.pumpUntil(() -> stations.getAdapter().getItemCount() == 157, 10000);
            assertEquals(157, stations.getAdapter().getItemCount());
            // After a small scroll upward the button is expected to be visible.
            stations.scrollBy(0, -50);
            Host.pumpUntil(() -> false, 300);
            View fab = activity.findViewById(R.id.floating_action_button);
            assertEquals(View.VISIBLE, fab.getVisibility());
            fab.performClick();
            // Three seconds let the scroll back to the top finish before the first row is checked.
            Host.pumpUntil(() -> false, 3000);
            assertEquals(0, stations.getChildAdapterPosition(stations.getChildAt(0)));
        } finally {
            RadioServer.stations.removeAll(added);
        }
    }

    @Test
    public void favouritesShowTheHeartAndTheirScreenAndAnEmptySearchSaysSo() throws Exception {
        Common app = (Common) RuntimeEnvironment.getApplication();
        // Station 1 of the server data, passed through RadioServer.station and parsed, is stored
        // as a favourite before the activity starts.
        Station favourite = Station.fromJson(RadioServer.station(RadioServer.data.getJSONArray("stations").getJSONObject(1)));
        favourite.setLove(true);
        AppUtils.updateFavorite(app, favourite, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.shownList(activity, R.id.rvCountry).getChildAt(1).performClick();
        RecyclerView stations = Ui.shownList(activity, R.id.rvStation);
        // Row 0 is not a favourite; row 1, the stored one, shows the heart.
        assertEquals(View.GONE, stations.getChildAt(0).findViewById(R.id.ivFavorite).getVisibility());
        assertEquals(View.VISIBLE, stations.getChildAt(1).findViewById(R.id.ivFavorite).getVisibility());

        // A query that matches no station must show the no-station text.
        search(activity).setQuery("zzz", true);
        Host.pumpUntil(() -> activity.findViewById(R.id.txtNoStation).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoStation).getVisibility());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorite, 0);
        Host.pumpUntil(() -> destination(activity) == R.id.navFavouriteFragment, 3000);
        RecyclerView favourites = Ui.shownList(activity, R.id.rvStation);
        // The favourites screen lists only the one stored station.
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Vietnam Radio 2", rowText(favourites, 0, R.id.txtStationName));
    }

    @Test
    public void backReusesTheLoadedCountryAndTwoPressesExitFromTheCountries() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.shownList(activity, R.id.rvCountry).getChildAt(1).performClick();
        Ui.shownList(activity, R.id.rvStation);
        Common app = (Common) RuntimeEnvironment.getApplication();
        // The app keeps the loaded stations. The assertSame below checks that reopening the same
        // country hands back this same list instead of fetching a new one.
        List<Station> loaded = app.getStations();
        activity.onBackPressed();
        assertEquals(R.id.navCountryFragment, destination(activity));
        Ui.shownList(activity, R.id.rvCountry).getChildAt(1).performClick();
        Ui.shownList(activity, R.id.rvStation);
        assertSame(loaded, app.getStations());
        // The first back leaves the stations. The second, on the countries screen, only shows the
        // exit toast. The third finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_msg_confirm), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRecentStationShowsInTheBarAndTappingItOpensItsCountry() throws Exception {
        Common app = (Common) RuntimeEnvironment.getApplication();
        // Station 7 of the server data is saved as the recent play, so the bar shows it when the
        // app starts.
        JSONObject recent = RadioServer.station(RadioServer.data.getJSONArray("stations").getJSONObject(7));
        AppUtils.putPreference(app, "RECENT_PLAY", recent.toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.shownList(activity, R.id.rvCountry);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPlayingSong).getVisibility());
        assertEquals("France FM", ((TextView) activity.findViewById(R.id.textNowPlaying)).getText().toString());
        // Tapping the bar opens that station's country, with the station in the first row.
        activity.findViewById(R.id.llPlayingSong).performClick();
        RecyclerView stations = Ui.shownList(activity, R.id.rvStation);
        assertNotNull(stations);
        assertEquals("France FM", rowText(stations, 0, R.id.txtStationName));
    }
}
