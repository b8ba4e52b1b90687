package com.zenvalin.aprsclient.testing

import com.zenvalin.aprsclient.audio.Ax25Encoder
import com.zenvalin.aprsclient.audio.Bell202Modulator
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Debian's servers the tests run on 127.0.0.1: direwolf (a KISS/AGW TNC) and aiosmtpd (SMTP).

fun freePort() = ServerSocket(0).use { it.localPort }

/** Waits (real time, up to 15 s) until cond holds; on time out, says what with the server's output. */
private fun waitFor(what: String, out: CharSequence, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out: $what\n$out" }
        Thread.sleep(50)
    }
}

private fun Process.copyTo(out: StringBuffer) = apply {
    Thread { inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } }.apply { isDaemon = true }.start()
}

/** Modulated audio of one packet, with silence around it. */
fun audio(tnc2: String) = ShortArray(11025) + Bell202Modulator.modulate(Ax25Encoder.encodeUi(tnc2)) + ShortArray(11025)

/**
 * direwolf as a KISS and AGW TNC: it hears the packets played into its audio input (stdin) and logs
 * what it decodes and what it is asked to send.
 */
class Direwolf : Closeable {
    val log = StringBuffer()
    val kissPort = freePort()
    val agwPort = freePort()
    private val dw: Process

    init {
        val conf = File.createTempFile("direwolf", ".conf").apply {
            writeText("ADEVICE stdin null\nARATE 22050\nMYCALL N0CALL-1\nMODEM 1200\nAGWPORT $agwPort\nKISSPORT $kissPort\n")
            deleteOnExit()
        }
        dw = ProcessBuilder("direwolf", "-c", conf.path, "-t", "0", "-r", "22050", "-").redirectErrorStream(true).start().copyTo(log)
        waitFor("direwolf ready") { log.contains("KISS TCP client application 0 on port") }
    }

    fun waitFor(what: String, cond: () -> Boolean) = waitFor(what, log, cond)

    /** Plays one packet into direwolf's audio input; with decoded, returns once direwolf has decoded it. */
    fun play(tnc2: String, decoded: Boolean = true) {
        val pcm = audio(tnc2)
        val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { buf.putShort(it) }
        dw.outputStream.write(buf.array()); dw.outputStream.flush()
        if (decoded) waitFor("direwolf hears ${tnc2.substringBefore('>')}") { log.contains(tnc2) }
    }

    override fun close() = dw.destroy()
}

/** aiosmtpd (plain SMTP, no auth; extra: more of its options); what it receives is kept in out. */
class Smtp(vararg extra: String) : Closeable {
    val out = StringBuffer()
    val port = freePort()
    private val server = ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:$port", *extra)
        .redirectErrorStream(true).start().copyTo(out)

    init { waitFor("aiosmtpd start", out) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess } }

    /** Stops the server and waits until it has gone. */
    override fun close() { server.destroy(); server.waitFor() }
}
