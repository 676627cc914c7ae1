/*
 * Shows countries in a RecyclerView, one row per country with its name and a flag image loaded by
 * Glide. Row taps go to a registered CountryClickListener with the tapped adapter position. Row
 * count, binding and getCountryAt all read the countries list. getFilter lazily builds a
 * StationFilter from filteredCountries, which starts as the same list object passed to the
 * constructor.
 */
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
import com.galronor.radioonlineworld.adapter.filter.StationFilter;
import com.galronor.radioonlineworld.model.Country;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {
    private Context context;
    private Country boundCountry = null;
    private CountryClickListener clickListener;
    private StationFilter countryFilter;
    public ArrayList<Country> countries;
    private ArrayList<Country> filteredCountries;

    public CountryAdapter(Context context, ArrayList<Country> countries) {
        this.context = context;
        this.countries = countries;
        // Both fields point to one list object, so a change made through either is seen by the
        // other until one of them is reassigned.
        this.filteredCountries = countries;
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public void setClickListener(CountryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {

        // Only the most recently bound row is kept here.
        boundCountry = countries.get(position);
        holder.nameView.setText(boundCountry.getName());

        // The placeholder shows while loading or when the URL is missing; DiskCacheStrategy.ALL
        // keeps both the original and the resized image on disk, so scrolling back reuses them.
        com.bumptech.glide.Glide.with(context).load(countries.get(position).getImgUrl())
                .dontAnimate()
                .placeholder(R.drawable.radio_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.flagView);
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.country_item, viewGroup, false);
        return new CountryViewHolder(view);
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView flagView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txtCountryName);
            flagView = itemView.findViewById(R.id.ivCountryFlag);
            itemView.setTag("RadioCountryView");
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while a layout change is pending, and
            // that value is passed to the listener unchanged.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Indexes the displayed countries list; an index out of range throws
     * IndexOutOfBoundsException.
     */
    public Country getCountryAt(int index) {
        return countries.get(index);
    }

    @Override
    public Filter getFilter() {
        // Built once and reused, so the filter keeps the list it was given on the first call even
        // if countries is replaced later.
        if (countryFilter == null) {
            countryFilter = new StationFilter(filteredCountries, this);
        }
        return countryFilter;
    }

    public interface CountryClickListener {
        void onItemClick(View view, int position);
    }
}
