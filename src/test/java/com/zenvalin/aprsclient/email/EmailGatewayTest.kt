/*
 * Forwards an APRS message through EmailGateway to a local SMTP server and reads the server's
 * output for the result. Each test first calls startSmtp, which starts the server and saves a
 * gateway config that points at its port. stop closes the server after each test, so smtp must
 * have been set by then.
 */
package com.zenvalin.aprsclient.email

import android.app.Application
import com.zenvalin.aprsclient.testing.Smtp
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
    private lateinit var smtp: Smtp

    private fun startSmtp(vararg extra: String) {
        smtp = Smtp(*extra)
        EmailGateway.saveConfig(ctx, EmailGateway.Config(enabled = true, smtpHost = "127.0.0.1",
            smtpPort = smtp.port, requireAuth = false, fromAddress = "aprs@example.org", toAddress = "op@example.org"))
    }

    @After fun stop() = smtp.close()

    @Test
    fun messageForwardedByMail() = runBlocking {
        startSmtp()
        // testConnection gives null when the server answers.
        assertNull(EmailGateway.testConnection(ctx))
        val r = EmailGateway.forwardMessage(ctx, "N0CALL-7", "Hello by mail", 51.5, -0.12, "N0CALL-9")
        assertTrue(r.exceptionOrNull()?.message, r.isSuccess)
        // The mail can reach the server output after forwardMessage returns, so the output is
        // polled for up to ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!smtp.out.contains("Position: 51.50000, -0.12000") && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(smtp.out.toString(), smtp.out.contains("Subject: APRS from N0CALL-7"))
        assertTrue(smtp.out.contains("Hello by mail") && smtp.out.contains("Position: 51.50000, -0.12000"))
    }

    @Test
    fun serverRefusalIsAFailure() = runBlocking {
        startSmtp("-d", "-s", "100")   // the server takes at most 100 bytes, and logs each step
        val r = EmailGateway.forwardMessage(ctx, "N0CALL-7", "Hello by mail", 51.5, -0.12, "N0CALL-9")
        assertTrue(r.isFailure)
        // 552 is the SMTP reply for a message over the server's size limit, and it is carried in
        // the failure's message.
        assertTrue(r.exceptionOrNull()!!.message!!, r.exceptionOrNull()!!.message!!.contains("552"))
        // The refused forward closes its connection, which the server logs after the DATA step
        val closed = { smtp.out.toString().substringAfter(">> b'DATA'", "").contains("connection lost") }
        // The close is logged after the failure is returned, so the output is polled for up to
        // five seconds.
        val end = System.currentTimeMillis() + 5_000
        while (!closed() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(smtp.out.toString(), closed())
    }
}
