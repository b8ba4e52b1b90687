package com.zenvalin.aprsclient.testing

import java.io.Closeable
import java.net.Socket
import java.net.SocketTimeoutException
import stubs.AprsIsServer

/** A second client of the APRS-IS stand-in, playing the rest of the network. */
class NetStation(port: Int, call: String) : Closeable {
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 200 }
    private val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
    private val writer = socket.getOutputStream().bufferedWriter(Charsets.ISO_8859_1)

    init {
        send("user $call pass ${AprsIsServer.passcode(call)} vers test 1")
        expect("logresp") { it.startsWith("# logresp") }
    }

    fun send(line: String) { writer.write(line + "\r\n"); writer.flush() }

    /** The next line from the server that matches [match], skipping others. */
    fun expect(what: String, timeoutMs: Long = 5000, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val line = try { reader.readLine() } catch (_: SocketTimeoutException) { continue } ?: break
            if (match(line)) return line
        }
        throw AssertionError("no line from the server: $what")
    }

    override fun close() = socket.close()
}
