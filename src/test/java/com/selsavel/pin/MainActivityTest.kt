package com.selsavel.pin

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // LiveClock never lets the screen idle, so the tests move its clock by hand.
    @Before
    fun holdClock() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(100)
    }

    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    @Test
    fun startRunsServiceInForegroundAndShowsScreen() {
        val started = shadowOf(rule.activity).nextStartedService
        assertEquals(BatteryService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BatteryService::class.java, started).create().startCommand(0, 1)
        val manager = rule.activity.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(manager).getNotification(1))
        rule.onNodeWithText("❄️ Làm mát thiết bị").assertExists()
        assertTrue(rule.activity.window.decorView.all().any { it is AdView && it.isShown && it.height > 0 })
        service.destroy()
    }
}
