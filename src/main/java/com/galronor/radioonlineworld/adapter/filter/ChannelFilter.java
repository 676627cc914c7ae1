package com.galronor.radioonlineworld.adapter.filter;

import android.widget.Filter;

import com.galronor.radioonlineworld.adapter.StationAdapter;
import com.galronor.radioonlineworld.model.Station;

import java.util.ArrayList;

public class ChannelFilter extends Filter {
    StationAdapter adapter;
    ArrayList<Station> channels;
    public ChannelFilter(ArrayList<Station> channels, StationAdapter adapter) {
        this.adapter = adapter;
        this.channels = channels;
    }
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        if (constraint != null && constraint.length() > 0) {
            String filterPattern = constraint.toString().toUpperCase();
            //Adding filtered data to this array
            ArrayList<Station> filteredList = new ArrayList<>();
            //Iterating through all elements to find out matching
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).getTitle().toUpperCase().contains(filterPattern) || channels.get(i).getNormalizedTitle().contains(filterPattern)
                || (channels.get(i).getCategories() != null &&  channels.get(i).getCategories().toUpperCase().contains(filterPattern))) {
                    filteredList.add(channels.get(i));
                }
            }
            filterResults.count = filteredList.size();
            filterResults.values = filteredList;
        } else {
            //no filter text, so returning original list
            filterResults.count = channels.size();
            filterResults.values = channels;
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.stations = (ArrayList<Station>) results.values;
        adapter.notifyDataSetChanged();
    }


}
