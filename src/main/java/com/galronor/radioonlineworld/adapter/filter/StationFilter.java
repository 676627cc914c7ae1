package com.galronor.radioonlineworld.adapter.filter;

import android.widget.Filter;

import com.galronor.radioonlineworld.adapter.CountryAdapter;
import com.galronor.radioonlineworld.model.Country;

import java.util.ArrayList;

public class StationFilter extends Filter {
    CountryAdapter adapter;
    ArrayList<Country> items;
    public StationFilter(ArrayList<Country> items, CountryAdapter adapter) {
        this.adapter = adapter;
        this.items = items;
    }
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        if (constraint != null && constraint.length() > 0) {
            String filterPattern = constraint.toString().toUpperCase();
            //Adding filtered data to this array
            ArrayList<Country> filteredList = new ArrayList<>();
            //Iterating through all elements to find out matching
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getName().toUpperCase().contains(filterPattern) || items.get(i).getNormalizedName().contains(filterPattern)) {
                    filteredList.add(items.get(i));
                }
            }
            filterResults.count = filteredList.size();
            filterResults.values = filteredList;
        } else {
            //no filter text, so returning original list
            filterResults.count = items.size();
            filterResults.values = items;
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.countries = (ArrayList<Country>) results.values;
        adapter.notifyDataSetChanged();
    }


}
