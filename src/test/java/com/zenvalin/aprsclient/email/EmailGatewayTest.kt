package com.zenvalin.aprsclient.email

import android.app.Application
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Forwarding through Debian's aiosmtpd on 127.0.0.1 (plain SMTP, no auth). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmailGatewayTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var server: Process
    private val out = StringBuffer()

    private fun startSmtp(vararg extra: String) {
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:$port", *extra)
            .redirectErrorStream(true).start()
        Thread { server.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } }
            .apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "aiosmtpd did not start: $out" }
            Thread.sleep(100)
        }
        EmailGateway.saveConfig(ctx, EmailGateway.Config(enabled = true, smtpHost = "127.0.0.1",
            smtpPort = port, requireAuth = false, fromAddress = "aprs@example.org", toAddress = "op@example.org"))
    }

    @After fun stop() { server.destroy() }

    @Test
    fun messageForwardedByMail() = runBlocking {
        startSmtp()
        assertNull(EmailGateway.testConnection(ctx))
        val r = EmailGateway.forwardMessage(ctx, "N0CALL-7", "Hello by mail", 51.5, -0.12, "N0CALL-9")
        assertTrue(r.exceptionOrNull()?.message, r.isSuccess)
        val end = System.currentTimeMillis() + 10_000
        while (!out.contains("Position: 51.50000, -0.12000") && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(out.toString(), out.contains("Subject: APRS from N0CALL-7"))
        assertTrue(out.contains("Hello by mail") && out.contains("Position: 51.50000, -0.12000"))
    }

    @Test
    fun serverRefusalIsAFailure() = runBlocking {
        startSmtp("-s", "100")   // the server takes at most 100 bytes
        val r = EmailGateway.forwardMessage(ctx, "N0CALL-7", "Hello by mail", 51.5, -0.12, "N0CALL-9")
        assertTrue(r.isFailure)
        assertTrue(r.exceptionOrNull()!!.message!!, r.exceptionOrNull()!!.message!!.contains("552"))
    }
}
