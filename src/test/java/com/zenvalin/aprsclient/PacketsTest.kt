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
import com.zenvalin.aprsclient.testing.ShellUi.all
import com.zenvalin.aprsclient.testing.ShellUi.chosen
import com.zenvalin.aprsclient.testing.ShellUi.click
import com.zenvalin.aprsclient.testing.ShellUi.dialog
import com.zenvalin.aprsclient.testing.ShellUi.menu
import com.zenvalin.aprsclient.testing.ShellUi.menuLabels
import com.zenvalin.aprsclient.testing.ShellUi.sharedText
import com.zenvalin.aprsclient.testing.ShellUi.started
import com.zenvalin.aprsclient.testing.ShellUi.texts
import com.zenvalin.aprsclient.testing.ShellUi.title
import com.zenvalin.aprsclient.testing.ShellUi.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Area E: the Packets tab, packet detail, Debug (app log, comms), stream logs, TX history, rate, statistics. */
@RunWith(RobolectricTestRunner::class)
class PacketsTest {

    /** Starts the app connected to the stand-in and has [packets] arrive from a peer. */
    private fun connected(host: AppHost, vararg packets: String): MainActivity {
        host.saveSettings(host.settings.copy(connectOnStart = true))
        val a = host.startActivity()
        host.waitFor("logged in") { a.statusTv.text == "IS Connected" }
        send(host, a, *packets)
        return a
    }

    /** A peer sends [packets]; it stays on line until the app holds them all. */
    private fun send(host: AppHost, a: MainActivity, vararg packets: String) = host.peer("N0PEER").use { peer ->
        packets.forEach { peer.send(it) }
        host.waitFor("packets") { a.vm.packets.value.map { it.raw }.containsAll(packets.toList()) }
    }

    /** The raw lines of the Packets tab's rows ('#' lines from the server are packets too). */
    private fun rows(a: MainActivity) = (0 until a.packetAdapter.count).map { a.packetAdapter.getItem(it).raw }

    private val pos = "PKA1>APRS,TCPIP*:!4140.00N/07240.00W-Pos from PKA1"
    private val msg = "PKB2>APRS,TCPIP*::PKA1     :hello there{7"
    private val status = "PKA1>APRS,TCPIP*:>On the air"

    @Test
    fun packetsTabFiltersSearchesShowsRawSavesAutoScrollsAndClears() = AppHost().use { host ->
        val a = connected(host, pos, msg)
        menu(host, "Packets")
        val tab = a.allViews[1]
        val list = all(tab).filterIsInstance<ListView>().single()
        host.waitFor("rows") { rows(a).containsAll(listOf(pos, msg)) }
        click(tab, "✉ Msg")
        host.waitFor("messages only") { rows(a) == listOf(msg) }
        send(host, a, status)   // the chip still holds when a packet arrives
        host.idle(200)
        assertEquals(listOf(msg), rows(a))
        click(tab, "All")
        all(tab).filterIsInstance<EditText>().single().setText("pka1")
        host.waitFor("search") { rows(a) == listOf(pos, status) }

        click(tab, "Raw")
        assertEquals("📡 Raw", view(tab, "📡").text.toString())
        val row = list.adapter.getView(0, null, list)   // the search still holds: pos first
        assertTrue(texts(row).single().matches(Regex("""\[\d\d:\d\d:\d\d] \Q$pos\E""")))
        started(host)
        click(tab, "💾")
        val share = chosen(host)!!
        assertTrue(sharedText(host, share).contains("] $status"))

        click(tab, "Auto")
        assertEquals(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL, list.transcriptMode)
        click(tab, "Clear")
        host.waitFor("cleared") { a.vm.packets.value.isEmpty() && list.adapter.count == 0 }
    }

    @Test
    fun longPressedPacketShowsItsDetailAndCopiesTheRaw() = AppHost().use { host ->
        val a = connected(host, pos)
        menu(host, "Packets")
        val list = all(a.allViews[1]).filterIsInstance<ListView>().single()
        host.waitFor("row") { pos in rows(a) }
        list.adapter.getView(rows(a).indexOf(pos), null, list).performLongClick()
        val d = dialog()
        assertEquals("PKA1 — Packet Detail", title(d))
        val shown = texts(d.window!!.decorView)
        assertTrue("$shown", shown.containsAll(listOf("From", "PKA1", "POSITION", "41.66667", "-72.66667", pos)))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        assertEquals(pos, a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Raw packet copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun debugTabShowsClearsAndSavesTheAppLogAndTheCommsMonitor() = AppHost().use { host ->
        val a = connected(host, pos)
        menu(host, "Debug")
        val tab = a.allViews[3]
        val (appList, commsList) = all(tab).filterIsInstance<ListView>()
        AppLogger.i("Test", "marker-4711")
        host.idle(100)
        assertTrue((0 until appList.adapter.count).any { (appList.adapter.getItem(it) as LogEntry).msg == "marker-4711" })
        started(host)
        click(tab, "💾 Save")
        assertTrue(sharedText(host, chosen(host)!!).contains("marker-4711"))
        click(tab, "Clear")
        assertEquals(0, appList.adapter.count)

        click(tab, "Comms")
        assertEquals(View.GONE, appList.visibility)
        assertTrue((0 until commsList.adapter.count).any { (commsList.adapter.getItem(it) as String).endsWith(pos) })
        val commsHdr = view(tab, "Comms Monitor").parent as View
        view(commsHdr, "💾 Save").performClick()
        assertTrue(sharedText(host, chosen(host)!!).contains(pos))
        view(commsHdr, "Clear").performClick()
        host.waitFor("comms cleared") { a.vm.rawLog.value.isEmpty() && commsList.adapter.count == 0 }
    }

    @Test
    fun streamRecordingsAreListedSharedAndDeleted() = AppHost().use { host ->
        val a = connected(host)
        a.vm.updateServiceSettings(a.vm.settings.value.copy(streamRecording = true))
        send(host, a, pos)
        val dir = File(host.app.filesDir, "stream_logs")
        host.waitFor("recording") { dir.listFiles()?.singleOrNull()?.readText()?.contains(pos) == true }
        menu(host, "Stream Logs")
        assertEquals("📼 Stream Recordings (1 files)", title())
        started(host)
        shadowOf(dialog()).clickOnItem(0)
        assertTrue(sharedText(host, chosen(host)!!).contains(pos))
        menu(host, "Stream Logs")
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle(100)
        assertEquals("All recordings deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(dir.listFiles()!!.isEmpty())
    }

    @Test
    fun txHistoryListsTheAckSentForAMessageAndCopiesIt() = AppHost().use { host ->
        TxLog.clear()
        val a = connected(host)
        host.peer("PKT3").use { peer ->
            peer.send("PKT3>APRS,TCPIP*::N0CALL   :ping{42")
            host.waitFor("ack") { peer.poll { it.contains(":PKT3     :ack42") } != null }
        }
        menu(host, "TX History")
        val root = dialog().window!!.decorView
        assertTrue(texts(root).contains("📤 TX History (1)"))
        assertTrue(texts(root).contains("ACK"))
        assertTrue(texts(root).any { it.matches(Regex("""\d\d:\d\d:\d\d""")) })
        val raw = view(root, ":PKT3     :ack42")
        (raw.parent as View).performLongClick()
        assertEquals(raw.text, a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Raw copied", ShadowToast.getTextOfLatestToast())
        click(root, "Clear")
        assertTrue(TxLog.all.isEmpty())
    }

    @Test
    fun packetRateGraphShowsTheCurrentRate() = AppHost().use { host ->
        connected(host, pos, status)
        menu(host, "Packet Rate")
        assertEquals("📈 Packet Rate", title())
        val web = all(dialog().window!!.decorView).filterIsInstance<WebView>().single()
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        val rate = Regex("""Current rate: <b[^>]*>([\d.]+) pkts/min""").find(html)!!.groupValues[1]
        assertTrue(html, rate.toFloat() > 0f)
        assertTrue(html.contains("Samples: "))
    }

    @Test
    fun sessionStatisticsRowOpensPacketStatistics() = AppHost().use { host ->
        val a = connected(host)
        a.vm.clearPackets()
        send(host, a, pos, status, msg)
        menu(host, "Station Log")
        (view(a.allViews[6], "⏱").parent as View).performClick()
        val shown = texts(dialog().window!!.decorView)
        assertTrue(shown.contains("📊 Packet Statistics"))
        fun value(label: String) = shown[shown.indexOf(label) + 1]
        assertEquals("${a.vm.packets.value.size}", value("In rolling buffer"))
        assertEquals("2 pkts", value("PKA1"))
        assertEquals("1 pkts", value("PKB2"))
        assertTrue(value("MESSAGE").startsWith("1  ("))
        assertTrue(value("Nearest").startsWith("PKA1 "))
        assertFalse(shown.contains("WEATHER"))
    }

    @Test
    fun menuCountsNewPacketsSourceChipsFilterAndRawTogglesBack() = AppHost().use { host ->
        val a = connected(host, pos)
        val n = a.vm.packets.value.size   // with the server's '#' lines
        val count = menuLabels(host).firstNotNullOf { Regex("""  📋 Packets \(\+(\d+)\)""").matchEntire(it) }
        assertTrue(count.groupValues[1].toInt() >= n)
        menu(host, "Packets")
        assertTrue(menuLabels(host).contains("  📋 Packets"))
        val tab = a.allViews[1]
        click(tab, "📻 RF only")
        host.waitFor("no RF packets") { rows(a).isEmpty() }
        click(tab, "🌐 IS only")
        host.waitFor("IS packets") { pos in rows(a) }
        click(tab, "Raw")
        click(tab, "Raw")
        assertEquals("📋 Packets", texts(tab).first { it.startsWith("📋") || it.startsWith("📡") })
        assertEquals(View.GONE, view(tab, "💾").visibility)
    }

    @Test
    fun weatherDetailRowsAndEmptyTxHistoryAndRecordings() = AppHost().use { host ->
        TxLog.clear()
        val a = host.startActivity()
        a.showPacketDetail(AprsParser.parse("PKW4>APRS,TCPIP*:_10090556c220s004g005t077r000p000P000h50b09900wRSW"))
        val shown = texts(dialog().window!!.decorView)
        fun value(label: String) = shown[shown.indexOf(label) + 1]
        assertEquals("77.0°F / 25.0°C", value("Temp"))
        assertEquals("4 mph @ 220°", value("Wind"))
        assertEquals("50%", value("Humidity"))
        assertEquals("990.0 mb", value("Pressure"))
        assertFalse("$shown", "Latitude" in shown)
        menu(host, "TX History")
        assertTrue(texts(dialog().window!!.decorView).contains("No transmissions yet this session."))
        menu(host, "Stream Logs")
        assertTrue(shadowOf(dialog()).message.startsWith("No recordings yet."))
    }
}
