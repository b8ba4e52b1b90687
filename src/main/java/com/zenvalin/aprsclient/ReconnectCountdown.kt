/*
 * Counts down a reconnect delay, once per second, showing the remaining seconds in the activity's
 * status view. It is meant to run inside a coroutine.
 */
package com.zenvalin.aprsclient

import kotlinx.coroutines.delay

class ReconnectCountdown(private val seconds: Int, private val activity: MainActivity) {
    suspend fun run() {
        var remaining = seconds
        while (remaining > 0) {
            // Stops early once the status view is gone. Checked on each tick.
            if (activity.statusTv == null) break
            // The UI update reads the count at the time it runs
            activity.runOnUiThread { updateCountdownText(activity, remaining) }
            delay(1000L)
            remaining--
        }
    }

    companion object {
        fun updateCountdownText(activity: MainActivity, seconds: Int) {
            activity.statusTv?.text = "Reconnecting in ${seconds}s..."
        }
    }
}
