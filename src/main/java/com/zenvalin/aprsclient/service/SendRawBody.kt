/*
 * Writes and flushes a raw line to the APRS-IS writer, then echoes it with a >> prefix to the
 * service raw log. Exceptions are logged, not rethrown.
 */
package com.zenvalin.aprsclient.service

import FormatHelpers.ErrorLogger
import com.zenvalin.aprsclient.AppLogger
import kotlinx.coroutines.CoroutineScope
import java.io.PrintWriter

private suspend fun CoroutineScope.sendRawBody(w: PrintWriter, raw: String, service: AprsIsService) {
    try {
        w.write(raw)
        w.flush()
        service.appendRawExternal(">> $raw")
    } catch (e: Exception) {
        ErrorLogger.logError("sendRaw failed: ", e.message, AppLogger, "AprsIsService")
    }
}
