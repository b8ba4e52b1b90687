/*
 * Checks the radio tools of MainActivity against local stub servers: repeater lookup on the map,
 * propagation figures, sunrise and sunset, and the DX cluster client. WebServer serves bodies at
 * the paths the app fetches, and the tests route the named hosts to it with routeHere. start saves
 * a 50 km filter centred on 53.0, -1.0 before opening the activity. The repeater query and the
 * distances come from that centre. DxCluster is object state, so its spots are cleared before use
 * and its connected flag is read directly.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.DxCluster
import com.zenvalin.aprsclient.data.SunriseSunset
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.freePort
import com.zenvalin.aprsclient.testing.js
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.row
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.toast
import java.net.ServerSocket
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DxClusterServer
import stubs.WebServer

@RunWith(RobolectricTestRunner::class)
class RadioToolsTest {

    /**
     * GB3XX has coordinates and a tone, while GB3NP has blank Lat and Long, so only GB3XX is
     * expected on the map.
     */
    private val repeaters = """{"count":2,"results":[{"Callsign":"GB3XX","Frequency":"145.6500","PL":"71.9",""" +
        """"Lat":"53.1","Long":"-1.0"},{"Callsign":"GB3NP","Frequency":"433.1000","PL":"","Lat":"","Long":""}]}"""

    private fun AppHost.start() = apply {
        // The filter centre is also the lookup position, so the request must carry
        // lat=53.0&lng=-1.0&dist=50.
        saveSettings(settings.copy(filter = AprsFilter(rangeKm = 50, centerLat = 53.0, centerLon = -1.0)))
        startActivity()
    }

    @Test
    fun repeatersNearThePositionGoOnTheMapAndOneOpens() = AppHost().use { host ->
        WebServer(0).use { web ->
            web.serve("/api/exportROW.php", repeaters, "application/json")
            web.routeHere("www.repeaterbook.com")
            val a = host.start().activity
            a.showRepeaterLookup()
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The toast counts only the repeaters placed on the map, here one of the two.
            host.waitFor("repeaters on the map") { toast() == "📡 1 repeaters on the map" }
            assertTrue(web.requests()[0].contains("lat=53.0&lng=-1.0&dist=50"))
            val js = a.js()
            val one = """{"call":"GB3XX","freq":"145.6500","tone":"71.9","lat":53.1,"lon":-1}"""
            // In the script sent to the map, frequency and tone stay strings while the coordinates
            // become numbers, with -1.0 written as -1.
            assertEquals("setRepeaters([$one]);", js)

            // Calling the bridge the way the map page would opens the repeater's detail dialog.
            a.bridge.onRepeaterClickJson(one)
            host.idle(100)
            val d = dialog()
            assertEquals("Repeater GB3XX", d.title)
            // The 145.65 MHz output is shown with a -600 kHz offset.
            assertEquals("145.6500 MHz  (-600 kHz)", d.row("Output frequency"))
            assertEquals("71.9 Hz", d.row("CTCSS / tone"))
            // 53.1 is 0.1° of latitude north of the 53.0 centre, about 0.1 × 111.2 km ≈ 11.1 km,
            // bearing N.
            assertEquals("11.1 km N", d.row("Distance"))
        }
    }

    @Test
    fun propagationFiguresFromNoaa() = AppHost().use { host ->
        WebServer(0).use { web ->
            web.serve("/text/wwv.txt", """
                :Product: Geophysical Alert Message wwv.txt
                :Issued: 2024 Jun 21 2110 UTC
                #          Geophysical Alert Message
                Solar-terrestrial indices for 21 June follow.
                Solar flux 187 and estimated planetary A-index 9.
                The estimated planetary K-index at 2100 UTC on 21 June was 2.33.
                """.trimIndent(), "text/plain")
            // Only NOAA's wwv.txt is served, so the figures must come from it.
            web.routeHere("services.swpc.noaa.gov", "www.hamqsl.com")
            host.start().activity.showPropagation()
            val d = dialog()
            host.waitFor("NOAA figures") { d.root.texts().contains("Source: NOAA WWV") }
            // SFI and A index come from the Solar flux sentence. The K-index of 2.33 is shown as
            // 2.
            assertEquals("187", d.row("Solar flux (SFI)"))
            assertEquals("9", d.row("A index"))
            assertEquals("2", d.row("K index"))
            // SFI 187 with K 2 is rated Excellent.
            assertEquals("Excellent", d.row("HF conditions"))
        }
    }

    @Test
    fun sunriseAndSunsetAtAStationsPlace() = AppHost().use { host ->
        host.start().activity.showSunriseSunset(51.5074, -0.1278, "G4XYZ")
        val d = dialog()
        // The expected times come from the same calculation for today, so the test checks what the
        // dialog shows rather than the sun times themselves.
        val t = SunriseSunset.calculate(51.5074, -0.1278, LocalDate.now())
        // IO91wm is the Maidenhead locator of 51.5074, -0.1278.
        assertEquals("G4XYZ  IO91wm", d.row("Location"))
        assertEquals(SunriseSunset.formatTime(t.sunrise), d.row("🌅 Sunrise"))
        assertEquals(SunriseSunset.formatTime(t.sunset), d.row("🌇 Sunset"))
    }

    @Test
    fun dxClusterSpotsListedAsTheClusterSendsThem() = AppHost().use { host ->
        DxClusterServer(0).use { dx ->
            DxCluster.clearSpots()
            host.start().activity.showDxCluster()
            val d = dialog()
            // The first text field takes host:port of the local cluster.
            d.root.nth<EditText>(0).setText("127.0.0.1:${dx.port()}")
            d.root.byText("Connect").performClick()
            // On connect the app sends the callsign as its login and then set/dx.
            host.waitFor("login and set/dx") { dx.logins() == listOf("N0CALL") && dx.commands() == listOf("set/dx") }
            host.waitFor("connected") { d.root.texts().contains("Disconnect") }
            assertTrue(d.root.texts().contains("● Connected as N0CALL"))

            dx.spot("DX de G4ABC:     14025.0  K1ABC        CW up                  1234Z")
            dx.spot("DX de DL1XX:      7074.0  JA1ZZZ       FT8 -12dB              1235Z")
            val list = d.root.nth<ListView>(0)
            host.waitFor("two spots") { list.adapter.count == 2 }
            val row = list.adapter.getView(0, null, list).texts()
            // Row 0 is JA1ZZZ's spot; its frequency is right-aligned to nine characters.
            assertEquals(listOf("   7074.0", "JA1ZZZ"), row.take(2))
            assertTrue(row[3].startsWith("de DL1XX · FT8 -12dB"))

            // The 20m chip keeps only the 14025.0 kHz spot, K1ABC's.
            d.root.byText("20m").performClick()
            assertEquals(1, list.adapter.count)
            assertEquals("K1ABC", list.adapter.getView(0, null, list).texts()[1])

            // The negative button disconnects. A spot sent afterwards must not be taken in, which
            // is checked after a half-second sleep.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            host.idle(100)
            assertFalse(DxCluster.connected.value)
            dx.spot("DX de G4ABC:     21025.0  VK2AAA       CW                     1236Z")
            Thread.sleep(500)
            assertTrue(DxCluster.spots.value.none { it.dxCall == "VK2AAA" })
        }
    }

    @Test
    fun dxClusterClosesItsEndWhenTheClusterEndsTheStream() {
        // This test runs without AppHost: DxCluster connects to a bare ServerSocket.
        ServerSocket(0).use { server ->
            DxCluster.connect("127.0.0.1", server.localPort, "N0CALL")
            server.accept().use { link ->
                link.shutdownOutput()
                link.soTimeout = 10_000
                // The login, then the end of the stream once the app has closed its socket.
                assertEquals("N0CALL\nset/dx\n", String(link.getInputStream().readBytes()))
            }
        }
    }

    @Test
    fun failedFetchesAndConnectsAreShown() = AppHost().use { host ->
        val a = host.start().activity
        WebServer(0).use { web ->
            web.routeHere("www.repeaterbook.com", "services.swpc.noaa.gov", "www.hamqsl.com")
            // An error answer of the directory, an empty one, then no answer at all.
            web.serve("/api/exportROW.php", """{"error_code":"429","message":"Too many requests"}""", "application/json")
            a.fetchAndShowRepeaters()
            // The error body's message is shown in the toast.
            host.waitFor("error") { toast() == "Repeater fetch failed: Too many requests" }
            web.serve("/api/exportROW.php", """{"count":0,"results":[]}""", "application/json")
            a.fetchAndShowRepeaters()
            // An empty result gives a toast and an empty setRepeaters call that clears the map.
            host.waitFor("none") { toast() == "No repeaters found nearby" }
            assertEquals("setRepeaters([]);", a.js())
            // A second server with nothing served answers 404, and the toast keeps the failure
            // prefix.
            WebServer(0).use { empty ->
                empty.routeHere("www.repeaterbook.com")
                a.fetchAndShowRepeaters()
                host.waitFor("404") { toast()!!.startsWith("Repeater fetch failed: ") }
            }

            // NOAA fails: the figures come from hamqsl.com.
            web.serve("/solar.php", "<solardata><solarflux>95</solarflux><aindex>30</aindex><kindex>5</kindex>" +
                "<sunspots>42</sunspots><xray>C1.2</xray></solardata>", "text/xml")
            // NOAA's path is not served this time, so the Source line must name the fallback.
            a.showPropagation()
            val d = dialog()
            host.waitFor("hamqsl figures") { d.root.texts().contains("Source: hamqsl.com") }
            assertEquals("95", d.row("Solar flux (SFI)"))
            assertEquals("5", d.row("K index"))
            assertEquals("42", d.row("Sunspot number"))
            // K 5 is rated Poor even with SFI 95.
            assertEquals("Poor", d.row("HF conditions"))
        }
        // A cluster where nothing listens.
        val port = freePort()
        a.showDxCluster()
        val d = dialog()
        d.root.nth<EditText>(0).setText("127.0.0.1:$port")
        d.root.byText("Connect").performClick()
        // The real sleep lets the connect attempt run before idle advances the looper 10.5 s, far
        // enough for the failure to be shown.
        Thread.sleep(300)
        host.idle(10_500)
        assertTrue(d.root.texts().contains("⚠ Could not connect to 127.0.0.1:$port"))
        assertFalse(DxCluster.connected.value)
    }
}
