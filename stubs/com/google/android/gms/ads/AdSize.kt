// Stand-in for the Google Mobile Ads SDK: the banner's height in dp, the one size AdView reads.
package com.google.android.gms.ads

class AdSize(val height: Int) {
    companion object {
        val BANNER = AdSize(50)
    }
}
