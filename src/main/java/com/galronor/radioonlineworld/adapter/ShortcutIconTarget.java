package com.galronor.radioonlineworld.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.model.Station;

/**
 * Takes a station's logo bitmap from Glide and asks the launcher to pin a home-screen shortcut for
 * that station. The context and station come through the menu listener's StationMoreClickListener.
 * The shortcut reopens MainActivity with the station serialized as JSON.
 */
class ShortcutIconTarget extends com.bumptech.glide.request.target.CustomTarget<Bitmap> {
    final StationMenuItemListener menuListener;

    ShortcutIconTarget(StationMenuItemListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        Context context = menuListener.moreListener.adapter.context;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        Station station = menuListener.moreListener.station;
        Intent shortcutIntent =
                new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, MainActivity.class);
        // MainActivity receives the "fromShortcut" and "fromStation" extras; NEW_TASK with
        // CLEAR_TASK makes the launch start a fresh task rather than stacking on an existing one.
        shortcutIntent
                .putExtra("fromShortcut", true)
                .putExtra("fromStation", station.toJson().toString())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The station id is used as the shortcut id, so pinning the same station again refers to
        // the same shortcut.
        ShortcutInfo shortcutInfo =
                new ShortcutInfo.Builder(context, String.valueOf(station.getId()))
                        .setShortLabel(station.getTitle())
                        .setLongLabel(station.getCountry())
                        .setIcon(Icon.createWithBitmap(bitmap))
                        .setIntent(shortcutIntent)
                        .build();

        // On launchers without pin support nothing happens and no message is shown.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent pinnedShortcutCallbackIntent =
                    shortcutManager.createShortcutResultIntent(
                            shortcutInfo);
            // The system sends this broadcast only after the user accepts the pin request.
            PendingIntent successCallback = PendingIntent.getBroadcast(
                            context, 0, pinnedShortcutCallbackIntent, 0);
            shortcutManager.requestPinShortcut(
                    shortcutInfo,
                    successCallback.getIntentSender());
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // Do nothing
    }
}
