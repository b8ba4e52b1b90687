/*
 * Writes an ack packet, flushes it and, if the writer reports no error, echoes it to the service
 * with a ">> " prefix. Failures are logged with a "Send ack failed: " prefix and not rethrown.
 */
package com.zenvalin.aprsclient.service

import FormatHelpers.ErrorLogger
import com.zenvalin.aprsclient.AppLogger
import java.io.PrintWriter
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendAck(
    scope: CoroutineScope,
    writer: PrintWriter,
    ack: String,
    service: AprsIsService
) {
    try {
        writer.write(ack)
        writer.flush()
        // PrintWriter keeps I/O errors to itself; checkError reports one, so it is logged below.
        if (writer.checkError()) throw java.io.IOException("write failed")

        // The echo runs only after checkError passes, so a failed ack is never shown as sent.
        service.appendRawExternal(">> ${ack.trim()}")

    } catch (e: Exception) {
        ErrorLogger.logPrefixed(
            "Send ack failed: ",
            e.message,
            AppLogger,
            "AprsIsService"
        )
    }
}
