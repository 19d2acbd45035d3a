package com.selsavel.pin.data

// One battery reading: BatteryService's receiver fills it from ACTION_BATTERY_CHANGED and its
// polling adds current, power and capacity.
data class BatteryInfo(
    val level: Int = 0,
    val isCharging: Boolean = false,
    val isFull: Boolean = false,
    val isLow: Boolean = false,
    val status: String = "",
    val health: String = "",
    val temperature: Float = 0f,
    val voltage: Int = 0,
    val technology: String = "",
    val pluggedSource: String = "",
    val currentNow: Int = 0,
    val power: Float = 0f,
    val capacityMah: Int = 0
)
