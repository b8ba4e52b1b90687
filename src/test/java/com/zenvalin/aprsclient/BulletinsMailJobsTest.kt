package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.zenvalin.aprsclient.data.BulletinStore
import com.zenvalin.aprsclient.email.EmailGateway
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.DialogViews.byText
import com.zenvalin.aprsclient.testing.DialogViews.dialog
import com.zenvalin.aprsclient.testing.DialogViews.menuRow
import com.zenvalin.aprsclient.testing.DialogViews.root
import com.zenvalin.aprsclient.testing.DialogViews.views
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Group broadcast, bulletins (read and send) and the e-mail gateway dialog. */
@RunWith(RobolectricTestRunner::class)
class BulletinsMailJobsTest {

    private fun AlertDialog.edit(i: Int) = views<EditText>(root())[i]

    /** The app connected to the stand-in, with a peer listening. */
    private fun online(host: AppHost, test: (MainActivity, AppHost.Peer) -> Unit) {
        host.saveSettings(host.settings.copy(connectOnStart = true))
        val a = host.startActivity()
        host.waitFor("login") { a.statusTv.text == "IS Connected" }
        host.peer("W1AW").use { test(a, it) }
    }

    private fun AppHost.Peer.await(host: AppHost, what: String, match: (String) -> Boolean): String {
        var line: String? = null
        host.waitFor(what) { poll(match)?.also { line = it } != null }
        return line!!
    }

    @Test
    fun groupBroadcastReachesEachStation(): Unit = AppHost().use { host ->
        online(host) { a, peer ->
            a.menuRow("Group Broadcast")
            dialog().edit(0).setText("n1call, g3abc  g0xyz")
            dialog().edit(1).setText("Net tonight 20:00")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            assertEquals("✓ Sent to 3 stations: N1CALL, G3ABC, G0XYZ", ShadowToast.getTextOfLatestToast())
            for (call in listOf("N1CALL   ", "G3ABC    ", "G0XYZ    "))
                peer.await(host, call) { it.startsWith("N0CALL>APZGJJ,TCPIP*::$call:Net tonight 20:00{") }
        }
    }

    @Test
    fun bulletinFromThePeerShownInTheBulletinsTab(): Unit = AppHost().use { host ->
        BulletinStore.clear()
        online(host) { a, peer ->
            peer.send("W1AW>APRS,TCPIP*::BLN1     :Club net tonight on 145.500")
            host.waitFor("unread mark") { a.menuBtn.text == "☰ ●" }
            a.menuRow("Bulletins")
            assertEquals(5, a.currentTab)
            byText(a.window.decorView, "BLN1  W1AW")
            byText(a.window.decorView, "Club net tonight on 145.500")
            assertEquals(0, BulletinStore.unreadCount)
            assertEquals("☰", a.menuBtn.text)
        }
    }

    @Test
    fun bulletinSentFromTheBulletinsTab(): Unit = AppHost().use { host ->
        online(host) { a, peer ->
            a.switchTab(5)
            byText(a.window.decorView, "📤 Send").performClick()
            byText(dialog().root(), "BLNWX").performClick()
            dialog().edit(1).setText("Gale warning tonight")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            assertEquals("📢 Bulletin BLNWX sent", ShadowToast.getTextOfLatestToast())
            peer.await(host, "bulletin") { it == "N0CALL>APZGJJ,TCPIP*::BLNWX    :Gale warning tonight" }
        }
    }

    private var smtp: Process? = null

    private fun startSmtp(): Int {
        val port = ServerSocket(0).use { it.localPort }
        smtp = ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "aiosmtpd did not start" }
            Thread.sleep(100)
        }
        return port
    }

    private fun testConnection(host: AppHost): String {
        val row = byText(dialog().root(), "🔌 Test").also { it.performClick() }.parent as ViewGroup
        val status = (row.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(row) - 1) as TextView }
        host.waitFor("test result") { !status.text.startsWith("Testing") }
        return status.text.toString()
    }

    @Test
    fun emailGatewaySavedAndTested(): Unit = AppHost().use { host ->
        val port = startSmtp()
        val a = host.startActivity()
        try {
            a.menuRow("Email Gateway")
            val d = dialog()
            views<Switch>(d.root())[0].isChecked = true                      // enable
            views<Switch>(d.root())[2].isChecked = false                     // no authentication
            listOf(0 to "127.0.0.1", 1 to "$port", 5 to "op@example.org").forEach { (i, s) -> d.edit(i).setText(s) }
            assertEquals("✓ Connection successful", testConnection(host))
            byText(d.root(), "💾 Save").performClick()
            assertEquals("Email gateway settings saved", ShadowToast.getTextOfLatestToast())
            assertEquals(EmailGateway.Config(enabled = true, smtpHost = "127.0.0.1", smtpPort = port,
                toAddress = "op@example.org", requireAuth = false), EmailGateway.loadConfig(a))
            host.idle(0)
            assertFalse(d.isShowing)
            // The server gone: the saved settings fill the dialog again, and Test fails.
            smtp!!.destroy(); smtp!!.waitFor()
            a.menuRow("Email Gateway")
            assertEquals("✗ Cannot connect — wrong host or port?", testConnection(host))
        } finally { smtp?.destroy() }
    }

    @Test
    fun blankOrUnreachableInputs(): Unit = AppHost().use { host ->
        online(host) { a, peer ->
            // Group broadcast: no callsigns, or no text, sends nothing.
            a.menuRow("Group Broadcast")
            dialog().edit(1).setText("Hello")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            assertEquals("Enter at least one callsign", ShadowToast.getTextOfLatestToast())
            a.menuRow("Group Broadcast")
            dialog().edit(0).setText("K1ABC")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // A bulletin with blank text sends nothing either; the next one is the first line out.
            a.showSendBulletinDialog()
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            a.showSendBulletinDialog()
            dialog().edit(1).setText("Next")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            assertEquals("N0CALL>APZGJJ,TCPIP*::BLN0     :Next", peer.await(host, "bulletin") { !it.startsWith("W1AW") })
            // E-mail: Test without a host or a username; Send Test to a closed port.
            EmailGateway.saveConfig(a, EmailGateway.Config())
            a.menuRow("Email Gateway")
            assertEquals("✗ Configure SMTP server first", testConnection(host))
            dialog().edit(0).setText("127.0.0.1")
            assertEquals("✗ Enter username", testConnection(host))
            val closed = ServerSocket(0).use { it.localPort }
            dialog().edit(1).setText("$closed")
            views<Switch>(dialog().root()).let { it[0].isChecked = true; it[2].isChecked = false }
            byText(dialog().root(), "📧 Send Test").performClick()
            host.waitFor("failure dialog") { runCatching { byText(dialog().root(), "❌ Email Failed") }.isSuccess }
            byText(dialog().root(), "Could not connect to 127.0.0.1:$closed — check SMTP host and port")
        }
    }
}
