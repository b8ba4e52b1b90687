/*
 * Opens a TCP connection for the service and stores the socket, writer and reader on it. The
 * service's disconnecting flag is checked before and after the socket is created, so a disconnect
 * in between closes it and clears the field.
 */
package com.zenvalin.aprsclient.service

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

internal suspend fun openConnection(
    scope: CoroutineScope,
    service: AprsIsService,
    host: String,
    port: Int
) {

    if (service.disconnecting) return

    // create socket
    service.socket = Socket()

    service.socket?.apply {
        // soTimeout makes a blocking read throw SocketTimeoutException after SOCKET_TIMEOUT_MS
        // instead of waiting forever.
        soTimeout = AprsIsService.SOCKET_TIMEOUT_MS
        keepAlive = true
        tcpNoDelay = true
    }

    if (service.disconnecting) {
        service.socket?.close()
        service.socket = null
        return
    }

    // connect
    service.socket!!
        .connect(
            InetSocketAddress(host, port),
            5000
        )

    // Streams are wrapped only after connect succeeds. A connect that fails or exceeds 5000 ms
    // throws to the caller first.
    service.writer =
        PrintWriter(
            BufferedWriter(
                OutputStreamWriter(
                    service.socket!!.getOutputStream()
                )
            ),
            true
        )

    service.reader =
        BufferedReader(
            InputStreamReader(
                service.socket!!.getInputStream()
            )
        )
}
