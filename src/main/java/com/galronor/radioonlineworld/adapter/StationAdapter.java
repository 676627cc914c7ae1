package com.galronor.radioonlineworld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.adapter.filter.ChannelFilter;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;

import java.util.ArrayList;

/**
 * Lists stations and recordings in a RecyclerView. Each row shows a title, the slogan or the
 * categories, a favourite mark, the size for recordings, a logo and a country icon. A row tap goes
 * to StationClickListener with the adapter position. For a recording, the row's more button calls
 * OnItemClickListener. For any other station it opens the popup menu through
 * StationMoreClickListener, which holds this adapter, the bound station and its position.
 * getFilter builds a ChannelFilter once from filteredStations.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> implements Filterable {
    Context context;
    public ArrayList<Station> stations;
    private StationClickListener clickListener;
    private ChannelFilter stationFilter;
    private ArrayList<Station> filteredStations;
    private OnItemClickListener moreListener;


    public StationAdapter(Context context, ArrayList<Station> stations, StationClickListener onClick, boolean hasFilter, OnItemClickListener moreListener) {
        this.context = context;
        this.stations = stations;

        // filteredStations and moreListener are set only when hasFilter is true; otherwise both
        // stay null, so the filter receives a null list and the more button on a recording row
        // does nothing.
        if (hasFilter) {
            this.filteredStations = stations;
            this.moreListener = moreListener;
        }

        this.clickListener = onClick;
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder viewHolder, int position) {
        Station station = stations.get(position);
        viewHolder.nameView.setText(station.getTitle());

        // A slogan made only of whitespace counts as missing, so a slogan of "  " shows the
        // categories text instead.
        if (station.getSlogan() != null && !station.getSlogan().trim().equals(""))
            viewHolder.sloganView.setText(station.getSlogan());
        else
            viewHolder.sloganView.setText(station.getCategories());

        // Visibility is set in both branches because recycled rows keep whatever state the
        // previous station left.
        if (station.isLove())
            viewHolder.favoriteView.setVisibility(View.VISIBLE);
        else viewHolder.favoriteView.setVisibility(View.GONE);

        if (station.isRecord()) {
            viewHolder.sizeView.setVisibility(View.VISIBLE);
            // For recordings the stream URL is passed to formatFileLength, which turns it into the
            // displayed size text.
            viewHolder.sizeView.setText(AppUtils.formatFileLength(station.getStreamUrl()));
        } else
            viewHolder.sizeView.setVisibility(View.GONE);

        com.bumptech.glide.Glide.with(context).load(station.getImgUrl())
                .dontAnimate()
                .placeholder(R.drawable.radio_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(viewHolder.logoView);

        // Rows are recycled, so a recording's row gets the radio icon in place of the flag that the
        // row last held.
        if (!station.isRecord())
            com.bumptech.glide.Glide.with(context).load(station.getCountryUrl())
                    .dontAnimate()
                    .placeholder(R.drawable.radio_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.countryIconView);
        else
            com.bumptech.glide.Glide.with(context).load(R.drawable.radio_icon).into(viewHolder.countryIconView);

        // position is captured when the row is bound, so if rows move without a rebind the
        // listener reports the old position.
        if (station.isRecord()) {
            viewHolder.moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreListener != null) moreListener.onItemClick(v, position);
                }
            });
        } else {
            // A new listener is made on every bind so the popup acts on this bind's station and
            // position, not on one an earlier bind left on the recycled row.
            viewHolder.moreView.setOnClickListener(new StationMoreClickListener(this, station, position));
        }
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.station_item, viewGroup, false);
        return new StationViewHolder(view);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView, sloganView, sizeView;
        ImageView logoView, countryIconView, favoriteView, moreView;

        public StationViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txtStationName);
            sloganView = itemView.findViewById(R.id.txtStationSlogan);
            sizeView = itemView.findViewById(R.id.txtStationSize);
            logoView = itemView.findViewById(R.id.ivStationImg);
            countryIconView = itemView.findViewById(R.id.ivCountryIcon);
            favoriteView = itemView.findViewById(R.id.ivFavorite);
            moreView = itemView.findViewById(R.id.ivMoreAction);


            itemView.setTag("RadioStationView");
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be NO_POSITION (-1) during a pending layout change and is passed on
            // unchanged.
            if (clickListener != null) clickListener.onStationClick(view, getAdapterPosition());
        }
    }

    /**
     * Indexes the displayed stations list; an index out of range throws IndexOutOfBoundsException.
     */
    public Station getStationAt(int index) {
        return stations.get(index);
    }

    @Override
    public Filter getFilter() {
        if (stationFilter == null) {
            stationFilter = new ChannelFilter(filteredStations, this);
        }

        return stationFilter;
    }

    public interface StationClickListener {
        void onStationClick(View view, int position);
    }
}
