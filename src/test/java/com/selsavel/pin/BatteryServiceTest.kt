/*
 * Robolectric tests that feed BatteryService hand-built ACTION_BATTERY_CHANGED broadcasts and
 * check what it writes to BatteryRepository, which notifications it posts by id and which launcher
 * alias it enables. JUnit builds a new instance per test, so each test gets its own created
 * service, destroyed after it. Broadcasts are delivered by idling the main looper, while polled
 * readings arrive in real time and are waited for.
 */
package com.selsavel.pin

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import com.selsavel.pin.data.BatteryInfo
import com.selsavel.pin.data.BatteryRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryServiceTest {
    /**
     * Only create is run, so the tests count on the service reacting to broadcasts without a start
     * command.
     */
    private val controller = Robolectric.buildService(BatteryService::class.java).create()
    private val service = controller.get()
    private val manager = service.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    @After
    fun stop() {
        controller.destroy()
    }

    // A null level sends no level extras.
    private fun broadcast(level: Int?, status: Int, extras: Intent.() -> Unit = {}) {
        // Status is set first and the extras block runs after it, so the block can override it; a
        // non-null level is written last and overrides any level the block set.
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status).apply(extras)
        if (level != null) intent.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        service.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast, so the service's receiver has run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun discharging(level: Int) = broadcast(level, BatteryManager.BATTERY_STATUS_DISCHARGING)

    private fun charging(level: Int) = broadcast(level, BatteryManager.BATTERY_STATUS_CHARGING)

    /**
     * Null when no notification with that id is posted, including after it was cancelled.
     */
    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun broadcastBecomesBatteryInfo() {
        broadcast(null, BatteryManager.BATTERY_STATUS_CHARGING) {
            putExtra(BatteryManager.EXTRA_LEVEL, 45)
            putExtra(BatteryManager.EXTRA_SCALE, 50)
            putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
            putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
            putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        }
        with(BatteryRepository.batteryInfo.value) {
            // Level 45 on a scale of 50 is expected as 90, a percentage of the scale.
            assertEquals(listOf(90, true, false, false), listOf(level, isCharging, isFull, isLow))
            assertEquals(listOf("Đang sạc", "Củ sạc (AC)", "Tốt", "Li-ion"), listOf(status, pluggedSource, health, technology))
            // Temperature arrives in tenths of a degree, so 325 becomes 32.5.
            assertEquals(listOf(32.5f, 4000), listOf(temperature, voltage))
        }

        // With no level or scale extras the level comes out 0 and counts as low, and each text
        // field is rebuilt from this broadcast alone.
        broadcast(null, BatteryManager.BATTERY_STATUS_DISCHARGING)
        with(BatteryRepository.batteryInfo.value) {
            assertEquals(0, level)
            assertTrue(isLow)
            assertEquals(listOf("Không sạc", "Dùng pin"), listOf(status, pluggedSource))
        }
    }

    @Test
    fun pollingAddsCurrentPowerAndCapacity() {
        val battery = shadowOf(service.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1250000)
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000)
        broadcast(50, BatteryManager.BATTERY_STATUS_DISCHARGING) { putExtra(BatteryManager.EXTRA_VOLTAGE, 4000) }
        // Current -1250000 becomes 1250, its absolute value in mA; power is 4000 mV times 1250 mA,
        // 5.0 W; a charge counter of 3000000 becomes 3000 mAh.
        awaitPoll { currentNow == 1250 && power == 5.0f && capacityMah == 3000 }
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 850)
        // A raw 850 is expected unchanged, unlike the large reading above.
        awaitPoll { currentNow == 850 }
        discharging(49)
        // A later broadcast must keep the polled current and capacity instead of resetting them to
        // zero.
        assertEquals(listOf(850, 3000), with(BatteryRepository.batteryInfo.value) { listOf(currentNow, capacityMah) })
    }

    private fun awaitPoll(done: BatteryInfo.() -> Boolean) {
        // Polled values arrive in real time, so this waits up to 3 s, checking every 50 ms, and
        // reports the last value on failure.
        val end = System.currentTimeMillis() + 3000
        while (!BatteryRepository.batteryInfo.value.done()) {
            assertTrue("no poll gave ${BatteryRepository.batteryInfo.value}", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun ongoingNotificationShowsLevelAndOpensApp() {
        broadcast(15, BatteryManager.BATTERY_STATUS_DISCHARGING) {
            putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
            putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        }
        // Id 1 is the ongoing notification: its title carries level and status, its text
        // temperature and health.
        val notification = notifications.getNotification(1)
        assertEquals("Pin: 15% - Không sạc", title(1))
        assertEquals("Nhiệt độ: 32.5°C | Sức khỏe: Tốt", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun alertsFireOncePerEpisode() {
        discharging(20)
        assertEquals("Pin yếu", title(2))
        // Cancelling by hand shows that the next discharging reading does not repost the alert.
        manager.cancel(2)
        discharging(18)
        assertNull(title(2))
        // Charging at the same level ends the episode without alerting.
        charging(18)
        assertNull(title(2))
        discharging(17)
        // Discharging again after charging starts a new episode, so the alert returns.
        assertEquals("Pin yếu", title(2))

        assertNull(title(3))
        charging(100)
        // Id 3 appears when a charging reading reaches 100.
        assertEquals("Pin đã đầy", title(3))
    }

    @Test
    fun launcherIconFollowsLevel() {
        val packageManager = service.packageManager
        // Each level must enable exactly one alias and disable the other two; the final 5 checks
        // the switch back from Green to Red.
        for ((level, enabled) in listOf(5 to "Red", 50 to "Yellow", 80 to "Green", 5 to "Red")) {
            discharging(level)
            for (colour in listOf("Green", "Yellow", "Red")) {
                val alias = ComponentName(service, "com.selsavel.pin.MainActivity_$colour")
                val expected = if (colour == enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                assertEquals("$colour at $level", expected, packageManager.getComponentEnabledSetting(alias))
            }
        }
    }
}
