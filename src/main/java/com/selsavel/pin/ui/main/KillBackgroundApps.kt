/*
 * Asks the activity manager to kill background processes for every package in the running process
 * list except this app's own. It then steps the shared cooling state to 2 after four seconds and
 * to 0 three seconds later.
 */
package com.selsavel.pin.ui.main

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Kills other apps' background processes, then steps the cooling state to 2 and back to 0.
suspend fun killBackgroundApps(context: Context, coolingState: MutableState<Int>) {
    try {

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val myPkg = context.packageName

        val runningApps = am.runningAppProcesses
        runningApps?.let { apps ->
            for (process in apps) {
                if (process.pkgList != null) {
                    for (pkgName in process.pkgList) {
                        // Skipping our own package keeps this app's process out of the kill
                        // request.
                        if (pkgName != myPkg)
                            am.killBackgroundProcesses(pkgName)
                    }
                }
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }
    // The catch above lets the timed state steps run even when the kill loop throws.
    delay(4000)
    coolingState.value = 2
    delay(3000)
    coolingState.value = 0
}
