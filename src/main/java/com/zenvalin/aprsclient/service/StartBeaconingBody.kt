/*
 * Emits the current time on the service's _beaconTick every tickSecs seconds until the scope is
 * cancelled.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.startBeaconingBody(tickSecs: Long, smartBeacon: Boolean, service: AprsIsService) {
    while (isActive) {
        // The delay comes first, so the first tick fires one full interval after start.
        delay(tickSecs * 1000L)
        AppLogger.d("AprsIsService", "Beacon tick firing (smart=$smartBeacon)")
        service._beaconTick.emit(System.currentTimeMillis())
    }
}
