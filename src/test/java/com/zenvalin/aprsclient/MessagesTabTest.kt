/*
 * Exercises the Messages tab under Robolectric, with the app logged in and one peer station on a
 * local APRS-IS server. It covers the conversation list, a thread, sending and acknowledgement,
 * replies, deletion, templates, the unread dot and the All filter. Tests reach the screen through
 * top-level references the app keeps (_threadViewRef, _convViewRef, currentConvPeer,
 * openConvForCallsign) and dereference them with !!. Incoming messages are raw APRS lines the peer
 * sends, and outgoing ones are awaited among the lines the peer receives.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Messages tab (issue 7): conversation list, thread, send/ack, reply, delete, templates, badge. */
@RunWith(RobolectricTestRunner::class)
class MessagesTabTest {

    // ── Helpers ──────────────────────────────────────────────────────────────

    private val threads: View get() = _threadViewRef!!

    /**
     * The tab's root is two parents above the conversation list, so Send, the message field and
     * the template button are all looked up from there.
     */
    private val MainActivity.tab: View get() = _threadViewRef!!.parent.parent as View

    private val MainActivity.msgField: EditText
        get() = tab.views<EditText>().first { it.hint == "Message (max 67 chars)" }

    /** Starts the app logged in as N0CALL, with G1ABC on the network; runs body, then closes all. */
    private fun session(body: (AppHost, MainActivity, AppHost.Peer) -> Unit) =
        AppHost().use { host -> host.online("G1ABC") { a, peer -> body(host, a, peer) } }

    /** G1ABC sends text to N0CALL; waits until the app holds it. */
    private fun receive(host: AppHost, a: MainActivity, peer: AppHost.Peer, text: String, id: Int) {
        // An APRS message to N0CALL, with the addressee padded to nine characters and {id as its
        // message number.
        peer.send("G1ABC>APRS,TCPIP*::N0CALL   :$text{$id")
        host.waitFor("message '$text'") { a.vm.messages.value.any { it.text == text } }
        // A short idle lets the list views redraw after the view model changes.
        host.idle(100)
    }

    private fun sentToG1abc(host: AppHost, peer: AppHost.Peer, text: String) =
        peer.await(host, "'$text' on the network") { it.contains("::G1ABC    :$text{") }

    private fun openBubble(a: MainActivity, text: String): View {
        // getView builds a fresh row for the matching item, and the text's parent is the bubble
        // that carries the click listeners.
        val i = (0 until a.msgAdapter.count).first { a.msgAdapter.getItem(it).text == text }
        return a.msgAdapter.getView(i, null, a.msgListView).byText(text).parent as View
    }

    // ── One test per job ─────────────────────────────────────────────────────

    @Test
    fun conversationListShowsUnreadCountUntilOpened() = session { host, a, peer ->
        receive(host, a, peer, "hello", 1)
        a.switchTab(2)
        // The row shows the peer, its last text and an unread count of 1.
        assertTrue(threads.texts().containsAll(listOf("G1ABC", "hello", "1")))
        // The clickable row is two parents above the callsign text.
        threads.byText("G1ABC").let { (it.parent.parent as View).performClick() }
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue("G1ABC" in threads.texts())
        // After the thread has been opened and closed, the unread count is gone.
        assertFalse("1" in threads.texts())
    }

    @Test
    fun rowOpensTheThreadAndBackClosesIt() = session { host, a, peer ->
        receive(host, a, peer, "hi there", 1)
        a.switchTab(2)
        (threads.byText("G1ABC").parent.parent as View).performClick()
        assertEquals(View.VISIBLE, _convViewRef!!.visibility)
        assertEquals(View.GONE, _threadViewRef!!.visibility)
        // currentConvPeer names the open thread, and it returns to null on back.
        assertEquals("G1ABC", currentConvPeer)
        assertEquals(1, a.msgAdapter.count)
        assertEquals("G1ABC", a.msgToField.text.toString())
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, _threadViewRef!!.visibility)
        assertEquals(View.GONE, _convViewRef!!.visibility)
        assertNull(currentConvPeer)
        // Back closes the thread but stays on the Messages tab, index 2.
        assertEquals(2, a.currentTab)
    }

    @Test
    fun sentMessageIsPendingUntilAckedAndAnEmptyFieldSendsNothing() = session { host, a, peer ->
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        val send = a.tab.byText("Send") as Button
        // This first Send goes with an empty field; the count of 1 below proves it sent nothing.
        send.performClick()
        a.msgField.setText("are you there")
        send.performClick()
        val line = sentToG1abc(host, peer, "are you there")
        assertTrue(line, line.startsWith("N0CALL>"))
        assertEquals(1, peer.received.count { it.contains("::G1ABC    :") })
        // A successful send clears the message field.
        assertEquals("", a.msgField.text.toString())
        host.waitFor("bubble") { a.msgAdapter.count == 1 }
        assertEquals(MessageStatus.PENDING, a.msgAdapter.getItem(0).status)
        // The ack repeats the message number taken from after the last { in the sent line.
        peer.send("G1ABC>APRS,TCPIP*::N0CALL   :ack${line.substringAfterLast('{')}")
        host.waitFor("acked") { a.msgAdapter.getItem(0).status == MessageStatus.ACKED }
        // An acked bubble shows a double tick.
        assertTrue(" ✓✓" in a.msgAdapter.getView(0, null, a.msgListView).texts())
    }

    @Test
    fun tappingABubbleRepliesToItsSender() = session { host, a, peer ->
        receive(host, a, peer, "ping", 7)
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        openBubble(a, "ping").performClick()
        assertEquals("↩ Reply to G1ABC", dialog().title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()      // empty reply: nothing sent
        openBubble(a, "ping").performClick()
        dialog().root.views<EditText>().single().setText("pong")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        sentToG1abc(host, peer, "pong")
        host.waitFor("reply in thread") { a.msgAdapter.count == 2 }
        // Only the reply counts as the app's own message; the received one stays the peer's.
        assertEquals(1, a.vm.messages.value.count { it.isOwn })
    }

    @Test
    fun longPressDeletesAMessageOrTheWholeConversation() = session { host, a, peer ->
        receive(host, a, peer, "one", 1)
        receive(host, a, peer, "two", 2)
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        // Long-pressing a bubble offers to delete just that message.
        openBubble(a, "one").performLongClick()
        assertEquals("Delete message?", dialog().title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitFor("message deleted") { a.msgAdapter.count == 1 }
        assertEquals("two", a.msgAdapter.getItem(0).text)
        a.onBackPressedDispatcher.onBackPressed()
        (threads.byText("G1ABC").parent.parent as View).performLongClick()
        assertEquals("Delete conversation?", dialog().title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitFor("conversation deleted") { a.vm.messages.value.none { it.fromCall == "G1ABC" } }
        host.idle(100)
        assertFalse("G1ABC" in threads.texts())
    }

    @Test
    fun templateButtonFillsTheMessageField() = session { _, a, _ ->
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        // With a callsign in To, the picker is titled for that station, and item 0 puts
        // defaultTemplates[0] into the field.
        val tmpl = a.tab.byText("📋")
        tmpl.performClick()
        assertTrue("Templates — G1ABC" in dialog().root.texts())
        dialog().root.views<ListView>().single().performItemClick(null, 0, 0)
        assertEquals(defaultTemplates[0], a.msgField.text.toString())
        // Without a callsign in To the global picker opens.
        a.msgToField.setText("")
        a.msgField.setText("")
        tmpl.performClick()
        assertTrue("📋 Message Templates" in dialog().root.texts())
        // The global picker fills the field with its item 1 in the same way.
        dialog().root.views<ListView>().single().performItemClick(null, 1, 1)
        assertEquals(defaultTemplates[1], a.msgField.text.toString())
    }

    @Test
    fun notificationExtraOpensItsConversation() = AppHost().use { host ->
        val a = host.startActivity(Intent().putExtra("open_message_from", "G1ABC"))
        // The test idles 1.2 seconds before it expects the thread to be open.
        host.idle(1_200)
        assertEquals(2, a.currentTab)
        assertEquals(View.VISIBLE, _convViewRef!!.visibility)
        assertEquals("G1ABC", currentConvPeer)
        assertEquals("G1ABC", a.msgToField.text.toString())
    }

    @Test
    fun menuButtonShowsADotForUnreadMessagesUntilTheTabIsOpened() {
        // Before the activity starts, which draws the dot: bulletins an earlier test left unread
        com.zenvalin.aprsclient.data.BulletinStore.markAllRead()
        session { host, a, peer ->
            assertEquals(0, a.currentTab)
            assertEquals("☰", a.menuBtn.text.toString())
            receive(host, a, peer, "are you on", 3)
            assertEquals("☰ ●", a.menuBtn.text.toString())
            a.switchTab(2)
            assertEquals("☰", a.menuBtn.text.toString())
        }
    }

    // ── Rules and error paths ────────────────────────────────────────────────

    @Test
    fun aRejectedMessageFailsAndANewCallsignInToOpensItsThread() = session { host, a, peer ->
        a.switchTab(2)
        openConvForCallsign!!("G1ABC")
        a.msgToField.setText("g1abc")            // typed in lower case: upper-cased by the field
        a.msgField.setText("qsl?")
        (a.tab.byText("Send") as Button).performClick()
        val line = sentToG1abc(host, peer, "qsl?")
        host.waitFor("bubble") { a.msgAdapter.count == 1 }
        // A rej carrying the same message number marks the bubble FAILED, which shows as a cross.
        peer.send("G1ABC>APRS,TCPIP*::N0CALL   :rej${line.substringAfterLast('{')}")
        host.waitFor("failed") { a.msgAdapter.getItem(0).status == MessageStatus.FAILED }
        assertTrue(" ✗" in a.msgAdapter.getView(0, null, a.msgListView).texts())
        // Another callsign typed in To: the message goes there and its thread opens.
        a.msgToField.setText("M0XYZ")
        a.msgField.setText("hello m0xyz")
        (a.tab.byText("Send") as Button).performClick()
        host.waitFor("to M0XYZ") { peer.poll { it.contains("::M0XYZ    :hello m0xyz{") } != null }
        // Sending to a new callsign switches the open thread to it, and that thread holds only the
        // new message.
        assertEquals("M0XYZ", currentConvPeer)
        assertEquals(listOf("hello m0xyz"), (0 until a.msgAdapter.count).map { a.msgAdapter.getItem(it).text })
    }

    @Test
    fun trafficBetweenOtherStationsShowsOnlyWithAll() = session { host, a, peer ->
        peer.send("G1ABC>APRS,TCPIP*::M0OTHER  :not for you{5")
        host.waitFor("third-party message") { a.vm.messages.value.any { it.text == "not for you" } }
        host.idle(100)
        a.switchTab(2)
        // Without All, the list shows no conversation for traffic between other stations, only the
        // empty-state text.
        assertFalse("G1ABC" in threads.texts())
        assertTrue(threads.texts().any { it.startsWith("No messages yet") })
        // All also lists conversations between other stations, with their last text.
        a.tab.byText("All").performClick()
        assertTrue(threads.texts().containsAll(listOf("G1ABC", "not for you")))
        a.tab.byText("All").performClick()          // back off for the tests after this one
    }
}
