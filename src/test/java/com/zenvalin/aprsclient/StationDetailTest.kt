/*
 * Tests for the station detail dialog and the charts opened from it: position, locator and
 * distance in the user's units, Share, Track, Map and Message, the weather history chart, the WX
 * station picker and the telemetry chart. Most tests run inside session, where a peer sends raw
 * APRS lines to the logged-in app. hear waits until a chosen history object reports the station,
 * and only then is the detail dialog opened and read through dialogTexts and its buttons. Charts
 * are checked without running their script: bridge calls the page's DataBridge methods by
 * reflection and reads the JSON strings they return.
 */
package com.zenvalin.aprsclient

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.StationHistory
import com.zenvalin.aprsclient.data.TelemetryHistory
import com.zenvalin.aprsclient.data.TempUnit
import com.zenvalin.aprsclient.data.WeatherHistory
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.chosen
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.dialogTexts
import com.zenvalin.aprsclient.testing.inGermanLocale
import com.zenvalin.aprsclient.testing.nextJs
import com.zenvalin.aprsclient.testing.root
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

/** Station detail, weather history, WX station picker and telemetry chart (issue 8). */
@RunWith(RobolectricTestRunner::class)
class StationDetailTest {

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun button(label: String) = dialog().root.views<Button>().first { it.text.toString() == label }

    /**
     * The chart dialog holds exactly one WebView; single() fails the test otherwise.
     */
    private fun chart() = dialog().root.views<WebView>().single()

    /** Calls a DataBridge method of the chart page, as its script would. */
    private fun bridge(wv: WebView, method: String): String {
        // Gets the object the app registered under the name "DataBridge" and calls the named
        // method, which takes no arguments. isAccessible is set so that reflection can reach it
        // even when its class is not public.
        val b = shadowOf(wv).getJavascriptInterface("DataBridge")
        return b.javaClass.getMethod(method).apply { isAccessible = true }.invoke(b) as String
    }

    /** Starts the app logged in to the stand-in; the peer plays the stations heard. */
    private fun session(body: (AppHost, MainActivity, AppHost.Peer) -> Unit) =
        AppHost().use { host -> host.online("N0PEER") { a, peer -> body(host, a, peer) } }

    /**
     * Sends each line in order, waits under the last line's text until the given predicate holds,
     * and then idles 100 ms so the UI has settled.
     */
    private fun hear(host: AppHost, peer: AppHost.Peer, vararg lines: String, until: () -> Boolean) {
        lines.forEach { peer.send(it) }
        host.waitFor(lines.last()) { until() }
        host.idle(100)
    }

    /**
     * Saves both units and waits until the view model reports both, so the next dialog is built
     * with them.
     */
    private fun units(host: AppHost, a: MainActivity, km: DistanceUnit, temp: TempUnit) {
        host.saveSettings(a.vm.settings.value.copy(distanceUnit = km, tempUnit = temp))
        host.waitFor("units") { a.vm.settings.value.let { it.distanceUnit == km && it.tempUnit == temp } }
    }

    // ── One test per job ─────────────────────────────────────────────────────

    @Test
    fun detailShowsWhatTheStationSent() = session { host, a, peer ->
        hear(host, peer, "N0TEST-9>APRS,TCPIP*:!5130.00N/00007.00W>Test comment") {
            // The heard log shows that the packet was parsed before the dialog is opened.
            HeardLog.getAll().any { it.callsign == "N0TEST-9" }
        }
        // 5130.00N is 51 + 30/60 = 51.5 and 00007.00W is -7/60 ≈ -0.11667. The dialog shows both
        // to five decimals, their locator, the distance from the filter centre to one decimal, and
        // the packet source.
        a.showStationDetail("N0TEST-9")
        val s = a.vm.settings.value
        val km = AprsParser.distanceKm(s.filter.centerLat, s.filter.centerLon, 51.5, -7.0 / 60)
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("Test comment", "51.50000, -0.11667",
            MaidenheadGrid.toGrid(51.5, -7.0 / 60), "%.1f km".format(km), "APRS_IS")))
        inGermanLocale { dialog().root.click("📤 Share") }  // the shared map link keeps its points
        // The share text ends with the map query built from the same five-decimal coordinates.
        assertTrue(host.chosen()!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://maps.google.com/?q=51.50000,-0.11667"))
        units(host, a, DistanceUnit.MILES, s.tempUnit)
        a.showStationDetail("N0TEST-9")
        // The same distance in miles, 0.621371 per km and one decimal, after the unit is switched.
        assertTrue("%.1f mi".format(km * 0.621371) in dialogTexts())
    }

    @Test
    fun trackButtonDrawsTheTrackOnTheMap() = session { host, a, peer ->
        hear(host, peer, "N0TRK>APRS,TCPIP*:!5130.00N/00007.00W>", "N0TRK>APRS,TCPIP*:!5131.00N/00008.00W>") {
            // Two position packets make a history of two points, enough for a track.
            StationHistory.getHistory("N0TRK").size == 2
        }
        // Starting on tab 6 lets the test prove that Track switches to the map tab, as well as
        // closing the dialog and sending a polyline call to the page.
        a.switchTab(6)
        a.showStationDetail("N0TRK")
        val detail = dialog()
        button("👣 Track").performClick()
        assertFalse(detail.isShowing)
        assertTrue(a.nextJs(12).any { it.startsWith("setTrackPolyline([{\"lat\":") })
        assertEquals(0, a.currentTab)
    }

    @Test
    fun weatherHistoryChartsTheReadings() = session { host, a, peer ->
        hear(host, peer, "N0WX>APRS,TCPIP*:_10090556c220s004g005t077r000p000P000h50b09900") {
            // hasHistory becomes true once the weather packet is stored.
            WeatherHistory.hasHistory("N0WX")
        }
        a.showStationDetail("N0WX")
        button("📈 Weather").performClick()
        val wv = chart()
        // The chart is the local asset page, titled through getCall and fed its readings through
        // getData.
        assertEquals("file:///android_asset/telemetry_chart.html", shadowOf(wv).lastLoadedUrl)
        assertEquals("N0WX", bridge(wv, "getCall"))
        val data = bridge(wv, "getData")
        // 77 °F shown in the default °C; humidity 50 %; pressure 990.0 mb.
        listOf("\"ch\":0,\"v\":25.0", "\"ch\":2,\"v\":50.0", "\"ch\":3,\"v\":990.0").forEach { assertTrue(data, it in data) }
    }

    @Test
    fun wxPickerListsWeatherStationsAndOpensOne() = session { host, a, peer ->
        WeatherHistory.clearAll()
        hear(host, peer, "N0WXA>APRS,TCPIP*:_10090556c220s004g005t077r000p000P000h50b09900",
            "N0WXB>APRS,TCPIP*:!5130.00N/00007.00W_180/010g015t050r000p000P000h80b10132") {
            // One packet is positionless weather and the other is a position with weather; both
            // must appear.
            WeatherHistory.getStationsWithHistory() == setOf("N0WXA", "N0WXB")
        }
        a.showWxStationPicker()
        val picker = dialog()
        assertEquals("🌤 WX Stations (2)", picker.title)
        val list = picker.root.views<ListView>().single()
        // Builds every row through the adapter; row order is not asserted, so the callsigns, the
        // first word of each row, are compared as a set.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }
        assertEquals(setOf("N0WXA", "N0WXB"), rows.map { it.text.split(" ")[0] }.toSet())
        // Tapping a row closes the picker and opens the chart for that row's station.
        rows[0].performClick()
        assertFalse(picker.isShowing)
        assertEquals(rows[0].text.split(" ")[0], bridge(chart(), "getCall"))
        WeatherHistory.clearAll()
        a.showWxStationPicker()
        assertEquals("No weather stations heard yet", toast())
    }

    @Test
    fun telemetryButtonChartsTheNamedChannels() = session { host, a, peer ->
        hear(host, peer, "N0TEL>APRS,TCPIP*::N0TEL    :PARM.Battery,Temp,Light,Wind,Rain",
            "N0TEL>APRS,TCPIP*:T#005,199,000,255,073,123,01101001") {
            TelemetryHistory.hasData("N0TEL") && TelemetryHistory.paramNames["N0TEL"] != null
        }
        a.showStationDetail("N0TEL")
        assertTrue(dialogTexts().containsAll(listOf("Battery", "199.00")))
        button("📊 Telemetry").performClick()
        val wv = chart()
        assertEquals("file:///android_asset/telemetry_chart.html", shadowOf(wv).lastLoadedUrl)
        // getNames returns a JSON array whose first name is the first PARM entry.
        assertTrue(bridge(wv, "getNames").startsWith("[\"Battery\""))
    }

    @Test
    fun unknownCallsignIsSaidNotHeard() = AppHost().use { host ->
        host.startActivity().showStationDetail("N0BODY")
        // The message text, not the title, carries the not-heard notice.
        assertTrue(shadowOf(dialog()).message.toString().contains("N0BODY: this station has not been heard"))
    }

    // ── Rules the detail rests on ────────────────────────────────────────────

    @Test
    fun detailOffersOnlyWhatIsKnownInTheUsersUnits() = session { host, a, peer ->
        hear(host, peer, "N0ONE>APRS,TCPIP*:!5130.00N/00007.00W-",
            "N0ONE>APRS,TCPIP*:_10090556c180s010g015t050r000p000P000h80b10132") { WeatherHistory.hasHistory("N0ONE") }
        // The station sent a position and weather, but only one position and no telemetry, so Map,
        // Weather and Message are offered and Track and Telemetry are not.
        a.showStationDetail("N0ONE")
        val labels = dialog().root.views<Button>().map { it.text.toString() }
        assertTrue(labels.containsAll(listOf("🗺 Map", "📈 Weather", "✉ Message")))
        assertFalse(labels.any { it == "👣 Track" || it == "📊 Telemetry" })
        // t050 is 50 °F = (50 − 32) × 5/9 = 10.0 °C; s010 and g015 are mph, shown as 16 and 24
        // km/h; b10132 is tenths of a millibar, so 1013.2 mb.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("10.0°C", "16 km/h from 180°, gust 24 km/h", "1013.2 mb")))
        units(host, a, DistanceUnit.MILES, TempUnit.FAHRENHEIT)
        a.showStationDetail("N0ONE")
        // In imperial units the raw values come back unconverted: 50.0°F, 10 mph and 15 mph.
        assertTrue(dialogTexts().containsAll(listOf("50.0°F", "10 mph from 180°, gust 15 mph")))
        // Map centres the map on it; Message opens its conversation.
        a.switchTab(6)
        button("🗺 Map").performClick()
        // Map sends setView with the station's latitude and longitude and returns to tab 0.
        assertTrue(a.nextJs(12).any { it.startsWith("setView(51.5,-0.1166") })
        assertEquals(0, a.currentTab)
        a.showStationDetail("N0ONE")
        button("✉ Message").performClick()
        // The Message button's effect is asserted only after 400 ms of idling; it ends on tab 2
        // with the station's conversation open.
        host.idle(400)
        assertEquals(2, a.currentTab)
        assertEquals("N0ONE", currentConvPeer)
        // A station with no weather: the history says so.
        a.showWeatherHistory("N0BODY")
        assertEquals("No weather history for N0BODY", toast())
    }
}
