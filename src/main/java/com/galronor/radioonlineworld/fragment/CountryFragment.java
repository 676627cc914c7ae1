/*
 * Shows a list of countries in a RecyclerView and opens the station screen for a tapped country or
 * a submitted search query. The list is fetched once by a background task, which posts JSON to a
 * server and caches the result on the application-wide Common object, so later views reuse it
 * without a network call. Taps and submitted searches both set selectedCountry and searchMode,
 * then call showAdThenOpenStations, which either shows a loaded interstitial or navigates at once.
 * When an interstitial is closed, the counter resets and navigation runs. The same server response
 * clamps ad limits in AudioConfig and can request a forced-update dialog.
 */
package com.galronor.radioonlineworld.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.util.CollectionUtils;
import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.adapter.CountryAdapter;
import com.galronor.radioonlineworld.model.Country;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.AudioConfig;
import com.galronor.radioonlineworld.util.ProgressHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryFragment extends Fragment implements CountryAdapter.CountryClickListener {

    private Common common;
    private CountryAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InterstitialAd interstitialAd;
    /**
     * Counts station openings since the last interstitial was closed and is compared against
     * AudioConfig.countryAdLimit.
     */
    private int interstitialCount;
    /**
     * Holds a country name after a list tap, or the raw query text after a search submission,
     * depending on searchMode.
     */
    private String selectedCountry;
    private AdView bannerAd;
    private FrameLayout adContainer;
    private boolean searchMode;
    /**
     * Set on the background thread in doInBackground and read on the main thread in onPostExecute.
     */
    private boolean forceUpdate;

    /**
     * Adaptive banner sizing takes a width in dp, so the container's pixel width is divided by
     * screen density; for example, 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize createAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * Destroys any previous AdView before replacing it, so the container only ever holds one
     * banner; it relies on adContainer having already been assigned.
     */
    private void loadBannerAd() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        bannerAd = new AdView(getActivity());
        bannerAd.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        AdSize adSize = createAdSize();
        bannerAd.setAdSize(adSize);
        AdRequest request = new AdRequest.Builder().build();
        bannerAd.loadAd(request);
    }

    /**
     * Each navigation increments the counter and, if no interstitial is loading or loaded, starts
     * a fresh load so an ad may be ready by the time the limit is reached.
     */
    private void openStations() {
        interstitialCount++;
        if (!interstitialAd.isLoading()) {
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }

        // In normal mode the country name goes under RadioCountryView; in search mode that key is
        // overwritten with an empty string and the query is passed under RadioStationSearch
        // instead.
        Bundle b = new Bundle();
        b.putString("RadioCountryView", selectedCountry);
        if (searchMode) {
            b.putString("RadioCountryView", "");
            b.putString("RadioStationSearch", selectedCountry);
        }

        Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                .navigate(R.id.navStationFragment, b);
    }

    /**
     * With countryAdLimit 5, calls one to five navigate directly and raise the count from 1 to 5;
     * on the sixth call the count is 5, so a loaded ad is shown and navigation waits for
     * onAdClosed. If no ad is loaded, navigation proceeds and the count keeps rising until an ad
     * is available.
     */
    private void showAdThenOpenStations() {
        if (interstitialCount >= AudioConfig.countryAdLimit && interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return;
            }
        }
        openStations();
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * The banner is paused before super.onPause and resumed after super.onResume, mirroring the
     * fragment lifecycle.
     */
    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Reuses the cached country list when Common already holds one; otherwise it starts
     * CountryListTask, whose onPostExecute installs the adapter later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_fragment, container, false);
        common = (Common) Common.getAppContext();
        recyclerView = view.findViewById(R.id.rvCountry);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        if (CollectionUtils.isEmpty(common.getCountries())) {
            new CountryListTask().execute();
        } else {
            adapter = new CountryAdapter(getActivity(), common.getCountries());
            adapter.setClickListener(this::onItemClick);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        setHasOptionsMenu(true);

        // A new interstitial is created and loaded each time the view is created, so the first ad
        // can be ready before the limit is hit.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdClosed() {
                // Resetting the counter before navigating means the next interstitial waits for
                // another countryAdLimit openings.
                interstitialCount = 0;
                openStations();

            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // The container must be looked up before loadBannerAd, which adds the AdView to it and
        // measures its width.
        adContainer = view.findViewById(R.id.ad_view_container);
        loadBannerAd();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.search_country));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing only filters the country list and leaves search mode off.
                searchMode = false;
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Null or empty submissions are ignored, so searchMode and selectedCountry only
                // change for a real query.
                if (newText != null && !newText.isEmpty()) {
                    searchMode = true;
                    selectedCountry = newText;
                    showAdThenOpenStations();
                }
                // Returning false lets SearchView carry out its default submit handling after the
                // listener runs.
                return false;
            }
        });

        AppUtils.tintMenuIcon(getActivity(), item, R.color.paintWhite);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only views tagged RadioCountryView trigger navigation; the position is resolved through
        // the adapter's getCountryAt.
        if (view.getTag().equals("RadioCountryView")) {
            selectedCountry = adapter.getCountryAt(position).getName();
            searchMode = false;
            showAdThenOpenStations();
        }
    }

    /**
     * Reports its outcome through the String result: an empty string means the list was parsed and
     * cached, and null means any step threw.
     */
    private class CountryListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressHelper.showProgress(getActivity(), getString(R.string.download_data), false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The device country code is sent with the request and also used below to reorder
                // the list.
                String countryCode = AppUtils.getCountryCode(getActivity());
                JSONObject params = new JSONObject();
                params.put("lstCountry", "all");
                params.put("currCode", countryCode);
                params.put("pk", getActivity().getPackageName());
                String response = AppUtils.postJson(getResources().getString(R.string.countryAPI),
                        params.toString());
                JSONObject json = new JSONObject(response);
                if (json.has("version")) {
                    String server_version = json.getString("version");
                    // forceUpdate is set only when the server version differs from this literal
                    // and the response also carries isForce set to true.
                    if (!"1.0.3".equals(server_version) && json.has("isForce")) {
                        boolean isForce = json.getBoolean("isForce");
                        if (isForce) {
                            forceUpdate = true;
                        }
                    }
                }

                if (json.has("nr")) {
                    // Each limit is clamped to the range 3 to 38; for example, 1 becomes 3, 50
                    // becomes 38 and 10 stays 10.
                    AudioConfig.recordAdLimit = Math.min(Math.max(json.getInt("nr"), 3), 38);
                }
                if (json.has("nc")) {
                    AudioConfig.countryAdLimit = Math.min(Math.max(json.getInt("nc"), 3), 38);
                }
                if (json.has("ns")) {
                    AudioConfig.stationAdLimit = Math.min(Math.max(json.getInt("ns"), 3), 38);
                }
                // A missing list_country throws, and the task then returns null, although any
                // limits already applied above stay in effect.
                JSONArray list_country = json.getJSONArray("list_country");
                ArrayList<Country> countries = new ArrayList<>();
                for (int i = 0; i < list_country.length(); i++) {
                    JSONObject item = list_country.getJSONObject(i);
                    Country country = new Country(item);
                    // A country whose code matches the device's code is moved to the front unless
                    // the code is af; all others keep the server's order.
                    if (!countryCode.equals("af") && countryCode.equals(country.getCode())) {
                        countries.add(0, country);
                    } else {
                        countries.add(country);
                    }

                }
                // Caching on Common lets a later onCreateView build the adapter directly without a
                // new request.
                common.setCountries(countries);
            } catch (Exception ignored) {
                return null;
            }

            return "";
        }

        @Override
        protected void onCancelled() {
            ProgressHelper.dismissProgress(getActivity());
        }

        /**
         * On success it installs a new adapter wired to onItemClick, dismisses the progress
         * indicator and then shows the update dialog if one was requested. On failure it replaces
         * the progress indicator with the timeout message.
         */
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (result != null) {
                adapter = new CountryAdapter(getActivity(), common.getCountries());
                adapter.setClickListener(CountryFragment.this::onItemClick);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                ProgressHelper.dismissProgress(getActivity());
                if (forceUpdate) {
                    showUpdateDialog();
                }
            } else {
                ProgressHelper.dismissProgress(getActivity());
                ProgressHelper.showProgress(getActivity(), getString(R.string.connect_timeout), true);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose positive button opens the app's store listing through a
     * market URI. If that launch throws ActivityNotFoundException, it checks whether any activity
     * resolves the market intent and otherwise falls back to a web URL, silently ignoring errors
     * from that last attempt.
     */
    public void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
        builder.setMessage(getActivity().getString(R.string.updateMessage));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.updateApp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.radioonlineworld")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.radioonlineworld"));
                    if (marketIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(marketIntent);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.radioonlineworld"));
                            getActivity().startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                }

            }
        });

        builder.setCancelable(false);
        builder.show();
    }
}
