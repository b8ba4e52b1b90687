/*
 * Asks IssPredictor to fetch the ISS TLE through the service and logs success. Any exception is
 * swallowed without a log line.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.AppLogger
import com.zenvalin.aprsclient.data.IssPredictor
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshIssTle(
    scope: CoroutineScope,
    service: AprsIsService
) {
    try {
        IssPredictor.fetchTle(service)
        AppLogger.i("TLE", "ISS TLE auto-refreshed")
    } catch (_: Exception) {
        // ignore failures
    }
}
