package com.galronor.radioonlineworld.adapter;

import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.model.Station;

/**
 * Opens the popup menu for one station row and keeps the adapter, station and bound position that
 * StationMenuItemListener later reads.
 */
class StationMoreClickListener implements View.OnClickListener {
    final Station station;
    final int position;
    final StationAdapter adapter;

    StationMoreClickListener(StationAdapter adapter, Station station, int position) {
        this.adapter = adapter;
        this.station = station;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popupMenuView = new PopupMenu(adapter.context, view);
        popupMenuView.inflate(R.menu.station_menu);
        Menu menu = popupMenuView.getMenu();
        // Depends on the order of the menu resource: item 0 is retitled as the favourite toggle,
        // and item 3 is shown only from API 26, matching the shortcut action's own version check.
        MenuItem favoriteItem = menu.getItem(0);

        // The title follows the station's current flag, so the same item reads remove or add.
        if (station.isLove())
            favoriteItem.setTitle(adapter.context.getString(R.string.remove_favourite_menu));
        else
            favoriteItem.setTitle(adapter.context.getString(R.string.add_favourite_menu));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            menu.getItem(3).setVisible(true);
        else
            menu.getItem(3).setVisible(false);

        popupMenuView.setOnMenuItemClickListener(new StationMenuItemListener(this));
        popupMenuView.show();
    }
}
