/*
 * Tests the station log and the watchlist through the app's menus under Robolectric. Packets are
 * injected from APRS-IS or KISS through a small hear helper, and the log's list adapter rows are
 * read back by callsign. This checks filter chips, sorting, search and centring on the map, and
 * the CSV and KML exports under a German locale. The watchlist test logs in to APRS-IS and has a
 * peer send a watched call, then checks the notification and the list entry it updates.
 */
package com.zenvalin.aprsclient.tools

import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.Notification
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.awaitJs
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.inGermanLocale
import com.zenvalin.aprsclient.testing.menu
import com.zenvalin.aprsclient.testing.notified
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.pick
import com.zenvalin.aprsclient.testing.press
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.sharedText
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The station log (browse, search, sort, filter, export) and the watchlist. */
@RunWith(RobolectricTestRunner::class)
class StationsTest {

    /**
     * Parses a raw APRS line and injects it as heard from the given source, which is APRS-IS
     * unless stated.
     */
    private fun AppHost.hear(line: String, source: PacketSource = PacketSource.APRS_IS) =
        service.injectPacket(AprsParser.parse(line), source)

    @Test
    fun stationLogBrowsesSearchesSortsAndFilters(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        host.menu("Station Log", 0)
        val log = a.allViews[6]
        log.click("Clear")
        assertTrue(log.texts().contains("0 stations"))
        // The first station is heard twice over KISS, so five packets give four stations.
        host.hear("K1AAA>APRS:!4200.00N/07100.00W>Mobile one", PacketSource.KISS)
        host.hear("K1AAA>APRS:!4201.00N/07100.00W>Mobile one", PacketSource.KISS)
        host.hear("K1BBB>APRS:@092345z4210.00N/07110.00W_090/005g010t068r000p000P000h50b10132")
        host.hear("K1CCC>APRS:!4220.00N/07120.00W-Fixed station")
        host.hear("K1DDD>APRS:>Status only")
        host.idle(100)
        val list = log.nth<ListView>()
        fun rows() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as HeardEntry).callsign }
        assertTrue(log.texts().contains("4 stations"))
        // Type and source chips combine. While Pos is still chosen, IS leaves out the status-only
        // station. Switching the type to All brings it back, and the IS source keeps excluding the
        // RF station.
        for ((chip, calls) in listOf("🚗 Mobile" to "K1AAA", "🌤 WX" to "K1BBB", "📍 Pos" to "K1AAA K1BBB K1CCC",
                "📻 RF" to "K1AAA", "🌐 IS" to "K1BBB K1CCC", "All" to "K1BBB K1CCC K1DDD")) {
            log.click(chip)
            assertEquals(chip, calls, rows().sorted().joinToString(" "))
        }
        log.click("🌐+📻 All")
        // The station heard twice has the most packets, so it leads the count sort.
        log.click("🔢 Count")
        assertEquals("K1AAA", rows()[0])
        log.click("🔤 Call")
        assertEquals(listOf("K1AAA", "K1BBB", "K1CCC", "K1DDD"), rows())
        assertTrue(log.texts().contains("4 stations"))
        // The search text matches the fixed station's comment regardless of case, and the station
        // count follows the filtered rows.
        log.nth<EditText>().setText("fixed")
        assertEquals(listOf("K1CCC"), rows())
        assertTrue(log.texts().contains("1 stations"))

        list.pick("K1CCC")
        assertEquals("K1CCC  (1 pkts)", dialog().title)
        dialog().pick("Centre Map")
        // 4220.00N is 42 + 20/60 = 42.333…, and the map centres there at zoom 12.
        host.awaitJs { it.startsWith("setView(42.333") && it.endsWith(",12);") }
    }

    @Test
    fun stationLogSortsByDistanceFromTheFilterCentreBeforeAFix(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        host.menu("Station Log", 0)
        val log = a.allViews[6]
        log.click("Clear")
        host.hear("K1FAR>APRS:!4000.00N/01000.00W-Far")    // nearer 0°, 0° than the filter centre is
        host.hear("K1NER>APRS:!5310.00N/00100.00W-Near")   // beside the filter centre
        host.idle(100)
        // With no fix yet, the first row of the distance sort must be the station beside the
        // filter centre.
        log.click("📍 Distance")
        assertEquals("K1NER", (log.nth<ListView>().adapter.getItem(0) as HeardEntry).callsign)
    }

    @Test
    fun stationLogExportsCsvAndKml(): Unit = inGermanLocale { AppHost().use { host ->
        host.startActivity()
        HeardLog.clear()
        host.menu("Station Export", 0)
        // An empty log only shows a toast. A log holding only a status station still opens the
        // dialog, but KML on the neutral button finds nothing positioned.
        assertEquals("No stations in log yet", toast())
        host.hear("K1NOP>APRS:>Status only")
        host.menu("Station Export", 0)
        dialog().press(BUTTON_NEUTRAL)
        assertEquals("No positioned stations to export", toast())

        host.hear("K1CSV>APRS:!4200.00N/07100.00W-Says \"hi\"", PacketSource.KISS)
        host.menu("Station Export", 0)
        assertEquals("📊 Export Station Log", dialog().title)
        dialog().press(BUTTON_POSITIVE)
        // Four lines come before the header at index 4. The embedded double quotes become single
        // quotes inside the quoted comment field.
        val csv = host.sharedText().lines()
        assertEquals("Callsign,First Heard,Last Heard,Packets,Source,HasPos,HasWX,Lat,Lon,Grid,Distance_km,Comment", csv[4])
        // The grid follows from 42.0 N, 71.0 W. Longitude + 180 = 109 gives field F and square 4
        // with 1° left, which is 12 five-minute steps, so m. Latitude + 90 = 132 gives N and 2
        // with 0 left, so a.
        assertTrue(csv.any { it.startsWith("K1CSV,") && it.endsWith(",KISS,true,false,42.0,-71.0,FN42ma,5175.2,\"Says 'hi'\"") })
        assertTrue(csv.any { it.startsWith("K1NOP,") })

        host.menu("Station Export", 0)
        dialog().press(BUTTON_NEUTRAL)
        val kml = host.sharedText()
        assertTrue(kml.contains("<name>K1CSV</name>"))
        // KML writes longitude before latitude with altitude 0, and leaves out stations without a
        // position.
        assertTrue(kml.contains("<Point><coordinates>-71.0,42.0,0</coordinates></Point>"))
        assertFalse(kml.contains("K1NOP"))
    } }

    @Test
    fun stationMapSharedAsKmlFromTheExportMenu(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        host.hear("K1MAP>APRS:!4200.00N/07100.00W-On the map")
        // This KML comes from the view model's station map, so the test waits until the station is
        // in it.
        host.waitFor("station on the map") { "K1MAP" in a.vm.stationMap.value }
        host.menu("Station Map KML", 0)
        assertTrue(host.sharedText().contains("<name>K1MAP</name>"))
    }

    @Test
    fun watchlistAlertsWhenAWatchedCallsignIsHeard(): Unit = AppHost().use { host ->
        host.saveSettings(host.settings.copy(connectOnStart = true))
        // connectOnStart makes the app log in to APRS-IS, which the peer's packet needs in order
        // to arrive.
        val a = host.startActivity()
        host.menu("Watchlist", 0)
        dialog().root.click("+ Add")
        val add = dialog()
        assertEquals("Add to Watchlist", add.title)
        add.root.nth<EditText>(0).setText("w1wch")
        add.root.nth<EditText>(1).setText("Club mobile")
        add.press(BUTTON_POSITIVE)
        // The lowercase entry is stored upper-cased and shown with its note and a not-yet-heard
        // state.
        assertTrue(dialog().root.texts().containsAll(listOf("W1WCH", "Club mobile", "Not yet heard")))
        // A blank or repeated callsign (in any case) adds nothing.
        for (call in listOf(" ", "W1wch")) {
            host.menu("Watchlist", 0)
            dialog().root.click("+ Add")
            dialog().root.nth<EditText>(0).setText(call)
            dialog().press(BUTTON_POSITIVE)
        }
        host.menu("Watchlist", 0)
        assertEquals(1, dialog().root.texts().count { it == "W1WCH" })

        host.waitFor("logged in") { a.statusTv.text == "IS Connected" }
        host.peer("W1WCH").use { peer ->
            peer.send("W1WCH-9>APRS,TCPIP*:!4140.00N/07240.00W>On the road")
            // The peer sends with a -9 suffix and the entry without it still alerts. The
            // notification text is the packet's comment, which the watchlist then also shows.
            host.waitFor("watch alert") { host.notified("👁 Watchlist: W1WCH") != null }
        }
        assertEquals("On the road", host.notified("👁 Watchlist: W1WCH")!!.extras.getCharSequence(Notification.EXTRA_TEXT))
        host.menu("Watchlist", 0)
        assertTrue(dialog().root.texts().contains("On the road"))
        dialog().pick("W1WCH")
        dialog().pick("Remove from Watchlist")
        assertFalse(dialog().root.texts().contains("W1WCH"))
    }
}
