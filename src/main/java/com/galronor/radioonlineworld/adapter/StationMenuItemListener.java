package com.galronor.radioonlineworld.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.ToastUtil;

import java.util.Locale;

/**
 * Handles the four actions of a station's popup menu, reading the adapter, station and position
 * from the StationMoreClickListener that created it. Share opens a text chooser with an install
 * link for the app. Report logs an analytics event with the station's id, name and stream link,
 * then shows a toast. Add-shortcut loads the logo as a bitmap for ShortcutIconTarget.
 * Add-favourite toggles and saves the flag, redraws the row and broadcasts a now-playing update.
 * Each handled id returns true so the menu treats the click as consumed; any other id returns
 * false.
 */
class StationMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final StationMoreClickListener moreListener;

    StationMenuItemListener(StationMoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_action:
                try {
                    Context context = moreListener.adapter.context;
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT,
                            context.getString(R.string.app_name));
                    // The install text is followed by the store listing address; when the device
                    // language is Vietnamese, the hl parameter is appended so the store page opens
                    // in that language.
                    String appLink = context.getString(R.string.install_app) +
                            "https://play.google.com/store/apps/details?id="
                            + "com.example.radioapp";

                    if (Locale.getDefault().getLanguage().equals("vi"))
                        appLink += "&hl=vi_VN";

                    share.putExtra(Intent.EXTRA_TEXT, appLink + "\n\n");

                    context.startActivity(Intent.createChooser(share, context.getString(R.string.choose)));

                } catch (Exception ignored) {
                }
                return true;
            case R.id.report_station:

                Context ctx = moreListener.adapter.context;
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                Bundle bundle = new Bundle();
                bundle.putString("radio_id", moreListener.station.getId());
                bundle.putString("radio_name", moreListener.station.getTitle());
                bundle.putString("radio_link", moreListener.station.getStreamUrl());
                firebaseAnalytics.logEvent("check_radio", bundle);

                // The success toast is shown right after the event is logged; it does not wait for
                // any result of the report.
                ToastUtil.makeColoredToast(ctx,
                        ctx.getString(R.string.item_checklink)
                                + " " + ctx.getString(R.string.success),
                        ctx.getResources().getColor(R.color.message_blue),
                        ctx.getResources().getColor(R.color.text_color_white),
                        Toast.LENGTH_LONG).show();

                return true;
            case R.id.add_shortcut_action:
                try {
                    // Pinned shortcuts need API 26, so below that this item does nothing; the logo
                    // URL is looked up by position in the adapter's current list, not taken from
                    // moreListener.station.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        com.bumptech.glide.RequestBuilder<Bitmap> imageRequest = com.bumptech.glide.Glide.with(moreListener.adapter.context).asBitmap();
                        imageRequest.load(moreListener.adapter.stations.get(moreListener.position).getImgUrl());
                        imageRequest.into(new ShortcutIconTarget(this));
                    }
                } catch (Exception ignored) {
                }

                return true;
            case R.id.add_favourite:
                // The flag is flipped first so that the save, the toast wording and the row redraw
                // all see the new value; for example, a station not yet favourited becomes
                // favourited and the toast uses the add string.
                moreListener.station.setLove(!moreListener.station.isLove());
                AppUtils.updateFavorite(moreListener.adapter.context,
                        moreListener.station, moreListener.station.isLove());
                ToastUtil.makeColoredToast(moreListener.adapter.context,
                        moreListener.adapter.context.getString(moreListener.station.isLove()
                                ? R.string.add_favourite_menu : R.string.remove_favourite_menu)
                                + " " + moreListener.adapter.context.getString(R.string.success),
                        moreListener.adapter.context.getResources().getColor(R.color.message_blue),
                        moreListener.adapter.context.getResources().getColor(R.color.text_color_white),
                        Toast.LENGTH_SHORT).show();
                moreListener.adapter.notifyItemChanged(moreListener.position);
                // The broadcast carries no extras; receivers registered for this action learn of
                // the change only from the action itself.
                Intent updateIntent = new Intent("com.galronor.radioonlineworld.tools.UPDATE_NOW_PLAYING_UI");
                moreListener.adapter.context.sendBroadcast(updateIntent);
                return true;
            default:
                return false;
        }
    }
}
