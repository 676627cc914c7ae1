// Stand-in for the AdMob SDK (an ad service, not rebuilt here): only the members the app calls; no ad ever loads or shows.
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial that never loads, so every ad gate goes straight on to its action. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // This is always false, even after loadAd, whereas the SDK answers true once an ad has
        // loaded.
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
