package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.zenvalin.aprsclient.data.BulletinStore
import com.zenvalin.aprsclient.email.EmailGateway
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.Smtp
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.edit
import com.zenvalin.aprsclient.testing.freePort
import com.zenvalin.aprsclient.testing.menuRow
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Group broadcast, bulletins (read and send) and the e-mail gateway dialog. */
@RunWith(RobolectricTestRunner::class)
class BulletinsMailJobsTest {

    @Test
    fun groupBroadcastReachesEachStation(): Unit = AppHost().use { host ->
        host.online("W1AW") { a, peer ->
            a.menuRow("Group Broadcast")
            // Callsigns may be separated by commas and any number of spaces, and they are
            // upper-cased, so this input yields three stations.
            dialog().edit(0).setText("n1call, g3abc  g0xyz")
            dialog().edit(1).setText("Net tonight 20:00")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            assertEquals("✓ Sent to 3 stations: N1CALL, G3ABC, G0XYZ", toast())
            // APRS addressees are padded to nine characters, which is why each call carries
            // trailing spaces.
            for (call in listOf("N1CALL   ", "G3ABC    ", "G0XYZ    "))
                // Each station gets its own message line, and each line ends in { followed by a
                // message number.
                peer.await(host, call) { it.startsWith("N0CALL>APZGJJ,TCPIP*::$call:Net tonight 20:00{") }
        }
    }

    @Test
    fun bulletinFromThePeerShownInTheBulletinsTab(): Unit = AppHost().use { host ->
        BulletinStore.clear()
        host.online("W1AW") { a, peer ->
            peer.send("W1AW>APRS,TCPIP*::BLN1     :Club net tonight on 145.500")
            // The menu button shows a dot while a bulletin is unread.
            host.waitFor("unread mark") { a.menuBtn.text == "☰ ●" }
            a.menuRow("Bulletins")
            // The Bulletins menu row opens tab index 5.
            assertEquals(5, a.currentTab)
            a.window.decorView.byText("BLN1  W1AW")
            a.window.decorView.byText("Club net tonight on 145.500")
            // Showing the tab leaves no bulletin unread, and the dot disappears from the menu
            // button.
            assertEquals(0, BulletinStore.unreadCount)
            assertEquals("☰", a.menuBtn.text)
        }
    }

    @Test
    fun bulletinSentFromTheBulletinsTab(): Unit = AppHost().use { host ->
        host.online("W1AW") { a, peer ->
            a.switchTab(5)
            a.window.decorView.byText("📤 Send").performClick()
            // Picks the BLNWX addressee; the line sent must carry it padded to nine characters.
            dialog().root.byText("BLNWX").performClick()
            dialog().edit(1).setText("Gale warning tonight")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            assertEquals("📢 Bulletin BLNWX sent", toast())
            // Unlike the group broadcast lines, a bulletin line has no { message number.
            peer.await(host, "bulletin") { it == "N0CALL>APZGJJ,TCPIP*::BLNWX    :Gale warning tonight" }
        }
    }

    @Test
    fun clearEmptiesTheBulletinsTabAndDialogOnScreen(): Unit = AppHost().use { host ->
        host.online("W1AW") { a, peer ->
            peer.send("W1AW>APRS,TCPIP*::BLN1     :Club net tonight")
            host.waitFor("bulletin") { BulletinStore.all.isNotEmpty() }
            a.switchTab(5)
            // allViews[5] is the bulletins tab; Clear there empties the list and shows the
            // empty-state text.
            a.allViews[5].byText("Club net tonight")
            a.allViews[5].byText("Clear").performClick()
            a.allViews[5].byText("No bulletins received yet.")
            // The same in the bulletins dialog
            peer.send("W1AW>APRS,TCPIP*::BLN2     :Field day Saturday")
            host.waitFor("second bulletin") { BulletinStore.all.any { it.text == "Field day Saturday" } }
            a.showBulletins()
            dialog().root.byText("Field day Saturday")
            // Clear in the dialog empties the dialog's list in the same way.
            dialog().root.byText("Clear").performClick()
            dialog().root.byText("No bulletins received yet.")
        }
    }

    /**
     * Clicks the dialog's Test button and returns the status text shown in the view just before
     * the button's row, once that text no longer starts with Testing.
     */
    private fun testConnection(host: AppHost): String {
        val row = dialog().root.byText("🔌 Test").also { it.performClick() }.parent as ViewGroup
        val status = (row.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(row) - 1) as TextView }
        host.waitFor("test result") { !status.text.startsWith("Testing") }
        return status.text.toString()
    }

    @Test
    fun emailGatewaySavedAndTested(): Unit = AppHost().use { host ->
        Smtp().use { smtp ->
            val port = smtp.port
            val a = host.startActivity()
            a.menuRow("Email Gateway")
            val d = dialog()
            d.root.nth<Switch>(0).isChecked = true                      // enable
            d.root.nth<Switch>(2).isChecked = false                     // no authentication
            // Fields 0, 1 and 5 hold the host, the port and the recipient address, as the saved
            // Config below confirms.
            listOf(0 to "127.0.0.1", 1 to "$port", 5 to "op@example.org").forEach { (i, s) -> d.edit(i).setText(s) }
            assertEquals("✓ Connection successful", testConnection(host))
            d.root.byText("💾 Save").performClick()
            assertEquals("Email gateway settings saved", toast())
            // The saved config must equal exactly these values, with every other field at Config's
            // defaults.
            assertEquals(EmailGateway.Config(enabled = true, smtpHost = "127.0.0.1", smtpPort = port,
                toAddress = "op@example.org", requireAuth = false), EmailGateway.loadConfig(a))
            host.idle(0)
            // Save closes the dialog once the main looper has run.
            assertFalse(d.isShowing)
            // The server gone: the saved settings fill the dialog again, and Test fails.
            smtp.close()
            a.menuRow("Email Gateway")
            // The reopened dialog is filled from the saved config, so the same host with the
            // now-closed port gives the connect error.
            assertEquals("✗ Cannot connect — wrong host or port?", testConnection(host))
        }
    }

    @Test
    fun blankOrUnreachableInputs(): Unit = AppHost().use { host ->
        host.online("W1AW") { a, peer ->
            // Group broadcast: no callsigns, or no text, sends nothing.
            a.menuRow("Group Broadcast")
            dialog().edit(1).setText("Hello")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.idle(0)
            // A message with no callsign shows this toast instead of sending.
            assertEquals("Enter at least one callsign", toast())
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
            // Neither the text-only broadcast nor the blank bulletin reached the network: the
            // first line not from the peer is the Next bulletin, sent to the dialog's starting
            // addressee BLN0.
            assertEquals("N0CALL>APZGJJ,TCPIP*::BLN0     :Next", peer.await(host, "bulletin") { !it.startsWith("W1AW") })
            // E-mail: Test without a host or a username; Send Test to a closed port.
            EmailGateway.saveConfig(a, EmailGateway.Config())
            a.menuRow("Email Gateway")
            assertEquals("✗ Configure SMTP server first", testConnection(host))
            dialog().edit(0).setText("127.0.0.1")
            // With only a host filled in, Test stops at the missing username, so authentication is
            // on in the default config.
            assertEquals("✗ Enter username", testConnection(host))
            val closed = freePort()
            dialog().edit(1).setText("$closed")
            // Switch 0 enables the gateway and switch 2 turns authentication off, as in the
            // saved-settings test.
            dialog().root.views<Switch>().let { it[0].isChecked = true; it[2].isChecked = false }
            dialog().root.byText("📧 Send Test").performClick()
            // The failure dialog appears asynchronously, so the lookup is retried until byText
            // stops throwing.
            host.waitFor("failure dialog") { runCatching { dialog().root.byText("❌ Email Failed") }.isSuccess }
            dialog().root.byText("Could not connect to 127.0.0.1:$closed — check SMTP host and port")
        }
    }
}
