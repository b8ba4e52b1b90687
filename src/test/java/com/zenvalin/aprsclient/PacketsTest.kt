/*
 * Drives the Packets, Debug and related menu screens of MainActivity under Robolectric. APRS lines
 * come in from a peer on the AppHost's server, and the tests read back what the adapters, dialogs,
 * clipboard, toasts and share intents show. Most tests start through connected, which opens the
 * app online and calls send. send returns only once every raw line is in vm.packets, so assertions
 * after it see the packets already stored. rows reads the raw strings of the Packets adapter for
 * exact list comparisons. Tabs are opened by menu label and then taken out of allViews by index,
 * so the tests rely on that tab order.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.ClipboardManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.TxLog
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.chosen
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.menu
import com.zenvalin.aprsclient.testing.menuLabels
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.row
import com.zenvalin.aprsclient.testing.sharedText
import com.zenvalin.aprsclient.testing.started
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Area E: the Packets tab, packet detail, Debug (app log, comms), stream logs, TX history, rate, statistics. */
@RunWith(RobolectricTestRunner::class)
class PacketsTest {

    /** Starts the app connected to the stand-in and has [packets] arrive from a peer. */
    private fun connected(host: AppHost, vararg packets: String): MainActivity {
        val a = host.startOnline()
        send(host, a, *packets)
        return a
    }

    /** A peer sends [packets]; it stays on line until the app holds them all. */
    private fun send(host: AppHost, a: MainActivity, vararg packets: String) = host.peer("N0PEER").use { peer ->
        packets.forEach { peer.send(it) }
        // The wait compares raw strings, so it holds whatever order the packets arrive in, and a
        // repeated line needs only one match. A line the app drops or alters keeps the condition
        // false.
        host.waitFor("packets") { a.vm.packets.value.map { it.raw }.containsAll(packets.toList()) }
    }

    /** The raw lines of the Packets tab's rows ('#' lines from the server are packets too). */
    private fun rows(a: MainActivity) = (0 until a.packetAdapter.count).map { a.packetAdapter.getItem(it).raw }

    /**
     * pos is an uncompressed position: 4140.00N is 41° 40′, and 41 + 40/60 = 41.66667. Likewise
     * 07240.00W gives -72.66667. These are the figures the detail dialog test looks for.
     */
    private val pos = "PKA1>APRS,TCPIP*:!4140.00N/07240.00W-Pos from PKA1"
    /**
     * Although msg names PKA1 as its addressee, the 'pka1' search below expects it left out of the
     * rows, so that search does not match the addressee.
     */
    private val msg = "PKB2>APRS,TCPIP*::PKA1     :hello there{7"
    private val status = "PKA1>APRS,TCPIP*:>On the air"

    @Test
    fun packetsTabFiltersSearchesShowsRawSavesAutoScrollsAndClears() = AppHost().use { host ->
        val a = connected(host, pos, msg)
        host.menu("Packets")
        // Index 1 of allViews is the Packets tab's view; the menu call above only switches to it.
        val tab = a.allViews[1]
        val list = tab.views<ListView>().single()
        host.waitFor("rows") { rows(a).containsAll(listOf(pos, msg)) }
        // The ✉ Msg chip narrows the rows to message packets, leaving only msg.
        tab.click("✉ Msg")
        host.waitFor("messages only") { rows(a) == listOf(msg) }
        send(host, a, status)   // the chip still holds when a packet arrives
        // The fixed idle gives status time to reach the adapter, so the assertion would catch it
        // slipping past the chip.
        host.idle(200)
        assertEquals(listOf(msg), rows(a))
        tab.click("All")
        // All is chosen first so the chip no longer hides pos and status. The lower-case search
        // then finds the PKA1 packets, so case does not matter.
        tab.views<EditText>().single().setText("pka1")
        host.waitFor("search") { rows(a) == listOf(pos, status) }

        // Raw mode relabels the header to 📡 Raw and renders each row as [HH:mm:ss] followed by the
        // raw line. The regex quotes pos with \Q…\E so its special characters match literally.
        tab.click("Raw")
        assertEquals("📡 Raw", tab.byText("📡").text.toString())
        val row = list.adapter.getView(0, null, list)   // the search still holds: pos first
        assertTrue(row.texts().single().matches(Regex("""\[\d\d:\d\d:\d\d] \Q$pos\E""")))
        host.started()
        // Save is checked through the chooser intent the activity starts. The shared text holds
        // timestamped raw lines, so status follows a closing bracket.
        tab.click("💾")
        val share = host.chosen()!!
        assertTrue(host.sharedText(share).contains("] $status"))

        tab.click("Auto")
        // Auto switches the list to always scroll to the newest row.
        assertEquals(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL, list.transcriptMode)
        tab.click("Clear")
        // Clear must empty both the view model's packets and the adapter, so the wait checks both.
        host.waitFor("cleared") { a.vm.packets.value.isEmpty() && list.adapter.count == 0 }
    }

    @Test
    fun longPressedPacketShowsItsDetailAndCopiesTheRaw() = AppHost().use { host ->
        val a = connected(host, pos)
        host.menu("Packets")
        val list = a.allViews[1].views<ListView>().single()
        host.waitFor("row") { pos in rows(a) }
        // The row is found by pos's index in rows, so the server's '#' lines before it do not
        // shift the long-press onto another packet.
        list.adapter.getView(rows(a).indexOf(pos), null, list).performLongClick()
        val d = dialog()
        assertEquals("PKA1 — Packet Detail", d.title)
        val shown = d.root.texts()
        // The message argument prints every text in the dialog if a label or figure is missing.
        assertTrue("$shown", shown.containsAll(listOf("From", "PKA1", "POSITION", "41.66667", "-72.66667", pos)))
        // The positive button copies the raw line and shows a toast; the short idle comes before
        // either is read.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        assertEquals(pos, a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Raw packet copied", toast())
    }

    @Test
    fun packetDetailShowsTheHourRainInMillimetres() = AppHost().use { host ->
        host.startActivity().showPacketDetail(AprsParser.parse("PKW5>APRS,TCPIP*:_10090556c220s004g005t077r125p000P000h50b09900wRSW"))
        assertEquals("31.8 mm", dialog().row("Rain 1h"))
    }

    @Test
    fun debugTabShowsClearsAndSavesTheAppLogAndTheCommsMonitor() = AppHost().use { host ->
        val a = connected(host, pos)
        host.menu("Debug")
        val tab = a.allViews[3]
        // The Debug tab holds two lists, destructured in order: the app log first, then the comms
        // monitor.
        val (appList, commsList) = tab.views<ListView>()
        // The entry is written straight through AppLogger, so finding it shows that the app-log
        // list follows the logger.
        AppLogger.i("Test", "marker-4711")
        host.idle(100)
        assertTrue((0 until appList.adapter.count).any { (appList.adapter.getItem(it) as LogEntry).msg == "marker-4711" })
        host.started()
        tab.click("💾 Save")
        assertTrue(host.sharedText().contains("marker-4711"))
        tab.click("Clear")
        // Clear empties the app-log adapter at once, with no wait, unlike the comms Clear below.
        assertEquals(0, appList.adapter.count)

        tab.click("Comms")
        // Comms hides the app-log list and shows the comms lines, each of which ends with the raw
        // packet text.
        assertEquals(View.GONE, appList.visibility)
        assertTrue((0 until commsList.adapter.count).any { (commsList.adapter.getItem(it) as String).endsWith(pos) })
        // Both panels have 💾 Save and Clear buttons, so the comms ones are looked up under the
        // Comms Monitor header's parent rather than across the whole tab.
        val commsHdr = tab.byText("Comms Monitor").parent as View
        commsHdr.byText("💾 Save").performClick()
        assertTrue(host.sharedText().contains(pos))
        commsHdr.byText("Clear").performClick()
        host.waitFor("comms cleared") { a.vm.rawLog.value.isEmpty() && commsList.adapter.count == 0 }
    }

    @Test
    fun streamRecordingsAreListedSharedAndDeleted() = AppHost().use { host ->
        val a = connected(host)
        // Recording is turned on after connecting and before send, so the single file in
        // stream_logs must hold pos.
        a.vm.updateServiceSettings(a.vm.settings.value.copy(streamRecording = true))
        send(host, a, pos)
        val dir = File(host.app.filesDir, "stream_logs")
        host.waitFor("recording") { dir.listFiles()?.singleOrNull()?.readText()?.contains(pos) == true }
        host.menu("Stream Logs")
        // The dialog title counts the recording files, here exactly one.
        assertEquals("📼 Stream Recordings (1 files)", dialog().title)
        host.started()
        // Picking the first recording shares its contents.
        shadowOf(dialog()).clickOnItem(0)
        assertTrue(host.sharedText().contains(pos))
        host.menu("Stream Logs")
        // The neutral button deletes every recording, leaving the directory in place but empty.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle(100)
        assertEquals("All recordings deleted", toast())
        assertTrue(dir.listFiles()!!.isEmpty())
    }

    @Test
    fun txHistoryListsTheAckSentForAMessageAndCopiesIt() = AppHost().use { host ->
        TxLog.clear()
        val a = connected(host)
        host.peer("PKT3").use { peer ->
            peer.send("PKT3>APRS,TCPIP*::N0CALL   :ping{42")
            // A message to N0CALL with id 42 makes the app send an ack. The poll matches the ack's
            // addressee field, PKT3 padded to nine characters.
            host.waitFor("ack") { peer.poll { it.contains(":PKT3     :ack42") } != null }
        }
        host.menu("TX History")
        val root = dialog().root
        assertTrue(root.texts().contains("📤 TX History (1)"))
        assertTrue(root.texts().contains("ACK"))
        assertTrue(root.texts().any { it.matches(Regex("""\d\d:\d\d:\d\d""")) })
        val raw = root.byText(":PKT3     :ack42")
        (raw.parent as View).performLongClick()
        assertEquals(raw.text, a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Raw copied", toast())
        // Clear empties TxLog itself. The dialog then shows a zero count and the empty-history
        // line.
        root.click("Clear")
        assertTrue(TxLog.all.isEmpty())
        assertTrue(dialog().root.texts().containsAll(listOf("📤 TX History (0)", "No transmissions yet this session.")))
    }

    @Test
    fun packetRateGraphShowsTheCurrentRate() = AppHost().use { host ->
        connected(host, pos, status)
        host.menu("Packet Rate")
        assertEquals("📈 Packet Rate", dialog().title)
        val web = dialog().root.views<WebView>().single()
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // The rate is taken from the HTML handed to the WebView. Two packets just received must
        // give a rate above zero.
        val rate = Regex("""Current rate: <b[^>]*>([\d.]+) pkts/min""").find(html)!!.groupValues[1]
        assertTrue(html, rate.toFloat() > 0f)
        assertTrue(html.contains("Samples: "))
    }

    @Test
    fun sessionStatisticsRowOpensPacketStatistics() = AppHost().use { host ->
        val a = connected(host)
        // clearPackets drops the server's '#' lines and any earlier packets, so the per-station
        // figures count only pos, status and msg.
        a.vm.clearPackets()
        send(host, a, pos, status, msg)
        host.menu("Station Log")
        (a.allViews[6].byText("⏱").parent as View).performClick()
        val d = dialog()
        val shown = d.root.texts()
        assertTrue(shown.contains("📊 Packet Statistics"))
        assertEquals("${a.vm.packets.value.size}", d.row("In rolling buffer"))
        // PKA1 sent pos and status, so 2 pkts; PKB2 sent msg, so 1 pkts. None of the three is
        // weather, so no WEATHER row appears.
        assertEquals("2 pkts", d.row("PKA1"))
        assertEquals("1 pkts", d.row("PKB2"))
        assertTrue(d.row("MESSAGE").startsWith("1  ("))
        // Nearest names PKA1, since pos is the only packet with a position.
        assertTrue(d.row("Nearest").startsWith("PKA1 "))
        assertFalse(shown.contains("WEATHER"))
    }

    @Test
    fun menuCountsNewPacketsSourceChipsFilterAndRawTogglesBack() = AppHost().use { host ->
        val a = connected(host, pos)
        val n = a.vm.packets.value.size   // with the server's '#' lines
        val count = host.menuLabels().firstNotNullOf { Regex("""  📋 Packets \(\+(\d+)\)""").matchEntire(it) }
        // The (+n) badge is checked as at least n rather than equal to n.
        assertTrue(count.groupValues[1].toInt() >= n)
        host.menu("Packets")
        // Opening the tab resets the badge, leaving the plain label.
        assertTrue(host.menuLabels().contains("  📋 Packets"))
        val tab = a.allViews[1]
        // pos arrived over APRS-IS, so RF only empties the list and IS only brings it back.
        tab.click("📻 RF only")
        host.waitFor("no RF packets") { rows(a).isEmpty() }
        tab.click("🌐 IS only")
        host.waitFor("IS packets") { pos in rows(a) }
        // Two clicks on Raw turn raw mode on and off again. The header returns to 📋 Packets and
        // the 💾 button is hidden.
        tab.click("Raw")
        tab.click("Raw")
        assertEquals("📋 Packets", tab.texts().first { it.startsWith("📋") || it.startsWith("📡") })
        assertEquals(View.GONE, tab.byText("💾").visibility)
    }

    @Test
    fun weatherDetailRowsAndEmptyTxHistoryAndRecordings() = AppHost().use { host ->
        TxLog.clear()
        val a = host.startActivity()
        // t077 is 77°F = (77−32)×5/9 = 25.0°C, b09900 is tenths of a millibar = 990.0 mb, c220
        // with s004 is wind from 220° at 4 mph, and h50 is 50%. The packet carries no position, so
        // there is no Latitude row.
        a.showPacketDetail(AprsParser.parse("PKW4>APRS,TCPIP*:_10090556c220s004g005t077r000p000P000h50b09900wRSW"))
        val d = dialog()
        val shown = d.root.texts()
        assertEquals("77.0°F / 25.0°C", d.row("Temp"))
        assertEquals("4 mph @ 220°", d.row("Wind"))
        assertEquals("50%", d.row("Humidity"))
        assertEquals("990.0 mb", d.row("Pressure"))
        assertFalse("$shown", "Latitude" in shown)
        // With TxLog cleared and nothing recorded, both dialogs show their empty text.
        host.menu("TX History")
        assertTrue(dialog().root.texts().contains("No transmissions yet this session."))
        host.menu("Stream Logs")
        assertTrue(shadowOf(dialog()).message.startsWith("No recordings yet."))
    }
}
