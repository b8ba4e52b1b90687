/*
 * Drives the app's map tab under Robolectric. Each test starts the activity in an AppHost, then
 * acts through HUD buttons, injected packets or MapBridge callbacks. It checks the JavaScript the
 * activity evaluates in its WebView, the dialogs and toasts that appear, and the view model state.
 * Scripts reach the page only after onMapReady, so most tests call it first and then idle, or wait
 * with awaitJs for the expected call. Place lookups are answered by a local WebServer, which the
 * public place-search host is routed to.
 */
package com.zenvalin.aprsclient.tools

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.data.PacketType
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.awaitJs
import com.zenvalin.aprsclient.testing.chosen
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.inGermanLocale
import com.zenvalin.aprsclient.testing.js
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.press
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UrlRedirect
import stubs.WebServer
import java.time.Instant

/** The map tab: each HUD button and each callback the page makes through MapBridge. */
@RunWith(RobolectricTestRunner::class)
class MapTest {

    @Test
    fun hudButtonsSendTheirCallsToTheMap(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        val hud = a.mapHud
        hud.click("＋")
        assertEquals("zoomIn();", a.js())
        // Home goes through the bridge, which holds calls until the page is ready, then flushes them first.
        hud.click("⌂")
        assertEquals("zoomIn();", a.js())
        a.bridge.onMapReady()
        // runOneTask runs the single queued main-looper task, which sends the held Home call, so
        // js() then ends on the filter circle built from the settings' centre and range.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val f = a.vm.settings.value.filter
        assertEquals("setFilterCircle(${f.centerLat},${f.centerLon},${f.rangeKm});", a.js())
        host.idle(4_000)
        // Each label is clicked in turn, and js() must end on exactly its script. The toggles show
        // their current state, so clicking a button that reads ON sends false.
        for ((label, call) in listOf("－" to "zoomOut();", "⊞" to "zoomToFit();", "🏷 ON" to "toggleLabels(false);",
                "🥾 ON" to "toggleTrails(false);", "📡 RNG" to "toggleDigiRanges(true);", "Cluster ON" to "setCluster(false);",
                "Sat" to "setMapLayer('satellite');", "Topo" to "setMapLayer('topo');", "OSM" to "setMapLayer('osm');",
                "Map" to "setMapLayer('carto');", "Msg" to "filterType('MESSAGE');", "WX" to "filterType('WEATHER');",
                "Obj" to "filterType('OBJECT');", "Pos" to "filterType('POSITION');")) {
            hud.click(label)
            assertEquals(label, call, a.js())
        }
        // Pos was the last type filter clicked, so the view model holds POSITION; All then resets
        // it to null.
        assertEquals(PacketType.POSITION, a.vm.filterType.value)
        hud.click("All")
        assertEquals("filterType('ALL');", a.js())
        assertEquals(null, a.vm.filterType.value)
        // After the earlier click the labels button reads OFF, and clicking it turns labels back
        // on with true.
        hud.click("🏷 OFF")
        assertEquals("toggleLabels(true);", a.js())

        // Measure asks the page whether a measurement runs and flips from its answer.
        hud.click("Measure")
        assertEquals("isMeasuring()", a.js())
        // The reply to isMeasuring() is delivered through the callback of the last evaluated
        // script. "false" makes the click start a measurement and "true" clears it; both calls end
        // in null.
        shadowOf(a.webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("startMeasure(); null", a.js())
        hud.click("Measure")
        shadowOf(a.webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("clearMeasure(); null", a.js())

        // Distance rings: a picker of radii, the checked ones drawn; toggled off, cleared.
        hud.click("⭕ RNG")
        // Items 0 and 3 are checked, and the positive button sends only the checked radii as JSON,
        // here 10 and 100 km, each with its label.
        dialog().listView.performItemClick(null, 0, 0)
        dialog().listView.performItemClick(null, 3, 3)
        dialog().press(BUTTON_POSITIVE)
        assertEquals("""setDistanceRings('[{"km":10,"label":"10"},{"km":100,"label":"100"}]');""", a.js())
        hud.click("⭕ RNG")
        // A second click on the rings button clears them without opening the picker.
        assertEquals("clearDistanceRings();", a.js())
    }

    @Test
    fun hudFindsStationsAndPlaces(): Unit = WebServer(0).use { web ->
        web.place("Lincoln Cathedral, Lincoln", 53.2343, -0.5361)
        // The local server answers a search for this place with these coordinates, and requests
        // for the public search host are sent to it.
        web.routeHere("nominatim.openstreetmap.org")
        AppHost().use { host ->
            val a = host.startActivity()
            a.bridge.onMapReady()
            host.idle(100)
            a.mapHud.click("Near Me")
            // With no positioned station heard yet, Near Me only shows a toast.
            assertEquals("No positioned stations heard yet", toast())

            // 5310.00N/00100.00W decodes to 53 + 10/60 = 53.1666… N and 1.0 W, which is why the
            // upsert and the later setView are matched on those prefixes.
            host.service.injectPacket(AprsParser.parse("G4NEAR-9>APRS,WIDE1-1:!5310.00N/00100.00W>Rover"), PacketSource.KISS)
            host.awaitJs { it.startsWith("upsertStation({call:'G4NEAR-9',lat:53.1666") }

            a.mapHud.click("Near Me")
            assertEquals("Nearest Stations", dialog().title)
            // Clicking the first row of the nearest-stations list opens that station's own dialog.
            dialog().root.nth<ListView>().let { it.adapter.getView(0, null, it).performClick() }
            assertTrue(dialog().title, dialog().title.endsWith("G4NEAR-9"))

            a.mapHud.click("🔍")
            // The lowercase query finds the station heard with the -9 suffix, and the map centres
            // on it at zoom 14.
            dialog().root.nth<EditText>().setText("g4near")
            dialog().press(BUTTON_POSITIVE)
            assertEquals("Found G4NEAR", toast())
            host.awaitJs { it.startsWith("setView(53.1666") && it.endsWith(",-1.0,14);") }

            a.mapHud.click("📮")
            dialog().root.nth<EditText>().setText("lincoln")
            dialog().press(BUTTON_POSITIVE)
            host.awaitJs { it == "addWaypoint(53.2343,-0.5361,'Lincoln Cathedral, Lincoln');" }
            // The place query goes to the server as q=lincoln with format=json.
            assertTrue(web.requests().any { it.startsWith("/search?q=lincoln&format=json") })
        }
    }

    @Test
    fun stationHeardJustAfterAnotherIsDrawnWhenTheSpacingEnds(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        a.bridge.onMapReady()
        host.idle(100)
        host.service.injectPacket(AprsParser.parse("KC0ONE>APRS:!5300.00N/00100.00W-"), PacketSource.KISS)
        host.awaitJs { it.startsWith("upsertStation({call:'KC0ONE'") }
        host.service.injectPacket(AprsParser.parse("KC0CMP>APRS:!5301.00N/00100.00W-"), PacketSource.KISS)
        host.awaitJs { it.startsWith("upsertStation({call:'KC0CMP'") }
    }

    @Test
    fun stationsAutoClearedFromTheStationMapLeaveTheMap(): Unit = AppHost().use { host ->
        host.saveSettings(host.settings.copy(autoClearHours = 1))
        val a = host.startActivity()
        a.bridge.onMapReady()
        // Auto-clear is set to one hour, so a packet timestamped 7200 s (two hours) ago is already
        // expired.
        val old = AprsParser.parse("KC0OLD>APRS:!5300.00N/00100.00W-").copy(timestamp = Instant.now().minusSeconds(7200))
        host.service.injectPacket(old, PacketSource.KISS)
        host.awaitJs { it.startsWith("upsertStation({call:'KC0OLD'") }
        // The next packet triggers the clear. The page gets clearAll(), the station map keeps only
        // the new call, and that call is then drawn again.
        host.service.injectPacket(AprsParser.parse("KC0NEW>APRS:!5301.00N/00100.00W-"), PacketSource.KISS)
        host.awaitJs { it == "clearAll();" }
        assertEquals(setOf("KC0NEW"), a.vm.stationMap.value.keys)
        host.awaitJs { it.startsWith("upsertStation({call:'KC0NEW'") }
    }

    @Test
    fun txButtonBeaconsThePositionToTheNetwork(): Unit = AppHost().use { host ->
        val a = host.startOnline { copy(beaconUseGps = false) }
        // GPS beaconing is off, so the position sent to the network and marked as own beacon on
        // the map comes from the settings. The peer waits until a packet carrying it arrives.
        host.peer("W2PEER").use { peer ->
            a.mapHud.click("📡TX")
            host.waitFor("beacon on the network") {
                peer.poll { it.startsWith("N0CALL>") && it.contains(":!5308.97N/00059.64W") } != null
            }
            val f = a.vm.settings.value.filter
            host.awaitJs { it == "addOwnBeacon(${f.centerLat},${f.centerLon});" }
        }
    }

    @Test
    fun bridgeCallbacksReachTheirScreens(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        val b = a.bridge
        host.service.injectPacket(AprsParser.parse("G4MRK>APRS:!5300.00N/00100.00W-Home"), PacketSource.KISS)
        host.idle(100)
        // Each callback does its work on the main looper, so idle(100) follows it before the
        // dialog or toast is read.
        b.onMarkerClick("G4MRK"); host.idle(100)
        assertTrue(dialog().title.endsWith("G4MRK"))
        b.onInfoClick("G4MRK"); host.idle(100)
        assertTrue(dialog().root.texts().any { it.contains("Home") })
        b.onHomeClick(); host.idle(100)
        assertTrue(dialog().title.endsWith("N0CALL"))
        b.onMeasureResult("3.2 km"); host.idle(100)
        assertEquals("📏 3.2 km", toast())
        // The repeater dialog shows frequency 145.650 with a -600 kHz offset.
        b.onRepeaterClickJson("""{"call":"GB3AB","freq":"145.650","tone":"71.9","lat":52.6,"lon":-1.1}"""); host.idle(100)
        assertEquals("Repeater GB3AB", dialog().title)
        assertTrue(dialog().root.texts().contains("145.650 MHz  (-600 kHz)"))
        inGermanLocale { dialog().root.click("Share") }  // the shared map link keeps its points where commas show
        // Under the German locale the shared link still prints 52.60000,-1.10000 with points and
        // five decimals.
        assertTrue(host.chosen()!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://maps.google.com/?q=52.60000,-1.10000"))

        b.onMapLongPress(52.5, -1.25, ""); host.idle(100)
        // An empty name on long press gives the default waypoint name WPT. The neutral button
        // leads on to the object sender.
        val drop = dialog()
        assertEquals("Send APRS Object", drop.getButton(BUTTON_NEUTRAL).text)
        assertEquals("Set Filter Here", drop.getButton(BUTTON_NEGATIVE).text)
        drop.press(BUTTON_POSITIVE)
        assertEquals("addWaypoint(52.5,-1.25,'WPT');", a.js())
        assertEquals("Waypoint 'WPT' added", toast())
        b.onMapLongPress(52.5, -1.25, ""); host.idle(100)
        dialog().press(BUTTON_NEUTRAL)
        assertTrue("📦 Send APRS Object" in dialog().root.texts())

        // The position and waypoints saved come back when the page loads again.
        b.onMapMoved(52.25, -1.5, 11); host.idle(100)
        // The moved zoom is stored in the map_state preferences. A fresh onPageFinished then
        // replays the saved waypoint and the saved view.
        assertEquals(11, a.getSharedPreferences("map_state", 0).getInt("zoom", 0))
        shadowOf(a.webView).webViewClient.onPageFinished(a.webView, "file:///android_asset/aprs_map.html")
        host.awaitJs { it == "addWaypoint(52.5,-1.25,'WPT');" }
        host.awaitJs { it == "setView(52.25,-1.5,11);" }
    }

    @Test
    fun mapSearchesAndBeaconReportMissesAndFailures(): Unit = WebServer(0).use { web ->
        web.routeHere("nominatim.openstreetmap.org")
        AppHost().use { host ->
            val a = host.startActivity()
            val hud = a.mapHud
            // Without a connection, the beacon button only shows a toast.
            hud.click("📡TX")
            assertEquals("Not connected — connect to APRS-IS or a TNC first", toast())
            // A waypoint name is escaped for the script; unreadable repeater JSON opens nothing.
            a.bridge.onMapLongPress(52.0, -1.0, ""); host.idle(100)
            val drop = dialog()
            drop.root.nth<EditText>().setText("Bob's")
            drop.press(BUTTON_POSITIVE)
            // The apostrophe is backslash-escaped, so the single-quoted script argument stays
            // whole.
            assertEquals("addWaypoint(52.0,-1.0,'Bob\\'s');", a.js())
            a.bridge.onRepeaterClickJson("{not json"); host.idle(100)
            // Unparseable repeater JSON opens no new dialog, so the waypoint dialog is still the
            // current one.
            assertSame(drop, dialog())

            // A callsign known only to the station log is found there; an unknown one is not.
            HeardLog.record(AprsParser.parse("G4LOG>APRS:!5200.00N/00100.00W-Logged"))
            // HeardLog.record adds a station to the log without it reaching the map.
            // 5200.00N/00100.00W then gives setView(52.0,-1.0,14), while an unknown callsign only
            // shows a toast.
            fun find(call: String) { hud.click("🔍"); dialog().root.nth<EditText>().setText(call); dialog().press(BUTTON_POSITIVE) }
            find("g4log")
            assertEquals("Found G4LOG in station log", toast())
            host.awaitJs { it == "setView(52.0,-1.0,14);" }
            find("G9NONE")
            assertEquals("G9NONE not found — may be outside filter range", toast())

            fun search(q: String) { hud.click("📮"); dialog().root.nth<EditText>().setText(q); dialog().press(BUTTON_POSITIVE) }
            // The local server has no entry for this query, so the search reports no results. Once
            // the host route is removed, the request fails and the toast starts with Search
            // failed.
            search("atlantis")
            host.waitFor("no results") { toast() == "No results for: atlantis" }
            UrlRedirect.unroute("nominatim.openstreetmap.org")
            search("lincoln")
            host.waitFor("failure") { toast()?.startsWith("Search failed: ") == true }
        }
    }
}
