// Stand-in for the AdMob SDK (an ad service, not rebuilt here): only the members the app calls; no ad ever loads or shows.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * The width is ignored here, whereas the SDK sizes the banner from it.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
