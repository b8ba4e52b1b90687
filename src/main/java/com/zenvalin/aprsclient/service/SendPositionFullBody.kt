/*
 * Writes one position beacon to the APRS-IS writer and flushes it. Only when no write error is
 * flagged does it echo the trimmed line to the service raw log and the transmit log.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.AppLogger
import com.zenvalin.aprsclient.data.TxLog
import kotlinx.coroutines.CoroutineScope
import java.io.PrintWriter

private suspend fun CoroutineScope.sendPositionFullBody(w: PrintWriter, raw: String, service: AprsIsService) {
    try {
        w.write(raw)
        w.flush()
        // PrintWriter swallows I/O errors, so checkError is the only sign that the write failed.
        if (w.checkError()) {
            AppLogger.e("AprsIsService", "sendPositionFull: write error flag set")
        } else {
            service.appendRawExternal(">> ${raw.trim()}")
            TxLog.add(raw.trim(), "APRS_IS")
            AppLogger.d("AprsIsService", "sendPositionFull: sent OK")
        }
    }
    catch (e: Exception) {
        AppLogger.e("AprsIsService", "Beacon failed: ${e::class.simpleName}: ${e.message}")
    }
}
