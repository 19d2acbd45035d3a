package com.selsavel.pin

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selsavel.pin.data.BatteryRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryServiceTest {
    private val controller = Robolectric.buildService(BatteryService::class.java).create()
    private val service = controller.get()

    @After
    fun stop() {
        controller.destroy()
    }

    private fun broadcast(status: Int, extras: Intent.() -> Unit) {
        service.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun broadcastBecomesBatteryInfo() {
        broadcast(BatteryManager.BATTERY_STATUS_CHARGING) {
            putExtra(BatteryManager.EXTRA_LEVEL, 45)
            putExtra(BatteryManager.EXTRA_SCALE, 50)
            putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
            putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
            putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        }
        with(BatteryRepository.batteryInfo.value) {
            assertEquals(listOf(90, true, false, false), listOf(level, isCharging, isFull, isLow))
            assertEquals(listOf("Đang sạc", "Củ sạc (AC)", "Tốt", "Li-ion"), listOf(status, pluggedSource, health, technology))
            assertEquals(listOf(32.5f, 4000), listOf(temperature, voltage))
        }

        broadcast(BatteryManager.BATTERY_STATUS_DISCHARGING) {}
        with(BatteryRepository.batteryInfo.value) {
            assertEquals(0, level)
            assertTrue(isLow)
            assertEquals(listOf("Không sạc", "Dùng pin"), listOf(status, pluggedSource))
        }
    }
}
