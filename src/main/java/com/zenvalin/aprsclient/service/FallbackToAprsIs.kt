/*
 * Writes a raw packet, flushes it and, only if the writer reports no error, echoes it to the
 * service with a ">> " prefix. Any exception is logged with a "Send failed: " prefix and not
 * rethrown.
 */
package com.zenvalin.aprsclient.service

import FormatHelpers.ErrorLogger
import com.zenvalin.aprsclient.AppLogger
import java.io.PrintWriter
import kotlinx.coroutines.CoroutineScope

internal suspend fun fallbackToAprsIs(
    scope: CoroutineScope,
    writer: PrintWriter,
    raw: String,
    service: AprsIsService
) {
    try {
        writer.write(raw)
        writer.flush()
        // PrintWriter keeps I/O errors to itself; checkError reports one, so it is logged below.
        if (writer.checkError()) throw java.io.IOException("write failed")

        // trim removes surrounding whitespace, such as a trailing line break, before the echo.
        service.appendRawExternal(">> ${raw.trim()}")

    } catch (e: Exception) {
        ErrorLogger.logPrefixed(
            "Send failed: ",
            e.message,
            AppLogger,
            "AprsIsService"
        )
    }
}
