/*
 * Shows the saved recordings as a list and lets the user play, delete, rename or share each one
 * from it. onCreateView loads the recordings into the shared Common list, builds the adapter and
 * the banner ad. While the fragment is resumed, a registered receiver reloads the list. Rows call
 * back into onStationClick for playback and onItemClick for a popup menu of file actions. Renaming
 * goes through RenameFileDialogFragment, which reports back to onActivityResult under request code
 * 2000; a successful rename triggers a delayed reload of the files.
 */
package com.galronor.radioonlineworld.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.adapter.OnItemClickListener;
import com.galronor.radioonlineworld.adapter.StationAdapter;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.ProgressHelper;
import com.galronor.radioonlineworld.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists recorded files from AppUtils.loadRecordings in the shared Common station list; playing,
 * deleting, renaming and sharing act on the row's station in the adapter's shown list.
 */
public class RecordStationFragment extends Fragment
        implements StationAdapter.StationClickListener, OnItemClickListener {

    /**
     * Holds the banner; createAdSize reads its width, so it must be assigned before setupAdBanner
     * runs.
     */
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * The application object, cast to Common; it owns the station list that this fragment replaces
     * with the recordings and that the adapter is built from.
     */
    private Common common;
    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    /**
     * Replaced with a new instance on every refreshStationList, so any search filter applied to
     * the old adapter is dropped on reload.
     */
    private StationAdapter stationAdapter;
    private TextView noStationText;

    /**
     * Hidden when the view is built; its click scrolls back to the first row and hides it again.
     */
    private FloatingActionButton floatingButton;
    /**
     * Reloads recordings whenever the song update broadcast arrives while resumed, and clears
     * the list's country so that no country list is reused in place of the recordings.
     */
    private BroadcastReceiver stationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reads the recording files again, so changes made on disk since the last load
                // show up.
                common.setStations(AppUtils.loadRecordings(getActivity()));
                common.setStationListCountry(null);
                refreshStationList();
            } catch (Exception e) {
                Log.e("Recorded List", e.getMessage());
            }
        }
    };

    /**
     * Converts the container's width from pixels to density-independent units for an adaptive
     * banner; e.g. 1080 px at density 2.625 gives (int) 411.43 = 411.
     */
    private AdSize createAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        // Before the container has been laid out its width is 0, as when setupAdBanner runs from
        // onCreateView, so the full screen width is used instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * Builds a fresh adapter over Common's current list and swaps it in, then shows the empty-list
     * text when that list is null or empty and hides it otherwise.
     */
    private void refreshStationList() {

        stationAdapter = new StationAdapter(getActivity(), common.getStations(), this, true, this);
        recyclerView.setAdapter(stationAdapter);
        stationAdapter.notifyDataSetChanged();
        if (common.getStations() == null || common.getStations().isEmpty()) {
            noStationText.setVisibility(View.VISIBLE);
        } else {
            noStationText.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys any earlier banner before replacing it, so only one AdView lives in the container
     * at a time.
     */
    private void setupAdBanner() {
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        // Clears the container so the new banner does not stack beside an old child view.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        // Releases the banner along with the fragment.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // Pairs with the registration in onResume; updates broadcast while paused are not
        // received, so the list is not reloaded for them.
        getActivity().unregisterReceiver(stationUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Listens for the song-playing UI update action, which makes the receiver reload the
        // recordings.
        getActivity()
                .registerReceiver(stationUpdateReceiver,
                        new IntentFilter("com.galronor.radioonlineworld.tools.ACTION_UPDATE_SONG_PLAYING_UI"));

    }

    /**
     * Loading the recordings here replaces whatever station list Common held, and clears the
     * pager and the list's country so the rest of the app sees the recorded list.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.station_fragment, parent, false);
        common = ((Common) Common.getAppContext());

        recyclerView = rootView.findViewById(R.id.rvStation);

        floatingButton = rootView.findViewById(R.id.floating_action_button);
        // The scroll-to-top button starts hidden on this screen.
        floatingButton.hide();

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // stationAdapter is still null the first time the view is built; refreshStationList below
        // installs the real adapter.
        recyclerView.setAdapter(stationAdapter);

        noStationText = rootView.findViewById(R.id.txtNoStation);

        ArrayList<Station> list = AppUtils.loadRecordings(getActivity());

        common.setStations(list);
        common.setPager(null);
        common.setStationListCountry(null);

        refreshStationList();
        // Needed for onCreateOptionsMenu to be called, which adds the search field.
        setHasOptionsMenu(true);

        floatingButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recyclerView.smoothScrollToPosition(0);
                        floatingButton.hide();
                    }
                });

        // Assigned just before setupAdBanner because createAdSize reads this container's width.
        adContainer = rootView.findViewById(R.id.ad_view_container);
        setupAdBanner();

        return rootView;
    }

    /**
     * Receives the rename dialog's result; only RESULT_OK leads to a reload, so a cancelled or
     * failed rename leaves the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 2000 is the request code given to the rename dialog
        if (requestCode == 2000
                && resultCode == Activity.RESULT_OK
                && common != null) {

            ProgressHelper.showProgress(
                    getActivity(), getString(R.string.rename_file_progress), false);

            // The Handler is created on the main thread, so the runnable runs there two seconds
            // later, while the progress dialog stays up.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A screen left meanwhile only closes its progress dialog.
                            if (getActivity() == null) {
                                ProgressHelper.dismissProgress(null);
                                return;
                            }
                            // Reloads from disk so the renamed file appears under its new name.
                            common.setStations(AppUtils.loadRecordings(getActivity()));
                            refreshStationList();

                            ProgressHelper.dismissProgress(getActivity());
                            ToastUtil.makeColoredToast(
                                            getActivity(),
                                            getString(R.string.rename_file_done),
                                            getResources().getColor(R.color.message_blue),
                                            getResources().getColor(R.color.text_color_white),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    },
                    2000L);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Adds the search field; the adapter's filter runs only when a query is submitted, not on each
     * keystroke.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_record_station));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        stationAdapter.getFilter().filter(query);
                        // Returning false lets the SearchView also perform its default submit
                        // action after the filter has started.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
        // Tints the search icon white.
        AppUtils.tintMenuIcon(getActivity(), searchItem, R.color.paintWhite);
        // Prefill the search when a query was passed in the arguments
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getString("RadioStationSearch") != null) {
            searchItem.expandActionView(); // expand the search menu
            // Passing false sets the text without submitting it, so the list is not filtered until
            // the user submits.
            searchView.setQuery(bundle.getString("RadioStationSearch"), false);
            searchView.clearFocus();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only rows tagged "RadioStationView" start playback; any other tagged view passed in is
     * ignored.
     */
    @Override
    public void onStationClick(View view, final int position) {
        if (view.getTag().equals("RadioStationView")) {
            final Station station = stationAdapter.getStationAt(position);

            // A recording in progress is stopped before the current station changes to the chosen
            // file.
            if (common.isServiceRunning() && common.getMusicService() != null) {
                if (common.getMusicService().recording) {
                    common.getMusicService().stopRecording();
                }
            }
            // Tells the now-playing UI to refresh before the new station is set.
            Intent intent = new Intent("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI");
            intent.putExtra("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI", true);
            getActivity().sendBroadcast(intent);
            common.setCurrentStation(station);

            // A running service is asked to play the new current station; otherwise starting the
            // service begins playback.
            if (common.isServiceRunning()) {
                common.getMusicService().startPlayback(false);
            } else {
                common.startMusicService();
            }
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        // Opens the file-action menu anchored on the tapped view; position is the row in the
        // adapter's shown list.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.recorded_menu);
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.rec_action_delete:
                                {
                                    // The position indexes the adapter's shown list, which a
                                    // search may have narrowed, so the row leaves both lists.
                                    if (!common.getStations().isEmpty()) {
                                        Station station = stationAdapter.getStationAt(position);
                                        stationAdapter.stations.remove(station);
                                        common.getStations().remove(station);
                                        // For a recording the stream URL is a local file path, so
                                        // the file is removed from storage too; if the file is
                                        // already gone, only the list entries are removed.
                                        File file = new File(station.getStreamUrl());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        ToastUtil.makeColoredToast(
                                                        getActivity(),
                                                        getString(R.string.action_delete_ok),
                                                        getResources().getColor(R.color.message_blue),
                                                        getResources().getColor(R.color.text_color_white),
                                                        Toast.LENGTH_LONG)
                                                .show();

                                        // The empty text is only shown here, never hidden, since a
                                        // deletion can only shrink the list.
                                        stationAdapter.notifyDataSetChanged();
                                        if (common.getStations() == null || common.getStations().isEmpty()) {
                                            noStationText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    return true;
                                }
                            case R.id.rec_action_delete_all:
                                {
                                    // Deletes the file behind every entry in Common's full list,
                                    // not only the rows a search left visible, then empties that
                                    // list.
                                    for (Station station : common.getStations()) {
                                        File file = new File(station.getStreamUrl());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                    common.getStations().clear();
                                    stationAdapter.notifyDataSetChanged();
                                    noStationText.setVisibility(View.VISIBLE);
                                    ToastUtil.makeColoredToast(
                                                    getActivity(),
                                                    getString(R.string.action_delete_all_ok),
                                                    getResources().getColor(R.color.message_blue),
                                                    getResources().getColor(R.color.text_color_white),
                                                    Toast.LENGTH_LONG)
                                            .show();

                                    return true;
                                }
                            case R.id.rec_action_rename:
                                {
                                    // Sends the file's id, path and title to the dialog;
                                    // setTargetFragment with 2000 makes it report back to
                                    // onActivityResult here.
                                    Station station = stationAdapter.getStationAt(position);
                                    RenameFileDialogFragment renameFileDialogFragment =
                                            RenameFileDialogFragment.newInstance(
                                                    station.getId(),
                                                    station.getStreamUrl(),
                                                    station.getTitle());
                                    renameFileDialogFragment.setTargetFragment(
                                            RecordStationFragment.this, 2000);
                                    renameFileDialogFragment.show(
                                            getFragmentManager().beginTransaction(), "RenameDialogFragment");
                                    return true;
                                }
                            case R.id.rec_action_share:
                                {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("audio/*");

                                    File file = new File(stationAdapter.getStationAt(position).getStreamUrl());

                                    // Wraps the file in a content URI from the app's FileProvider
                                    // authority, so the receiving app does not need direct file
                                    // access.
                                    Uri uri =
                                            FileProvider.getUriForFile(
                                                    getActivity(), "com.galronor.radioonlineworld.fileprovider", file);
                                    intent.putExtra(
                                            Intent.EXTRA_TEXT, stationAdapter.getStationAt(position).getTitle());
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    // Grants the chosen app read access to that URI for this
                                    // share.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(
                                            Intent.createChooser(intent, getString(R.string.app_name)));
                                    return true;
                                }

                            // Items not handled here return false, leaving them to other handlers.
                            default:
                                return false;
                        }
                    }
                });
        popup.show();
    }
}
