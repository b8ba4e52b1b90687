/*
 * Drives the Settings tab of MainActivity and checks each saved value where it takes effect: in
 * the login line at AprsIsServer, at a peer that receives beacons and status, in the Station Log's
 * distance units, and after an activity restart. tab switches to index 4 and returns the panel's
 * ScrollView, found by walking up from the Save button. The panel is rebuilt after every save, so
 * tests call tab or panel again rather than keep an old view. save clicks Save and then waits on a
 * condition the caller supplies.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.data.ServerProfile
import com.zenvalin.aprsclient.data.ServerProfiles
import com.zenvalin.aprsclient.data.aprsPasscode
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.field
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.AprsIsServer

/**
 * Finds the Switch that shares a parent row with the label; that row must hold exactly one Switch.
 */
private fun View.switchOf(label: String): Switch = (byText(label).parent as ViewGroup).views<Switch>().single()

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {

    /** Opens tab 4 as ☰ "Settings" does and returns the panel (rebuilt after every save). */
    private fun AppHost.tab(): View {
        activity.switchTab(4)
        // The idle after switchTab lets the panel be built before it is searched.
        idle(100)
        return panel()
    }

    /** The panel now shown. */
    private fun AppHost.panel(): View {
        return activity.window.decorView.byText("💾 Save Settings").let { v ->
            generateSequence(v as View) { it.parent as? View }.first { it is ScrollView }
        }
    }

    private fun AppHost.save(done: () -> Boolean) {
        panel().click("💾 Save Settings")
        waitFor("settings saved", cond = done)
    }

    private fun AppHost.connectFromTab() {
        tab().click("▶ Connect")
        // The status view reads IS Connected once the login has gone through.
        waitFor("logged in") { activity.statusTv.text == "IS Connected" }
    }

    @Test
    fun callsignAndSsidUsedByTheNextLogin() = AppHost().use { host ->
        host.startActivity()
        val tab = host.tab()
        tab.field("Callsign").setText("g4abc")
        tab.field("SSID (0-15)").setText("7")
        tab.click("Calc")
        // Calc fills the passcode computed from the upper-cased callsign.
        assertEquals(aprsPasscode("G4ABC").toString(), tab.field("Passcode (-1 = from callsign)").text.toString())
        host.save { host.activity.vm.settings.value.myCallsign == "G4ABC" }
        host.connectFromTab()
        // The login joins call and SSID as G4ABC-7, followed by the passcode.
        assertTrue(host.server.logins().last(), host.server.logins().last().startsWith("user G4ABC-7 pass ${aprsPasscode("G4ABC")} "))
    }

    @Test
    fun serverProfileChosenFromPresetsConnectsThere() = AppHost().use { host ->
        AprsIsServer(0).use { other ->
            ServerProfiles.save(host.app, listOf(ServerProfile("Club", "127.0.0.1", other.port(), "", 0, "-1", 30, 0.0, 0.0)))
            host.startActivity()
            host.tab().click("Presets")
            val list = dialog().root.views<ListView>().single()
            // Picking the profile connects to it and stores its port in the settings.
            list.performItemClick(null, 0, 0)
            host.waitFor("login at the profile's server") { other.logins().isNotEmpty() }
            assertEquals(other.port(), host.activity.vm.settings.value.port)
            assertTrue(other.logins()[0], other.logins()[0].contains("/30"))
        }
    }

    @Test
    fun rangeAndPresetChangeTheLoginFilter() = AppHost().use { host ->
        host.startOnline { copy(customFilterExtra = "t/w") }
        // The block passed to startOnline adds t/w after the default 200 km range.
        assertTrue(host.server.logins()[0], host.server.logins()[0].trim().endsWith("/200 t/w"))
        host.tab().field("Range (km)").setText("50")
        // A changed login on a live session reconnects by itself.
        host.save { host.server.logins().size == 2 }
        val f = host.activity.vm.settings.value.filter
        // The filter is r/lat/lon/range followed by the extra.
        assertTrue(host.server.logins()[1], host.server.logins()[1].contains("filter r/${f.centerLat}/${f.centerLon}/50 t/w"))

        host.tab().click("Weather-only")
        // The Weather-only preset saves -t/poimqstun as the extra.
        host.waitFor("preset saved") { host.activity.vm.settings.value.customFilterExtra == "-t/poimqstun" }
        // Here the change takes effect through a disconnect and connect. The new login ends with
        // the preset's extra and a range of 200.
        host.tab().click("⏹ Disconnect")
        host.idle(500)
        host.connectFromTab()
        assertTrue(host.server.logins().last(), host.server.logins().last().trim().endsWith("/200 -t/poimqstun"))
    }

    @Test
    fun pickedSymbolAndCommentGoOutInTheNextBeacon() = AppHost().use { host ->
        host.startOnline()
        host.peer("W1AW").use { peer ->
            val tab = host.tab()
            tab.click("Pick")
            (dialog().root.byText("/k").parent as View).performClick()
            assertEquals("/k", tab.field("Symbol (table + code, e.g. />)").text.toString())
            tab.field("Comment").setText("Test beacon")
            // With GPS mode off, the beacon uses the fixed position.
            tab.switchOf("GPS mode (off = fixed QTH)").isChecked = false
            host.save { host.activity.vm.settings.value.beaconComment == "Test beacon" }
            host.activity.window.decorView.click("📡TX")
            val line = peer.await(host, "beacon at the peer") { it.startsWith("N0CALL>") }
            // The beacon is an uncompressed position with table /, code k, and then the comment.
            assertTrue(line, line.matches(Regex("N0CALL>.*:!\\d{4}\\.\\d\\dN/\\d{5}\\.\\d\\dWkTest beacon")))
        }
    }

    @Test
    fun statusTextIsSentAndKept() = AppHost().use { host ->
        host.startOnline()
        host.peer("W1AW").use { peer ->
            val tab = host.tab()
            tab.field("Status text").setText("On the air")
            tab.click("Send")
            // Send transmits at once with destination APZGJJ via TCPIP*, and the text is also
            // saved to settings.
            assertEquals("N0CALL>APZGJJ,TCPIP*:>On the air", peer.await(host, "status at the peer") { it.startsWith("N0CALL>") })
            host.waitFor("status text saved") { host.activity.vm.settings.value.statusText == "On the air" }
        }
    }

    @Test
    fun unitsSwitchDistancesInTheStationLog() = AppHost().use { host ->
        host.startActivity()
        // 0.089932° of latitude north of the filter centre is 10 km.
        val raw = "G0TEN>APRS,WIDE1-1:!5314.37N/00059.64W-ten km north"
        // The packet is injected as if it came from KISS, with no server involved.
        host.activity.vm.injectPacket(AprsParser.parse(raw)!!, PacketSource.KISS, raw)
        // Station Log row → "📋 Station Detail" → its Distance row.
        fun logShows(s: String): Boolean {
            host.activity.switchTab(6); host.idle(200)
            val list = host.activity.window.decorView.views<ListView>().first { it.isShown }
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString().contains("G0TEN") }, 0)
            dialog().listView.performItemClick(null, 1, 1)
            return s in dialog().root.texts()
        }
        // Turning the 10 km into miles: 10 ÷ 1.609 = 6.21 mi, shown as 6.2 mi below.
        assertTrue(logShows("10.0 km"))
        host.tab().click("miles")
        host.save { host.activity.vm.settings.value.distanceUnit == DistanceUnit.MILES }
        assertTrue(logShows("6.2 mi"))
    }

    @Test
    fun rxIgateOnGatesRfPacketsWithoutReconnecting() = AppHost().use { host ->
        host.startOnline()
        host.peer("W1AW").use { peer ->
            host.tab().switchOf("RX iGate (RF → APRS-IS)").isChecked = true
            host.save { host.activity.vm.settings.value.igateEnabled }
            val raw = "M0RF>APRS,WIDE1-1:!5300.00N/00100.00W-via RF"
            host.activity.vm.injectPacket(AprsParser.parse(raw)!!, PacketSource.KISS, raw)
            host.waitFor("gated packet at the peer") {
                // The gated line has qAR and the gate's call N0CALL added to its path.
                peer.poll { it == "M0RF>APRS,WIDE1-1,qAR,N0CALL:!5300.00N/00100.00W-via RF" } != null
            }
            // A single N0CALL login shows that turning the iGate on did not reconnect.
            assertEquals(1, host.server.logins().count { it.startsWith("user N0CALL ") })
        }
    }

    @Test
    fun savedSettingsSurviveARestartOfTheActivity() = AppHost().use { host ->
        host.startActivity()
        val tab = host.tab()
        tab.field("Comment").setText("Portable")
        tab.field("Range (km)").setText("120")
        host.save { host.activity.vm.settings.value.beaconComment == "Portable" }
        // The activity is destroyed and a new one started, so the values must come back from
        // storage.
        host.activityController!!.pause().stop().destroy()
        host.startActivity()
        host.waitFor("settings read") { host.activity.vm.settings.value.beaconComment == "Portable" }
        val again = host.tab()
        assertEquals("Portable", again.field("Comment").text.toString())
        assertEquals("120", again.field("Range (km)").text.toString())
    }

    @Test
    fun invalidCallsignsRefusedAndSettingsUnchanged() = AppHost().use { host ->
        host.startActivity()
        val before = host.activity.vm.settings.value
        for (bad in listOf("AB-CD", "ABCDEF", "G4ABCDE", "")) {
            // The toast is reset so that a toast from the previous round cannot satisfy this
            // round's check.
            ShadowToast.reset()
            host.tab().field("Callsign").setText(bad)
            host.panel().click("💾 Save Settings")
            host.idle(500)
            assertEquals(bad, "Invalid callsign", toast())
        }
        // The refused saves leave the settings equal to what they were before.
        assertEquals(before, host.activity.vm.settings.value)
    }

    /** What Save reads from odd input: blanks and unreadable numbers keep or default, switches off mean none. */
    @Test
    fun saveRulesForBlankAndUnreadableInput() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(wxAlertWindMph = 40, beaconSymbolTable = "\\"))
        host.startActivity()
        host.waitFor("settings read") { host.activity.vm.settings.value.wxAlertWindMph == 40 }
        val tab = host.tab()
        tab.field("Passcode (-1 = from callsign)").setText("")
        tab.field("Port").setText("")
        tab.field("SSID (0-15)").setText("x")
        tab.field("Symbol (table + code, e.g. />)").setText("k")
        tab.field("WX alert: temperature below (°F)").setText("20")   // toggle left OFF
        (tab.byText("WX alert: wind above (mph)").parent.parent as ViewGroup).views<TextView>().first { it.text == "ON" }.performClick()
        host.save { host.activity.vm.settings.value.beaconSymbol == "k" }
        val s = host.activity.vm.settings.value
        // A blank passcode becomes -1, a blank port keeps the host's port, and an unreadable SSID
        // becomes 0.
        assertEquals("-1", s.passcode)
        assertEquals(host.settings.port, s.port)
        assertEquals(0, s.ssid)
        // The one-character symbol k sets the code only; the table stays \.
        assertEquals("\\", s.beaconSymbolTable)
        // Switching the wind alert off stores 0 although it held 40. The temperature alert, left
        // off, stores -999 whatever was typed.
        assertEquals(0, s.wxAlertWindMph)
        assertEquals(-999, s.wxAlertTempLowF)
    }
}
