package com.selsavel.pin.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Shared between BatteryService, which writes, and the screen, which reads.
object BatteryRepository {
    private val _batteryInfo = MutableStateFlow(BatteryInfo())
    val batteryInfo: StateFlow<BatteryInfo> = _batteryInfo.asStateFlow()

    // The buffer keeps tryEmit from dropping the event while a collector is busy.
    val triggerAdEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun updateBatteryInfo(info: BatteryInfo) {
        _batteryInfo.value = info
    }

    // Applies the change to the latest value atomically, retrying if another write lands first.
    fun updateBatteryInfo(change: (BatteryInfo) -> BatteryInfo) {
        _batteryInfo.update(change)
    }
}
