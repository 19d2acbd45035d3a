/*
 * Starts BatteryService in the foreground and shows MainScreen. While the activity is at least
 * started, it answers each ad event from BatteryRepository by loading an interstitial and showing
 * it once loaded. Events emitted while the activity is stopped have no collector, and the shared
 * flow keeps no replay, so they are dropped.
 */
package com.selsavel.pin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selsavel.pin.data.BatteryRepository
import com.selsavel.pin.ui.main.MainScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including after a configuration change; the platform then
        // expects the service to call startForeground shortly after.
        ContextCompat.startForegroundService(this, Intent(this, BatteryService::class.java))
        setContent {
            MaterialTheme {
                MainScreen()
            }
        }
        // BatteryService sends the event when the level drops below 10% while discharging.
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarts when it
            // returns, so events are only taken in while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                BatteryRepository.triggerAdEvent.collect { showInterstitialAd() }
            }
        }
    }

    private fun showInterstitialAd() {
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // this@MainActivity is needed because a bare this here is the callback object,
                    // not an Activity.
                    ad.show(this@MainActivity)
                }
            })
    }
}
