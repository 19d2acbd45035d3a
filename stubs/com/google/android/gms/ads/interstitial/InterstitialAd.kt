// Stand-in for the Google Mobile Ads SDK: load hands back a placeholder at once, and show puts up
// a plain full-screen box with a word in it that a tap or Back closes. No ad service is asked.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.AdRequest

class InterstitialAd private constructor() {
    fun show(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply {
            text = "Quảng cáo"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setOnClickListener { dialog.dismiss() }
        })
        dialog.show()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            callback.onAdLoaded(InterstitialAd())
        }
    }
}
