/*
 * Shows a scrolling list of radio stations, either the saved favorites or pages fetched from a
 * server for a country and optional search query, and starts playback when one is tapped. The
 * station list, the country it belongs to and its pager are kept on the shared Common application
 * object, so reopening the same country reuses the list instead of fetching it again. Paging runs
 * from the scroll listener through loadNextPage into LoadStationsTask, and the isLoading flag
 * blocks a second request while one is pending. Tapping a station records it, posts a play notice
 * on a background thread, then either shows an interstitial ad or starts playback. A banner and an
 * interstitial ad are requested when the view is created, and the banner follows the fragment's
 * pause, resume and destroy.
 */
package com.galronor.radioonlineworld.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.adapter.StationAdapter;
import com.galronor.radioonlineworld.model.ChunkTracker;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.AudioConfig;
import com.galronor.radioonlineworld.util.ProgressHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioStationFragment extends Fragment implements StationAdapter.StationClickListener
{
    /**
     * Favorite stations keyed by station id, loaded only in list mode; fetched stations look
     * themselves up here to copy their love flag.
     */
    private Map<String, Station> favorites;
    private InterstitialAd interstitialAd;
    private RecyclerView stationList;
    private Common common;
    private String countryName, searchQuery;
    /**
     * Holds the offset and step for the next page request; replaced by a fresh one on each new
     * search and saved to Common after a page loads.
     */
    private ChunkTracker pager;
    private StationAdapter stationAdapter;
    private LinearLayoutManager layoutManager;
    private TextView noStationText;
    /**
     * Set in onCreateView; when true there is no paging, no scroll listener and no search menu.
     */
    private boolean isFavoriteMode;
    /**
     * True from the moment loadNextPage starts a task until that task's onPostExecute, or until a
     * new search resets it.
     */
    boolean isLoading = false;
    private LoadStationsTask loadTask;
    private FloatingActionButton fab;
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Converts the container width from pixels to dp by dividing by screen density. Before layout
     * the container reports 0, so the full screen width is used; for example 1080 px at density
     * 2.75 gives an ad width of 392 dp.
     */
    private AdSize createAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    /**
     * Builds a new adapter over the list held by Common and shows the empty-list text when that
     * list is null or has no stations.
     */
    private void refreshAdapter()
    {
        stationAdapter = new StationAdapter(getActivity(), common.getStations(), this, false, null);
        stationList.setAdapter(stationAdapter);
        stationAdapter.notifyDataSetChanged();
        if(common.getStations() != null && !common.getStations().isEmpty())
        {
            noStationText.setVisibility(View.GONE);
        }
        else
        {
            noStationText.setVisibility(View.VISIBLE);
        }
    }

    private void attachScrollListener()
    {
        // Drives both the floating button and paging from scroll events.
        stationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kiểm tra nếu recyclerView đang cuộn xuống, thực hiện ẩn nút FloatingActionButton
                if (dy > 0 && fab.getVisibility() == View.VISIBLE) {
                    fab.hide();
                } // Kiểm tra nếu recyclerView đang cuộn lên, thực hiện hiển thị nút FloatingActionButton
                else if (dy < 0 && fab.getVisibility() != View.VISIBLE && common.getStations() != null && common.getStations().size() > 50) {
                    fab.show();
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading) {
                    // A next page is requested when the last item is fully visible; with 20
                    // stations that is position 19. loadNextPage itself stops once the pager
                    // reports it is done.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == common.getStations().size() - 1) {
                        //End of list
                        loadNextPage();
                    }
                    // Kiểm tra nếu có nút hiển thị nút fab và nếu recyclerView không cuộn lên nữa
                    else if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && fab.isShown()) {
                        fab.hide(); // Ẩn nút FloatingActionButton
                    }
                }
            }
        });
    }


    /**
     * Any previous AdView is destroyed and the container emptied before the new one is added, so
     * the container holds a single banner.
     */
    private void loadBannerAd()
    {
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(getActivity());
        adView.setAdUnitId( getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // The size is taken after the view is added, using the container width or the screen width
        // as computed in createAdSize.
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    /**
     * Releases the banner ad before the fragment is torn down.
     */
    @Override
    public void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pauses the banner while the fragment is not in the foreground; onResume resumes it.
     */
    @Override
    public void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }
    /**
     * Reads three optional arguments: the country, a search query and a marker that selects
     * favorite mode. Which mode is chosen decides how the list is filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.station_fragment, container, false);
        common = (Common) Common.getAppContext();
        stationList = view.findViewById(R.id.rvStation);
        fab = view.findViewById(R.id.floating_action_button);
        fab.hide();
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        stationList.setLayoutManager(layoutManager);
        // On first creation stationAdapter is still null here; it is set once a list is built or a
        // page arrives.
        stationList.setAdapter(stationAdapter);
        noStationText = view.findViewById(R.id.txtNoStation);

        isLoading = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.countryName = bundle.getString("RadioCountryView");
            if(bundle.getString("RadioStationSearch") != null)
            {
                this.searchQuery = bundle.getString("RadioStationSearch", "");
            }
        }

        // A bundle without this key yields the default value, so only the exact marker
        // LOAD_FAVORITE selects favorite mode; every other case loads from the server.
        String stationFavoriteString = (bundle != null) ? bundle.getString("RadioStationView", "NO_DATA"):null;
        //Load station favorite// load station
        if(stationFavoriteString != null && stationFavoriteString.equals("LOAD_FAVORITE"))//Load station favorite
        {
            // Favorites come from local storage in one step; the list's country is cleared so a
            // later country view does not reuse this list.
            isFavoriteMode = true;
            ArrayList<Station> stations = AppUtils.loadFavoriteList(getActivity());
            common.setStations(stations);
            common.setStationListCountry(null);
            refreshAdapter();
        }
        else
        {
            isFavoriteMode = false;
            favorites = AppUtils.loadFavoriteMap(getActivity());///get favorite map
            pager = new ChunkTracker();
            // A fresh load happens when Common has no list, no country for it, a different
            // country, or a search query is given; otherwise the saved list and pager are reused.
            attachScrollListener();// attach load more and adjust fab when scroll recyclerview..
            //Is user is browse previous station and click reopen that station
            if(common.getStations() == null ||
                    common.getStationListCountry() == null ||
                    !common.getStationListCountry().equals(countryName) ||
                    searchQuery != null)
            {//Load new
                // The empty list is put into Common before the first page is requested, since
                // LoadStationsTask appends its results to Common's list.
                common.setStations(new ArrayList<Station>());
                stationAdapter = new StationAdapter(getActivity(), common.getStations(), this, false, null);
                stationList.setAdapter(stationAdapter);
                stationAdapter.notifyDataSetChanged();
                loadNextPage();
            }
            else
            {//Load old.
                // Reuses the pager saved after the last successful page so paging continues where
                // it stopped rather than restarting at the first page.
                pager = common.getPager();
                refreshAdapter();
            }
        }
        setHasOptionsMenu(true);
        // Scrolls back to the top and hides the button it was pressed from.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                stationList.smoothScrollToPosition(0);
                fab.hide();
            }
        });

        //Interstitial Ad
        interstitialAd = new InterstitialAd(requireContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_station_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdClosed() {
                // After the interstitial closes, the play count goes back to 0, and playNextStation
                // then raises it to 1. The count toward the next ad starts over.
                common.setStationPlayCount(0);
                playNextStation();
            }

            @Override
            public void onAdLoaded() {
            }
        });
        // First interstitial request; later requests are made in playNextStation once the ad is
        // neither loading nor loaded.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        //Banner ad
        adContainer = view.findViewById(R.id.ad_view_container);
        // adContainer has to be assigned before this call, because loadBannerAd and createAdSize
        // both use it.
        loadBannerAd();
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)//Only show search menu for search station
    {
        // In favorite mode no menu is inflated here, so no search is offered over the favorites.
        if(!isFavoriteMode)//For searchview
        {
            inflater.inflate(R.menu.search_menu, menu);

            final MenuItem item = menu.findItem(R.id.action_search);

            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            // The hint gets the country name appended only when one is set and not empty.
            searchView.setQueryHint(getString(R.string.search_station) + (countryName != null && !countryName.isEmpty() ? " " + countryName : ""));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query)
                {
                    // Returning false keeps default handling; typing alone never triggers a
                    // search, only submitting does.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // A new search starts from a fresh pager and an empty list. Clearing the
                    // list's country stops the search results from being reused when the user
                    // comes back.
                    pager = new ChunkTracker();
                    searchQuery = query;
                    searchView.clearFocus();
                    // The list held by Common is cleared in place rather than replaced.
                    common.getStations().clear();
                    common.setStationListCountry(null);
                    // A page still loading for the old query is dropped, so the new one starts now.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    // Reset here because a cancelled task never reaches onPostExecute, which is
                    // where the flag is otherwise cleared.
                    isLoading = false;
                    if(stationAdapter != null)
                    {
                        stationAdapter.notifyDataSetChanged();
                        stationList.removeAllViewsInLayout();
                    }
                    loadNextPage();
                    return false;
                }
            });
            AppUtils.tintMenuIcon(getActivity(), item, R.color.paintWhite);
            // When the fragment was opened with a search argument, the search box is expanded and
            // prefilled; passing false to setQuery shows the text without submitting it again,
            // since that query already drives the first load.
            Bundle bundle = getArguments();
            String query = (bundle != null) ? bundle.getString("RadioStationSearch"):null;
            if(query != null)
            {
                item.expandActionView();
                searchView.setQuery(bundle.getString("RadioStationSearch"), false);
                searchView.clearFocus();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fetches one page of stations off the main thread and hands it to the UI in onPostExecute.
     */
    private class LoadStationsTask extends AsyncTask<Void, Void, String> {
        // The page is kept here and added to the shown list on the main thread, and the pager is
        // the one that this task was started with.
        private final ArrayList<Station> loaded = new ArrayList<>();
        /**
         * Because the pager is captured when the task is created, a search that replaces the
         * fragment's pager does not change the offsets this task sends or the pager it advances.
         */
        private final ChunkTracker taskPager = pager;

        @Override
        protected String doInBackground(Void... voids) {
            String stationResult = null;
            try {

                // The request carries the query, country, page offset and page step, plus the
                // app's package name.
                JSONObject requestJson = new JSONObject();
                requestJson.put("q", searchQuery);
                requestJson.put("c", countryName);
                requestJson.put("i", taskPager.getOffset());
                requestJson.put("z", taskPager.getStep());
                //get package name
                String packageName = getActivity().getPackageName();
                requestJson.put("pk", packageName);
                String url = getResources().getString(R.string.streamUrl);
                String response = AppUtils.postJson(url, requestJson.toString());
                JSONObject jResultObject = new JSONObject(response);
                String encodedData = jResultObject.getString("result");
                // The first two characters and the last character of the result are dropped before
                // Base64 decoding; for a 10-character value this keeps characters 2 through 8.
                String decodedData = AppUtils.decodeBase64(encodedData.substring(2).substring(0, encodedData.substring(2).length() -1));
                JSONObject currentObject = new JSONObject(decodedData);
                int totalStation = currentObject.getInt("total");
                // The pager is advanced using the reported total before the stations are read,
                // which is what later lets loadNextPage see that paging is done.
                taskPager.advance(totalStation);
                JSONArray stationsArray = currentObject.getJSONArray("list_station");
                if(common.getStations() == null)
                {
                    common.setStations(new ArrayList<Station>());
                }
                for (int i = 0; i < stationsArray.length(); i++) {
                    JSONObject stationJson = stationsArray.getJSONObject(i);
                    Station station = Station.fromJson(stationJson);
                    station.setTitle(station.getTitle());
                    if(station == null)
                    {
                        continue;
                    }
                    Station favoritedStation = favorites.get(station.getId());
                    if(favoritedStation != null)
                    {
                        station.setLove(favoritedStation.isLove());
                    }
                    loaded.add(station);
                }

                // A non-null result marks success; any exception in this block leaves it null, and
                // onPostExecute then leaves the list unchanged.
                stationResult = "";
            }
            catch (Exception e)
            {

            }
            return stationResult;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result != null)
            {
                // Stations are appended on the main thread, so the shown list is only changed here
                // and not from the background thread.
                common.getStations().addAll(loaded);
                if (stationAdapter == null) {
                    stationAdapter = new StationAdapter(getActivity(), common.getStations(), RadioStationFragment.this, false, null);
                    stationList.setAdapter(stationAdapter);
                }
                stationAdapter.notifyDataSetChanged();
                if(common.getStations() != null && !common.getStations().isEmpty())
                {
                    noStationText.setVisibility(View.GONE);
                    // Tagging the list with its country lets a later onCreateView for the same
                    // country reuse it instead of fetching again.
                    common.setStationListCountry(countryName); //Name of current playing list, return when play selected station
                    // Search results are never tagged, so leaving and coming back always fetches
                    // again.
                    if(searchQuery != null && !searchQuery.isEmpty())
                    {
                        common.setStationListCountry(null); //Disable keep old when back.
                    }
                    // Saves the fragment's current pager, which onCreateView restores when it
                    // reuses the list.
                    common.setPager(pager);//Save pager
                }
                else
                {
                    noStationText.setVisibility(View.VISIBLE);
                    common.setStationListCountry(null); //Disable keep old when back.
                }
            }
            // Progress is dismissed and the flag cleared whether the page loaded or not, so
            // scrolling can request again after a failure.
            ProgressHelper.dismissProgress(getActivity());
            isLoading = false;
        }

        /**
         * Only the progress dialog is dismissed here; the search handler that cancels the task
         * clears isLoading itself.
         */
        @Override
        protected void onCancelled() {
            ProgressHelper.dismissProgress(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            ProgressHelper.showProgress(getActivity(), getString(R.string.download_data), false);
        }
    }
    /**
     * The button is hidden even when no request is made; a request only starts if the pager is not
     * done and nothing is loading.
     */
    private void loadNextPage() {

        if(fab.isShown())
        {
            fab.hide();
        }
        if (pager.isDone() || isLoading)
        {
            return;
        }
        isLoading = true;
        loadTask = (LoadStationsTask) new RadioStationFragment.LoadStationsTask().execute();
    }
    /**
     * Raises the play count, requests a new interstitial if none is loading or ready, then either
     * tells the running music service to start playback or starts the service.
     */
    private void playNextStation()
    {
        // Every station played raises the play count by one. That counter decides when
        // maybeShowInterstitial shows an ad.
        common.setStationPlayCount(common.getStationPlayCount() + 1);
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded())
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        if (common.isServiceRunning())
        {
            common.getMusicService().startPlayback(false);
        }
        else
        {
            common.startMusicService();
        }
    }

    /**
     * With a limit of 3 and a count of 3 the ad shows and playback waits until onAdClosed; with a
     * count of 2 or no ad ready, playback starts at once.
     */
    private void maybeShowInterstitial()
    {
        // An interstitial is shown only when the station play count has reached
        // AudioConfig.stationAdLimit and an ad is ready. In every other case playback starts
        // straight away.
        if(common.getStationPlayCount() >= AudioConfig.stationAdLimit && interstitialAd != null && interstitialAd.isLoaded())//Show ad
        {
            interstitialAd.show();
        }else//Show ad on next times.
        {
            playNextStation();
        }
    }
    /**
     * Only views tagged RadioStationView act on a click; other tags are ignored.
     */
    @Override
    public void onStationClick(View view, int position)
    {
        Object type = view.getTag();
        if(type.equals("RadioStationView"))
        {
            final Station station = stationAdapter.getStationAt(position);
            // A recording in progress is stopped before switching to the new station.
            if (common.isServiceRunning() && common.getMusicService() != null && common.getMusicService().recording)//PLAY OLD
            {
                common.getMusicService().stopRecording();//Revert back when new station selected.
            }
            // A broadcast asks any receiver to refresh the now-playing display before playback
            // begins.
            Intent local = new Intent("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI");
            local.putExtra("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI", true);
            getActivity().sendBroadcast(local);

            // The current station is set and saved as the most recent play before playback is
            // started.
            common.setCurrentStation(station);
            //Save recent
            AppUtils.putPreference(getActivity(), "RECENT_PLAY", station.toJson().toString());

            //Post api
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Runs on its own thread since it makes a network call; a failure is only
                        // logged and does not stop playback.
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("id", station.getId());
                        String packageName = getActivity().getPackageName();
                        requestJson.put("pk", packageName);
                        String playUrl = getString(R.string.streamPlayUrl);
                        AppUtils.postJson(playUrl, requestJson.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            //maybeShowInterstitial & play/pause
            maybeShowInterstitial();
        }
    }
}
