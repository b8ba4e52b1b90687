/*
 * Robolectric tests that drive the ☰ menu tools through a live MainActivity hosted by AppHost.
 * Each test opens a tool by its menu row, types into the dialog's edit fields, and checks the
 * result in views, toasts, the clipboard, stored profiles and fences, or the JavaScript sent to
 * the map. The ISS tests point celestrak.org at a local WebServer and unroute it in a finally
 * block, so later tests are not sent there. Settings changes go through the view model and are
 * awaited with host.waitFor because they arrive asynchronously.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.ClipboardManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.CallsignProfile
import com.zenvalin.aprsclient.data.IssPredictor
import com.zenvalin.aprsclient.data.ProfileStore
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.edit
import com.zenvalin.aprsclient.testing.menuRow
import com.zenvalin.aprsclient.testing.nextJs
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UrlRedirect
import stubs.WebServer

/** The operating tools of the ☰ menu: calculators, SSID legend, ISS passes, station profiles, geo-fences. */
@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest {

    /**
     * Blanks each loaded fence's id so the list can be compared with an expected GeoFence without
     * knowing the generated id.
     */
    private fun fences(a: MainActivity) = GeoFenceStore.load(a).map { it.copy(id = "") }

    @Test
    fun passcodeCalculatorShowsAndCopiesThePasscode(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        a.menuRow("Passcode Calc")
        val d = dialog()
        // The result TextView is captured before the edit and read again afterwards, so the
        // assertion shows the dialog recomputes the passcode as the text changes, with no button
        // press.
        val result = d.root.byText("13023")           // N0CALL's, before any edit
        d.edit(0).setText("w1aw-7")
        assertEquals("25988", result.text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the posted click work run so the clipboard write and the toast exist before they
        // are read.
        host.idle(0)
        assertEquals("25988", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Passcode copied", toast())
    }

    @Test
    fun gridSquareLookedUpAndShownOnTheMap(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        // Starting from tab 3 lets the later check prove that Show on Map moves back to the map
        // tab, 0.
        a.switchTab(3)
        a.menuRow("Grid Square")
        val d = dialog()
        d.root.byText("IO93md")                         // the filter centre's grid
        d.edit(0).setText("FN31pr")
        d.root.byText("Look Up").performClick()
        // byText fails when no view matches, so this line also asserts the formatted position,
        // plus the distance and bearing measured from the filter centre.
        d.root.byText("41.7292°N  -72.7083°E\nDistance: 5303.7 km  Bearing: 286°")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val js = a.nextJs(20)
        assertEquals(0, a.currentTab)
        // The map gets the unrounded square centre, while the dialog shows four decimals:
        // 41.729166… becomes 41.7292 and -72.708333… becomes -72.7083.
        assertTrue(js.toString(), "setView(41.729166666666664,-72.70833333333333,10);" in js)
    }

    @Test
    fun ssidLegendListsAllSixteenSsids(): Unit = AppHost().use { host ->
        host.startActivity().menuRow("SSID Reference")
        // Keeps only rows reading "No SSID" or a dash and digits, which drops the description
        // rows, so the list holds just the 16 labels in order.
        val rows = dialog().root.views<TextView>().filter { it.text.matches(Regex("No SSID|-\\d+")) }
        assertEquals(listOf("No SSID") + (1..15).map { "-$it" }, rows.map { it.text.toString() })
        dialog().root.byText("Mobile station (vehicle)")
    }

    @Test
    fun issPassesFromTheFetchedTleAndRefreshed(): Unit = AppHost().use { host ->
        WebServer(0).use { web ->
            web.serve("/SOCRATES/query.php", "ISS (ZARYA)\n$TLE1\n$TLE2\n", "text/plain")
            // Sends requests for celestrak.org to the local server until the finally block
            // unroutes it.
            web.routeHere("celestrak.org")
            try {
                val a = host.startActivity()
                a.menuRow("ISS Passes")
                var d = dialog()
                val status = d.root.byText("Fetching TLE")
                // The status row starts as "Fetching TLE" and is replaced once the TLE is loaded,
                // so polling its prefix waits for the fetch.
                host.waitFor("passes") { status.text.startsWith("TLE:") }
                val list = d.root.views<ListView>().single()
                // The regex ties the pass count in the status to the adapter's count; "0h old"
                // holds because the TLE was fetched moments earlier.
                assertTrue(status.text.toString(), status.text.matches(Regex("TLE: ISS \\(ZARYA\\)  · fetched .+ \\(0h old\\) · ${list.adapter.count} passes")))
                assertTrue(list.adapter.count > 0)
                assertTrue(list.adapter.getView(0, null, list).texts().any { it.contains("Doppler @ peak:  145.825→") })
                // Opened again, the cached TLE serves; ↻ Refresh TLE fetches anew.
                web.serve("/SOCRATES/query.php", "ISS (NEW)\n$TLE1\n$TLE2\n", "text/plain")
                d.dismiss(); a.menuRow("ISS Passes"); d = dialog()
                val status2 = d.root.byText("Fetching TLE")
                host.waitFor("cached passes") { status2.text.startsWith("TLE: ISS (ZARYA)") }
                d.root.byText("↻ Refresh TLE").performClick()
                host.waitFor("refreshed passes") { status2.text.startsWith("TLE: ISS (NEW)") }
                // One request for the first fetch and one for the refresh; reopening the dialog
                // made none.
                assertEquals(2, web.requests().size)
            } finally { UrlRedirect.unroute("celestrak.org") }
        }
    }

    /** Instrumented, IssPredictor reads Robolectric's clock, so the passes start at 1 Jan 1970 00:00 UTC. */
    @Test @Config(instrumentedPackages = ["com.zenvalin.aprsclient.data.IssPredictor"])
    fun issPassMarkedDaylightWhenTheSunIsUp(): Unit = AppHost().use { host ->
        WebServer(0).use { web ->
            web.serve("/SOCRATES/query.php", "ISS (ZARYA)\n$TLE1\n$TLE2\n", "text/plain")
            web.routeHere("celestrak.org")
            try {
                host.startActivity().menuRow("ISS Passes")      // at the filter centre, 53.1°N 1.0°W
                val list = dialog().root.views<ListView>().single()
                host.waitFor("passes") { list.adapter != null }
                // Groups passes by their UTC rise hour, treating riseTime as epoch seconds: a rise
                // at 54_000 s gives 54_000 / 3600 % 24 = 15. Each group holds the first text of
                // that pass's row, which is the daylight mark.
                val marks = (0 until list.adapter.count).groupBy({ (list.adapter.getItem(it) as IssPredictor.PassEvent).riseTime / 3600 % 24 },
                    { list.adapter.getView(it, null, list).texts().first() })
                // From 1 to 5 January there the sun is up at 15 UTC (it sets near 16) and well down from 17 UTC.
                assertEquals(setOf("⚪"), marks[15L]!!.toSet())
                assertEquals(setOf("🟡"), marks.filterKeys { it >= 17 }.values.flatten().toSet())
            } finally { UrlRedirect.unroute("celestrak.org") }
        }
    }

    @Test
    fun stationProfileSavedThenAppliedReconnects(): Unit = AppHost("G4ABC").use { host ->
        val a = host.startOnline { copy(beaconComment = "home") }
        a.menuRow("Station Profiles")
        dialog().edit(0).setText("Home")
        dialog().root.byText("+ Save").performClick()
        assertEquals("Profile 'Home' saved", toast())
        // The saved profile's row shows the callsign and the test server's address, 127.0.0.1.
        dialog().root.byText("G4ABC · > · 127.0.0.1")
        dialog().dismiss()
        // Changes callsign and comment away from the profile's values, so that applying the
        // profile must visibly restore both.
        runBlocking { a.vm.updateSettings(a.vm.settings.value.copy(myCallsign = "M0XYZ", beaconComment = "away")) }
        host.waitFor("settings changed") { a.vm.settings.value.myCallsign == "M0XYZ" }
        a.menuRow("Station Profiles")
        (dialog().root.byText("Home").parent.parent as View).performClick()
        host.waitFor("profile applied") { a.vm.settings.value.myCallsign == "G4ABC" }
        assertEquals("home", a.vm.settings.value.beaconComment)
        host.idle(100)
        assertEquals("Profile 'Home' applied", toast())
        assertFalse(dialog().isShowing)
        // Runs the main-looper clock well past the point where the toast is shown, then waits
        // until the test server records a second login carrying the profile's callsign.
        host.idle(1_600)
        host.waitFor("second login") { host.server.logins().size == 2 }
        assertTrue(host.server.logins()[1].startsWith("user G4ABC pass "))
    }

    @Test
    fun stationProfileAppliedKeepsTheFilterItWasSavedWith(): Unit = AppHost().use { host ->
        host.saveSettings(host.settings.copy(filter = AprsFilter(rangeKm = 60, centerLat = 41.4993, centerLon = -81.6944)))
        val a = host.startActivity()
        val saved = a.vm.settings.value.filter.also { assertEquals(60, it.rangeKm) }
        a.menuRow("Station Profiles")
        dialog().edit(0).setText("Ohio")
        dialog().root.byText("+ Save").performClick()
        dialog().dismiss()
        // Resetting to the default AprsFilter() means only the profile can bring back the 60 km
        // filter.
        runBlocking { a.vm.updateSettings(a.vm.settings.value.copy(myCallsign = "M0XYZ", filter = AprsFilter())) }
        host.waitFor("settings changed") { a.vm.settings.value.myCallsign == "M0XYZ" }
        a.menuRow("Station Profiles")
        (dialog().root.byText("Ohio").parent.parent as View).performClick()
        // N0CALL is AppHost's default callsign, which the Ohio profile was saved with.
        host.waitFor("profile applied") { a.vm.settings.value.myCallsign == "N0CALL" }
        assertEquals(saved, a.vm.settings.value.filter)
        // A profiles file that cannot be written is not reported as saved
        File(a.filesDir, "callsign_profiles.json").apply { delete(); mkdir() }
        a.menuRow("Station Profiles")
        dialog().edit(0).setText("Lost")
        dialog().root.byText("+ Save").performClick()
        assertEquals("Profile 'Lost' not saved", toast())
    }

    @Test
    fun geoFenceAddedListedAndDeleted(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        // Clears stored fences so the manager opens on its empty message.
        GeoFenceStore.save(a, emptyList())
        a.menuRow("Geo-Fence Alerts")
        dialog().root.byText("No geo-fences defined")
        dialog().root.byText("+ Add Geo-Fence").performClick()
        val form = dialog()
        // The fields in order are name, callsign, latitude, longitude and radius; the second
        // switch is turned on here, and the expected fence has both alert flags set.
        listOf("Home area", "g3efg", "51.5", "-0.125", "2.5").forEachIndexed { i, s -> form.edit(i).setText(s) }
        form.root.nth<Switch>(1).isChecked = true
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        // The callsign typed as "g3efg" is stored upper-cased.
        assertEquals(listOf(GeoFence("", "Home area", 51.5, -0.125, 2.5, "G3EFG", true, true)), fences(a))
        val manager = dialog().root
        manager.byText("G3EFG · 2.5 km · 51.500, -0.125")
        manager.byText("Alert on enter  Alert on exit")
        manager.byText("Delete").performClick()
        // Delete removes the fence from storage at once, with no confirmation step.
        assertEquals(emptyList<GeoFence>(), GeoFenceStore.load(a))
        dialog().root.byText("No geo-fences defined")
    }

    @Test
    fun toolInputsThatAreBlankOrInvalid(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        // Passcode: emptied input leaves the last result.
        a.menuRow("Passcode Calc")
        // After clearing the input, the previous result 13023 is still shown.
        dialog().edit(0).setText("")
        dialog().root.byText("13023")
        // Grid square: an invalid grid is refused, and Show on Map leaves the map alone.
        a.switchTab(3)
        a.menuRow("Grid Square")
        dialog().edit(0).setText("ZZ99")
        dialog().root.byText("Look Up").performClick()
        dialog().root.byText("Invalid grid square")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(200)
        // An invalid grid does not switch back to the map, so tab 3 stays current.
        assertEquals(3, a.currentTab)
        // Station profiles: a blank name saves nothing; ✕ deletes.
        ProfileStore.add(a, CallsignProfile(name = "Club"))
        a.menuRow("Station Profiles")
        // The name field is left blank here, so Save must leave only the pre-stored Club profile.
        dialog().root.byText("+ Save").performClick()
        assertEquals(listOf("Club"), ProfileStore.load(a).map { it.name })
        // With one profile there is exactly one ✕ button, so single() finds it.
        dialog().root.views<Button>().single { it.text == "✕" }.performClick()
        assertEquals(0, ProfileStore.load(a).size)
        dialog().root.byText("No profiles saved.")
        dialog().dismiss()
        // Geo-fence: unreadable fields take the defaults (filter centre, 5 km, "Unnamed").
        GeoFenceStore.save(a, emptyList())
        a.menuRow("Geo-Fence Alerts")
        dialog().root.byText("+ Add Geo-Fence").performClick()
        // Blank name and callsign, a non-numeric latitude, a blank longitude and a radius of "x"
        // yield the defaults in the expected fence, with only the enter alert on.
        listOf("", "", "abc", "", "x").forEachIndexed { i, s -> dialog().edit(i).setText(s) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(0)
        val centre = a.vm.settings.value.filter
        assertEquals(listOf(GeoFence("", "Unnamed", centre.centerLat, centre.centerLon, 5.0, "", true, false)), fences(a))
        // ISS passes: no TLE source answers.
        a.menuRow("ISS Passes")
        val status = dialog().root.byText("Fetching TLE")
        host.waitFor("TLE failure") { status.text.startsWith("⚠ Could not fetch TLE") }
    }

    private companion object {
        const val TLE1 = "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927"
        const val TLE2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537"
    }
}
