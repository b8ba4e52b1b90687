/*
 * Writes and flushes a status line, then echoes it with a >> prefix to the raw log. Failures are
 * logged only.
 */
package com.zenvalin.aprsclient.service

import FormatHelpers.ErrorLogger
import com.zenvalin.aprsclient.AppLogger
import kotlinx.coroutines.CoroutineScope
import java.io.PrintWriter

private suspend fun CoroutineScope.sendStatusBody(w: PrintWriter, raw: String, service: AprsIsService) {
    try {
        w.write(raw)
        w.flush()
        service.appendRawExternal(">> $raw")
    } catch (e: Exception) {
        ErrorLogger.logError("Status failed: ", e.message, AppLogger, "AprsIsService")
    }
}
