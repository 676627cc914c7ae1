// Stand-in for the AdMob SDK (an ad service, not rebuilt here): only the members the app calls; no ad ever loads or shows.
package com.google.android.gms.ads;

public class LoadAdError {
}
