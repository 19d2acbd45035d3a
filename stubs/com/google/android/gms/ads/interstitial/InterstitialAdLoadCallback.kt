// Stand-in for the Google Mobile Ads SDK: the load callback, with the one member that is called.
package com.google.android.gms.ads.interstitial

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
}
