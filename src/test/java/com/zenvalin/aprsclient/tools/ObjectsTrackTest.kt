/*
 * Exercises APRS objects and the GPS track log under Robolectric. The object test goes online and
 * sends an object from manually entered coordinates. It lets the main looper run ten minutes for
 * the automatic re-beacon, then re-sends and kills the object, checking each packet as a network
 * peer receives it along with the active_objects preferences. The track test grants location and
 * feeds simulated GPS fixes, then checks the map polyline, the GPX export and a save/load round
 * trip. The last test reloads saved objects and tries choices that send nothing.
 */
package com.zenvalin.aprsclient.tools

import android.Manifest
import android.app.AlertDialog.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import com.zenvalin.aprsclient.data.TrackLog
import com.zenvalin.aprsclient.formatAprsLat
import com.zenvalin.aprsclient.formatAprsLon
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.awaitJs
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.inGermanLocale
import com.zenvalin.aprsclient.testing.js
import com.zenvalin.aprsclient.testing.menu
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.pick
import com.zenvalin.aprsclient.testing.press
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.sharedText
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
import java.time.Duration

/** APRS objects (add, re-beacon, re-send, kill) and the GPS track log. */
@RunWith(RobolectricTestRunner::class)
class ObjectsTrackTest {

    @Test
    fun objectsManagerAddsResendsAndKillsAnObject(): Unit = inGermanLocale { AppHost().use { host ->
        val a = host.startOnline()
        // heard waits until the peer has received a line that matches the given predicate.
        host.peer("W3OBJ").use { peer ->
            fun heard(what: String, match: (String) -> Boolean) = host.waitFor(what) { peer.poll(match) != null }
            host.menu("Objects Manager", 0)
            assertTrue(dialog().root.texts().contains("📡 APRS Objects (0)"))
            dialog().root.click("+ Add")
            dialog().pick("Enter coordinates manually")
            val coords = dialog()
            assertEquals("Enter Coordinates", coords.title)
            // 52.5 and -1.25 show in the packet as 5230.00N/00115.00W, since 0.5° is 30 minutes
            // and 0.25° is 15.
            coords.root.nth<EditText>(0).setText("52.5")
            coords.root.nth<EditText>(1).setText("-1.25")
            coords.press(BUTTON_POSITIVE)
            val send = dialog()
            assertTrue("📦 Send APRS Object" in send.root.texts())
            send.root.nth<EditText>(0).setText("PICNIC")
            send.root.nth<EditText>(1).setText("Meet here")
            send.press(BUTTON_POSITIVE)
            assertEquals("Object 'PICNIC' sent", toast())
            // The object name is padded to nine characters and followed by '*' for a live object.
            // The stored list keeps it as name|lat|lon.
            heard("object") { it.startsWith("N0CALL>APZGJJ,TCPIP*:;PICNIC   *") && it.endsWith("z5230.00N/00115.00WlMeet here") }
            assertEquals("PICNIC|52.5|-1.25", a.getSharedPreferences("active_objects", 0).getString("objects", null))

            // Ten simulated minutes on the main looper bring the automatic re-beacon, which
            // carries its own comment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
            heard("re-beacon") { it.contains(":;PICNIC   *") && it.endsWith("lAuto beacon") }
            assertEquals("1 object re-beaconed", toast())

            host.menu("Objects Manager", 0)
            dialog().pick("PICNIC")
            assertEquals("Object: PICNIC", dialog().title)
            dialog().pick("Re-send now")
            heard("re-send") { it.contains(":;PICNIC   *") && it.endsWith("lAuto re-send") }

            host.menu("Objects Manager", 0)
            dialog().pick("PICNIC")
            dialog().pick("Kill")
            // A killed object is sent with '_' in place of '*', and it then leaves the active
            // list.
            heard("kill") { it.contains(":;PICNIC   _") && it.endsWith("5230.00N/00115.00Wl Kill") }
            assertEquals("Object 'PICNIC' killed", toast())
            assertTrue(a.activeObjects.isEmpty())
            // The saved list is emptied along with the active one. In the format check that
            // follows, 51.99999 has 0.99999° = 59.9994 minutes, which rounds to 60.00 at two
            // decimals, so it is written as 52° 00.00'; the longitude works the same way.
            assertEquals("", a.getSharedPreferences("active_objects", 0).getString("objects", null))
            // Minutes that round up to 60 carry into the degrees
            assertEquals("5200.00N" to "00100.00W", formatAprsLat(51.99999) to formatAprsLon(-0.99999))
        }
    } }

    @Test
    fun trackLogRecordsShowsOnMapAndExportsGpx(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        // Fine location must be granted and the GPS provider enabled before recording can take
        // fixes.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(a.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        host.menu("Track Log", 0)
        dialog().root.click("🗑 Clear Track")
        // Once the track is cleared, showing it on the map needs at least two points.
        dialog().root.click("🗺 Show on Map")
        assertEquals("Need at least 2 points", toast())
        dialog().root.click("🔴 Record")
        assertTrue(dialog().root.texts().contains("🔴 Recording  0 pts  0.00 km"))
        for (lat in listOf(52.0, 52.01)) {
            // Six seconds pass before each fix, so the two fixes come at different times. The
            // latest fix is also drawn as the own position.
            host.idle(6_000)
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = -1.0; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        }
        host.idle(100)
        assertEquals("addOwnBeacon(52.01,-1.0);", a.js())
        dialog().root.click("⏹ Stop")
        // 0.01° of latitude is about 1.11 km, which is the total shown after stopping.
        assertTrue(dialog().root.texts().contains("⏹ 2 points  1.11 km total"))
        dialog().root.click("🗺 Show on Map")
        host.awaitJs { it == """setTrackPolyline([{"lat":52.0,"lon":-1.0},{"lat":52.01,"lon":-1.0}]);""" }

        host.menu("Track Log", 0)
        // A comma-decimal locale still writes GPX numbers with points.
        inGermanLocale { dialog().root.click("📤 Export GPX") }
        // GPX coordinates are written with six decimals and decimal points even under the German
        // locale.
        val gpx = host.sharedText()
        assertTrue(gpx.contains("""<trkpt lat="52.000000" lon="-1.000000">"""))
        assertTrue(gpx.contains("""<trkpt lat="52.010000" lon="-1.000000">"""))

        // Saved and loaded as across a restart, a point by the meridian keeps its longitude (-5.0E-4).
        TrackLog.startRecording(); TrackLog.addPoint(51.4769, -0.0005); TrackLog.stopRecording()
        // Double.toString writes -0.0005 as -5.0E-4, so loading must read that form back to the
        // same value.
        TrackLog.saveToFile(a); TrackLog.clear(); TrackLog.loadFromFile(a)
        assertEquals(-0.0005, TrackLog.getPoints().single().lon, 1e-9)
    }

    @Test
    fun savedObjectsComeBackAndBadChoicesSendNothing(): Unit = AppHost().use { host ->
        host.app.getSharedPreferences("active_objects", 0).edit().putString("objects", "OLD|52.0|-1.0;BAD|x|1").commit()
        // Saved entries are split by ';' and fields by '|'. The BAD entry has a non-numeric
        // latitude and is dropped, leaving only OLD.
        val a = host.startActivity()
        host.idle(2_000)
        assertEquals(listOf(Triple("OLD", 52.0, -1.0)), a.activeObjects)
        host.menu("Objects Manager", 0)
        assertTrue(dialog().root.texts().containsAll(listOf("📡 APRS Objects (1)", "OLD")))

        fun add(choice: String) { host.menu("Objects Manager", 0); dialog().root.click("+ Add"); dialog().pick(choice) }
        add("My GPS position")
        // Without location permission the GPS choice only shows a toast. A non-numeric latitude
        // keeps the coordinate dialog open. The QTH choice opens the sender with OBJ as the
        // default name.
        assertEquals("Location permission required", toast())
        add("Enter coordinates manually")
        val coords = dialog()
        coords.root.nth<EditText>(0).setText("north")
        coords.press(BUTTON_POSITIVE)
        assertSame(coords, dialog())
        add("My QTH")
        assertEquals("OBJ", dialog().root.nth<EditText>(0).text.toString())
    }
}
