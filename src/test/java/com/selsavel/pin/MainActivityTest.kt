/*
 * Robolectric tests that launch MainActivity through a Compose rule. They check the service start,
 * the banner, the interstitial shown on a low-battery drop, the values MainScreen draws from
 * BatteryRepository, and the cooling button. The Compose clock is moved by hand, and work that
 * runs on real threads is awaited with real sleeps.
 */
package com.selsavel.pin

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.ads.AdView
import com.selsavel.pin.data.BatteryInfo
import com.selsavel.pin.data.BatteryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // LiveClock never lets the screen idle, so the tests move its clock by hand.
    @Before
    fun holdClock() {
        rule.mainClock.autoAdvance = false
        // The first 100 ms lets the initial composition settle before a test looks.
        rule.mainClock.advanceTimeBy(100)
    }

    /**
     * Returns the view and all its descendants, depth first.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    @Test
    fun startRunsServiceInForegroundAndShowsScreen() {
        // Robolectric records the intent sent from onCreate without running the service, so the
        // test builds the service from that same intent and runs its start command.
        val started = shadowOf(rule.activity).nextStartedService
        assertEquals(BatteryService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BatteryService::class.java, started).create().startCommand(0, 1)
        val manager = rule.activity.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(manager).getNotification(1))
        rule.onNodeWithText("❄️ Làm mát thiết bị").assertExists()
        // A positive height shows the banner was given a size and laid out.
        assertTrue(rule.activity.window.decorView.all().any { it is AdView && it.isShown && it.height > 0 })
        service.destroy()
    }

    @Test
    fun dropBelowTenWhileDischargingShowsInterstitialAd() {
        // A created service is needed for its receiver; the activity's collector is already
        // running.
        val service = Robolectric.buildService(BatteryService::class.java).create()
        fun broadcast(level: Int, status: Int) {
            rule.activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status))
            shadowOf(Looper.getMainLooper()).idle()
        }
        broadcast(8, BatteryManager.BATTERY_STATUS_CHARGING)
        broadcast(5, BatteryManager.BATTERY_STATUS_CHARGING)
        // Readings under 10 while charging must not raise the ad event.
        assertNull(ShadowDialog.getLatestDialog())
        broadcast(12, BatteryManager.BATTERY_STATUS_DISCHARGING)
        broadcast(8, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // Dropping from 12 to 8 while discharging raises it, and the interstitial shows as a
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        service.destroy()

        val fresh = Robolectric.buildService(BatteryService::class.java).create()
        broadcast(5, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // A fresh service whose first reading is already 5 while discharging must not add a second
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        fresh.destroy()
    }

    @Test
    fun screenShowsBatteryInfo() {
        val info = BatteryInfo(level = 55, status = "Không sạc", health = "Tốt", temperature = 32.5f, voltage = 4200,
            pluggedSource = "Cáp USB", currentNow = 1250, power = 5.0f, capacityMah = 3000)
        BatteryRepository.updateBatteryInfo(info)
        // With autoAdvance off, the new values are only drawn after the clock moves.
        rule.mainClock.advanceTimeBy(100)
        // Voltage 4200 mV is expected as 4.2 V, temperature 32.5 as 32.5 °C and power 5.0 as 5.0
        // W.
        for (text in listOf("55%", "Cáp USB", "1250 mA", "5.0 W", "Không sạc", "3000 mAh", "32.5 °C", "4.2 V", "Tốt")) {
            rule.onNodeWithText(text).assertExists()
        }
        BatteryRepository.updateBatteryInfo(info.copy(isCharging = true))
        rule.mainClock.advanceTimeBy(100)
        // While charging, the level is expected with two decimals, so 55 shows as 55.00%.
        rule.onNodeWithText("55.00%").assertExists()
        rule.onNodeWithText("⚡ Đang sạc").assertExists()
    }

    // killBackgroundApps waits on Dispatchers.Default, in real time.
    private fun awaitText(text: String) {
        val end = System.currentTimeMillis() + 6000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            assertTrue("no $text", System.currentTimeMillis() < end)
            Thread.sleep(100)
            // The sleep lets real-time work finish and the clock advance lets the screen
            // recompose; both are needed on each turn.
            rule.mainClock.advanceTimeBy(100)
        }
    }

    @Test
    fun coolingKillsOtherAppsAndStepsLabel() {
        val activityManager = shadowOf(rule.activity.getSystemService(ActivityManager::class.java))
        // The app's own package is listed last, so finding the other package recorded as the last
        // one killed shows that the own package is skipped.
        activityManager.setProcesses(listOf("com.other.app", rule.activity.packageName).map { name ->
            ActivityManager.RunningAppProcessInfo(name, 0, arrayOf(name))
        })
        rule.onNodeWithText("❄️ Làm mát thiết bị").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Đang dọn dẹp & làm mát...").assertExists()
        awaitText("Thiết bị đã được làm mát")
        assertEquals("com.other.app", activityManager.backgroundPackage)
        // The label returns to its first text once cooling ends.
        awaitText("❄️ Làm mát thiết bị")
    }
}
