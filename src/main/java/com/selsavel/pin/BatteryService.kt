/*
 * Runs as a foreground service that tracks the battery from two sources and merges both into the
 * shared BatteryRepository record. Each battery-changed broadcast rebuilds level, status, health,
 * temperature, voltage, technology and plug source, then drives in order the repository update,
 * the ongoing notification, the low and full alerts and the launcher icon choice. A coroutine
 * started in onCreate polls BatteryManager every second and replaces only current, power and
 * capacity, taking voltage from whatever the latest record holds. The alert flags and
 * previousLevel carry state from one broadcast to the next, and onDestroy unregisters the receiver
 * and cancels the polling job.
 */
package com.selsavel.pin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.selsavel.pin.data.BatteryInfo
import com.selsavel.pin.data.BatteryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BatteryService : Service() {

    private val CHANNEL_ID = "BatteryServiceChannel"
    private val ALERT_CHANNEL_ID = "BatteryAlertChannel"
    /**
     * Each alert flag makes its alert appear once per episode and is cleared by checkAndShowAlerts
     * when that condition ends.
     */
    private var isLowBatteryAlertShown = false
    private var isFullBatteryAlertShown = false

    /**
     * Parent job of the polling coroutine, so cancelling it in onDestroy ends the loop.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Default + serviceJob)

    /**
     * -1 means no broadcast has arrived yet, which keeps the first broadcast from counting as a
     * drop.
     */
    private var previousLevel = -1
    
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Integer percentage, e.g. level 45 on scale 50 gives 90; a missing level or scale
                // extra gives 0.
                val batteryPct = if (level != -1 && scale != -1) (level * 100 / scale) else 0
                
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A FULL status counts as charging too, which the full-battery alert depends on.
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                 status == BatteryManager.BATTERY_STATUS_FULL
                // Reaching 100% marks the battery full even when the status is discharging.
                val isFull = status == BatteryManager.BATTERY_STATUS_FULL || batteryPct == 100
                
                // The default 0 matches none of the listed constants, so a missing extra shows the
                // unknown label.
                val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                val healthStr = when(health) {
                    BatteryManager.BATTERY_HEALTH_GOOD -> "Tốt"
                    BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Quá nhiệt"
                    BatteryManager.BATTERY_HEALTH_DEAD -> "Hỏng"
                    BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Quá áp"
                    BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Lỗi không xác định"
                    BatteryManager.BATTERY_HEALTH_COLD -> "Quá lạnh"
                    else -> "Không rõ"
                }
                
                val statusStr = when(status) {
                    BatteryManager.BATTERY_STATUS_CHARGING -> "Đang sạc"
                    // Discharging and not-charging share one label, so the notification cannot
                    // tell them apart.
                    BatteryManager.BATTERY_STATUS_DISCHARGING -> "Không sạc"
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Không sạc"
                    BatteryManager.BATTERY_STATUS_FULL -> "Đã đầy"
                    else -> "Không rõ"
                }

                // The extra is in tenths of a degree Celsius, so 315 becomes 31.5.
                val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
                val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                val technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "Không rõ"
                
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                // Unplugged (0) and a missing extra (-1) both fall to the on-battery label.
                val pluggedStr = when (plugged) {
                    BatteryManager.BATTERY_PLUGGED_AC -> "Củ sạc (AC)"
                    BatteryManager.BATTERY_PLUGGED_USB -> "Cáp USB"
                    BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Sạc Không dây"
                    else -> "Dùng pin"
                }

                // The threshold is inclusive, so exactly 20% already counts as low.
                val isLow = batteryPct <= 20

                // The copy keeps current, power and capacity from the last poll.
                val newInfo = BatteryRepository.batteryInfo.value.copy(
                    level = batteryPct,
                    isCharging = isCharging,
                    isFull = isFull,
                    isLow = isLow,
                    status = statusStr,
                    health = healthStr,
                    temperature = temp,
                    voltage = voltage,
                    technology = technology,
                    pluggedSource = pluggedStr
                )
                
                // Chỉ phát sự kiện quảng cáo khi pin tụt xuống dưới 10% lúc không sạc
                if (previousLevel != -1 && batteryPct < previousLevel && batteryPct < 10 && !isCharging) {
                    // Fires on every falling step under 10% while not charging, e.g. 10→9 and
                    // again 9→8, but not on a rise or an unchanged level.
                    BatteryRepository.triggerAdEvent.tryEmit(Unit)
                }
                // Stored after the check, so the next broadcast compares against this one.
                previousLevel = batteryPct

                BatteryRepository.updateBatteryInfo(newInfo)
                updateNotification(newInfo)
                checkAndShowAlerts(newInfo)
                updateAppIcon(batteryPct)
            }
        }
    }

    /**
     * Exactly one of three activity aliases is left enabled: below 10% red, 10 to 60% yellow,
     * above 60% green, so 60 gives yellow and 61 gives green.
     */
    private fun updateAppIcon(level: Int) {
        val pm = packageManager
        val activityGreen = ComponentName(packageName, "$packageName.MainActivity_Green")
        val activityYellow = ComponentName(packageName, "$packageName.MainActivity_Yellow")
        val activityRed = ComponentName(packageName, "$packageName.MainActivity_Red")

        val targetActivity = when {
            level < 10 -> activityRed    // Đỏ
            level <= 60 -> activityYellow // Vàng
            else -> activityGreen        // Xanh
        }

        val activities = listOf(activityGreen, activityYellow, activityRed)
        
        // Kiểm tra trạng thái hiện tại để tránh gọi API thừa
        val currentState = pm.getComponentEnabledSetting(targetActivity)
        // A target in its default state also counts as not enabled, so the first run writes all
        // three settings.
        if (currentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            activities.forEach { activity ->
                val state = if (activity == targetActivity) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
                
                // Sử dụng DONT_KILL_APP để không làm văng app chính
                pm.setComponentEnabledSetting(
                    activity,
                    state,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        // Id 1 is the same id updateNotification posts under, so each update replaces this
        // placeholder; channels must already exist on O and later.
        startForeground(1, createInitialNotification())
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(batteryReceiver, filter)
        startPolling()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver and stops the loop so neither outlives the service.
        unregisterReceiver(batteryReceiver)
        serviceJob.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service after it is killed; the intent is not used.
        return START_STICKY
    }

    private fun startPolling() {
        serviceScope.launch {
            val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
            // Runs until serviceJob is cancelled; delay is where cancellation takes effect.
            while (true) {
                try {
                    val currentMicroAmps = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    // The sign is dropped and values above 10000 are taken as microamps, e.g.
                    // -1,500,000 gives 1500 mA while 850 stays 850.
                    val currentMa = Math.abs(currentMicroAmps).let { if (it > 10000) it / 1000 else it }
                    
                    val capacityUah = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                    // Integer division truncates, e.g. 3,456,789 µAh gives 3456 mAh.
                    val capacityMah = capacityUah / 1000

                    // The copy keeps the fields the receiver last wrote and replaces only current,
                    // power and capacity. It is made inside the update, so a broadcast that lands
                    // meanwhile is not overwritten.
                    BatteryRepository.updateBatteryInfo { latestInfo ->
                        val voltageMv = latestInfo.voltage
                        // mA times mV gives µW, so 1500 mA at 4000 mV is 6,000,000 / 1e6 = 6.0 W.
                        val powerW = currentMa * voltageMv / 1_000_000f // W

                        latestInfo.copy(
                            currentNow = currentMa,
                            power = powerW,
                            capacityMah = capacityMah
                            // Các thông tin khác đã được update bởi receiver
                        )
                    }
                } catch (e: Exception) {
                    // Any failure is logged and the loop carries on after the usual delay.
                    e.printStackTrace()
                }
                delay(1000)
            }
        }
    }

    private fun createNotificationChannels() {
        // Channels exist only on Android O and later; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Trạng Thái Pin",
                NotificationManager.IMPORTANCE_LOW
            )
            // High importance lets low and full alerts interrupt, while the status channel stays
            // quiet.
            val alertChannel = NotificationChannel(
                ALERT_CHANNEL_ID,
                "Cảnh Báo Pin",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
            manager.createNotificationChannel(alertChannel)
        }
    }

    private fun createInitialNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // All three PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so they resolve to
        // one shared intent that opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Đang theo dõi pin")
            .setContentText("Đang lấy thông tin...")
            .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(info: BatteryInfo) {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Rebuilt on every broadcast from the fresh record, so title and text always show the
        // latest level, status, temperature and health.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Pin: ${info.level}% - ${info.status}")
            .setContentText("Nhiệt độ: ${info.temperature}°C | Sức khỏe: ${info.health}")
            .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true) // Không rung mỗi lần update
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(1, notification)
    }

    private fun checkAndShowAlerts(info: BatteryInfo) {
        // Cảnh báo pin yếu
        if (info.isLow && !info.isCharging && !isLowBatteryAlertShown) {
            showAlertNotification(
                title = "Pin yếu",
                message = "Pin chỉ còn ${info.level}%. Hãy cắm sạc ngay!",
                notificationId = 2
            )
            isLowBatteryAlertShown = true
        } else if (!info.isLow || info.isCharging) {
            isLowBatteryAlertShown = false
        }

        // Cảnh báo pin đầy
        if (info.isFull && info.isCharging && !isFullBatteryAlertShown) {
            showAlertNotification(
                title = "Pin đã đầy",
                message = "Pin đã đạt ${info.level}%. Bạn có thể rút sạc.",
                notificationId = 3
            )
            isFullBatteryAlertShown = true
        } else if (!info.isFull || !info.isCharging) {
            isFullBatteryAlertShown = false
        }
    }

    /**
     * Ids 2 and 3 keep the low and full alerts apart from each other and from the ongoing
     * notification; auto-cancel removes one when tapped.
     */
    private fun showAlertNotification(title: String, message: String, notificationId: Int) {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)
    }
}
