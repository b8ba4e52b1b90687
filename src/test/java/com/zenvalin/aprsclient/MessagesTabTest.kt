package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.testing.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The Messages tab (issue 7): conversation list, thread, send/ack, reply, delete, templates, badge. */
@RunWith(RobolectricTestRunner::class)
class MessagesTabTest {

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun byText(v: View, text: String) = views(v).filterIsInstance<TextView>().first { it.text.toString() == text }

    private val threads: View get() = _threadViewRef!!

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private val MainActivity.tab: View get() = _threadViewRef!!.parent.parent as View

    private val MainActivity.msgField: EditText
        get() = views(tab).filterIsInstance<EditText>().first { it.hint == "Message (max 67 chars)" }

    /** Starts the app logged in as N0CALL, with G1ABC on the network; runs body, then closes all. */
    private fun session(body: (AppHost, MainActivity, AppHost.Peer) -> Unit) = AppHost().use { host ->
        host.saveSettings(host.settings.copy(connectOnStart = true))
        val a = host.startActivity()
        host.waitFor("logged in") { a.statusTv.text == "IS Connected" }
        host.peer("G1ABC").use { peer -> body(host, a, peer) }
    }

    /** G1ABC sends text to N0CALL; waits until the app holds it. */
    private fun receive(host: AppHost, a: MainActivity, peer: AppHost.Peer, text: String, id: Int) {
        peer.send("G1ABC>APRS,TCPIP*::N0CALL   :$text{$id")
        host.waitFor("message '$text'") { a.vm.messages.value.any { it.text == text } }
        host.idle(100)
    }

    private fun sentToG1abc(host: AppHost, peer: AppHost.Peer, text: String): String {
        host.waitFor("'$text' on the network") { peer.poll { it.contains("::G1ABC    :$text{") } != null }
        return peer.poll { it.contains("::G1ABC    :$text{") }!!
    }

    private fun openBubble(a: MainActivity, text: String): View {
        val i = (0 until a.msgAdapter.count).first { a.msgAdapter.getItem(it).text == text }
        return byText(a.msgAdapter.getView(i, null, a.msgListView), text).parent as View
    }

    // ── One test per job ─────────────────────────────────────────────────────

    @Test
    fun conversationListShowsUnreadCountUntilOpened() = session { host, a, peer ->
        receive(host, a, peer, "hello", 1)
        a.switchTab(2)
        assertTrue(texts(threads).containsAll(listOf("G1ABC", "hello", "1")))
        byText(threads, "G1ABC").let { (it.parent.parent as View).performClick() }
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue("G1ABC" in texts(threads))
        assertFalse("1" in texts(threads))
    }

    @Test
    fun rowOpensTheThreadAndBackClosesIt() = session { host, a, peer ->
        receive(host, a, peer, "hi there", 1)
        a.switchTab(2)
        (byText(threads, "G1ABC").parent.parent as View).performClick()
        assertEquals(View.VISIBLE, _convViewRef!!.visibility)
        assertEquals(View.GONE, _threadViewRef!!.visibility)
        assertEquals("G1ABC", currentConvPeer)
        assertEquals(1, a.msgAdapter.count)
        assertEquals("G1ABC", a.msgToField.text.toString())
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, _threadViewRef!!.visibility)
        assertEquals(View.GONE, _convViewRef!!.visibility)
        assertNull(currentConvPeer)
        assertEquals(2, a.currentTab)
    }

    @Test
    fun sentMessageIsPendingUntilAckedAndAnEmptyFieldSendsNothing() = session { host, a, peer ->
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        val send = byText(a.tab, "Send") as Button
        send.performClick()
        a.msgField.setText("are you there")
        send.performClick()
        val line = sentToG1abc(host, peer, "are you there")
        assertTrue(line, line.startsWith("N0CALL>"))
        assertEquals(1, peer.received.count { it.contains("::G1ABC    :") })
        assertEquals("", a.msgField.text.toString())
        host.waitFor("bubble") { a.msgAdapter.count == 1 }
        assertEquals(MessageStatus.PENDING, a.msgAdapter.getItem(0).status)
        peer.send("G1ABC>APRS,TCPIP*::N0CALL   :ack${line.substringAfterLast('{')}")
        host.waitFor("acked") { a.msgAdapter.getItem(0).status == MessageStatus.ACKED }
        assertTrue(" ✓✓" in texts(a.msgAdapter.getView(0, null, a.msgListView)))
    }

    @Test
    fun tappingABubbleRepliesToItsSender() = session { host, a, peer ->
        receive(host, a, peer, "ping", 7)
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        openBubble(a, "ping").performClick()
        assertEquals("↩ Reply to G1ABC", shadowOf(dialog()).title.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()      // empty reply: nothing sent
        openBubble(a, "ping").performClick()
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("pong")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        sentToG1abc(host, peer, "pong")
        host.waitFor("reply in thread") { a.msgAdapter.count == 2 }
        assertEquals(1, a.vm.messages.value.count { it.isOwn })
    }

    @Test
    fun longPressDeletesAMessageOrTheWholeConversation() = session { host, a, peer ->
        receive(host, a, peer, "one", 1)
        receive(host, a, peer, "two", 2)
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        openBubble(a, "one").performLongClick()
        assertEquals("Delete message?", shadowOf(dialog()).title.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitFor("message deleted") { a.msgAdapter.count == 1 }
        assertEquals("two", a.msgAdapter.getItem(0).text)
        a.onBackPressedDispatcher.onBackPressed()
        (byText(threads, "G1ABC").parent.parent as View).performLongClick()
        assertEquals("Delete conversation?", shadowOf(dialog()).title.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitFor("conversation deleted") { a.vm.messages.value.none { it.fromCall == "G1ABC" } }
        host.idle(100)
        assertFalse("G1ABC" in texts(threads))
    }

    @Test
    fun templateButtonFillsTheMessageField() = session { _, a, _ ->
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        val tmpl = byText(a.tab, "📋")
        tmpl.performClick()
        assertTrue("Templates — G1ABC" in texts(dialog().window!!.decorView))
        views(dialog().window!!.decorView).filterIsInstance<ListView>().single().performItemClick(null, 0, 0)
        assertEquals(defaultTemplates[0], a.msgField.text.toString())
        // Without a callsign in To the global picker opens.
        a.msgToField.setText("")
        a.msgField.setText("")
        tmpl.performClick()
        assertTrue("📋 Message Templates" in texts(dialog().window!!.decorView))
        views(dialog().window!!.decorView).filterIsInstance<ListView>().single().performItemClick(null, 1, 1)
        assertEquals(defaultTemplates[1], a.msgField.text.toString())
    }

    @Test
    fun notificationExtraOpensItsConversation() = AppHost().use { host ->
        val a = host.startActivity(Intent().putExtra("open_message_from", "G1ABC"))
        host.idle(1_200)
        assertEquals(2, a.currentTab)
        assertEquals(View.VISIBLE, _convViewRef!!.visibility)
        assertEquals("G1ABC", currentConvPeer)
        assertEquals("G1ABC", a.msgToField.text.toString())
    }

    @Test
    fun menuButtonShowsADotForUnreadMessagesUntilTheTabIsOpened() = session { host, a, peer ->
        com.zenvalin.aprsclient.data.BulletinStore.markAllRead()
        assertEquals(0, a.currentTab)
        assertEquals("☰", a.menuBtn.text.toString())
        receive(host, a, peer, "are you on", 3)
        assertEquals("☰ ●", a.menuBtn.text.toString())
        a.switchTab(2)
        assertEquals("☰", a.menuBtn.text.toString())
    }

    // ── Rules and error paths ────────────────────────────────────────────────

    @Test
    fun aRejectedMessageFailsAndANewCallsignInToOpensItsThread() = session { host, a, peer ->
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        a.msgToField.setText("g1abc")            // typed in lower case: upper-cased by the field
        a.msgField.setText("qsl?")
        (byText(a.tab, "Send") as Button).performClick()
        val line = sentToG1abc(host, peer, "qsl?")
        host.waitFor("bubble") { a.msgAdapter.count == 1 }
        peer.send("G1ABC>APRS,TCPIP*::N0CALL   :rej${line.substringAfterLast('{')}")
        host.waitFor("failed") { a.msgAdapter.getItem(0).status == MessageStatus.FAILED }
        assertTrue(" ✗" in texts(a.msgAdapter.getView(0, null, a.msgListView)))
        // Another callsign typed in To: the message goes there and its thread opens.
        a.msgToField.setText("M0XYZ")
        a.msgField.setText("hello m0xyz")
        (byText(a.tab, "Send") as Button).performClick()
        host.waitFor("to M0XYZ") { peer.poll { it.contains("::M0XYZ    :hello m0xyz{") } != null }
        assertEquals("M0XYZ", currentConvPeer)
        assertEquals(listOf("hello m0xyz"), (0 until a.msgAdapter.count).map { a.msgAdapter.getItem(it).text })
    }

    @Test
    fun trafficBetweenOtherStationsShowsOnlyWithAll() = session { host, a, peer ->
        peer.send("G1ABC>APRS,TCPIP*::M0OTHER  :not for you{5")
        host.waitFor("third-party message") { a.vm.messages.value.any { it.text == "not for you" } }
        host.idle(100)
        a.switchTab(2)
        assertFalse("G1ABC" in texts(threads))
        assertTrue(texts(threads).any { it.startsWith("No messages yet") })
        byText(a.tab, "All").performClick()
        assertTrue(texts(threads).containsAll(listOf("G1ABC", "not for you")))
        byText(a.tab, "All").performClick()          // back off for the tests after this one
    }
}
