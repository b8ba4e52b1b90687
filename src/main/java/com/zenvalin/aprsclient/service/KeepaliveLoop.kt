/*
 * While the scope is active, sends a keepalive through the service at a fixed interval. The write
 * runs on the IO dispatcher and each send is logged.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun keepaliveLoop(
    scope: CoroutineScope,
    service: AprsIsService
) {

    while (scope.isActive) {

        // The wait comes first, so the first keepalive goes out one full interval after the loop
        // starts.
        delay(AprsIsService.KEEPALIVE_INTERVAL_MS)

        try {

            withContext(Dispatchers.IO) {
                sendKeepalive(service)
            }

            AppLogger.d(
                "AprsIsService",
                "Keepalive sent"
            )

        } catch (e: Exception) {

            AppLogger.w(
                "AprsIsService",
                "Keepalive failed: ${e.message}"
            )

            // A single failed send ends the loop, and this function does not start it again.
            break
        }

    }

}
