/*
 * Checks two kinds of outside data the map receives: offline tiles fetched from a local web server
 * that stands in for the OpenStreetMap tile host, and KML overlays loaded through the document
 * picker or KmlPickerLoader. The tile test drives the Offline Tiles dialog, counts the files and
 * requests, then asks the map WebView's client to intercept tile URLs. The KML test hands the
 * picker's result back to the activity and reads the script given to the map and the toasts shown.
 */
package com.zenvalin.aprsclient.tools

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.Spinner
import androidx.core.content.FileProvider
import com.zenvalin.aprsclient.KmlPickerLoader
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.awaitJs
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.js
import com.zenvalin.aprsclient.testing.menu
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WebServer
import java.io.File

/** What the map is given from outside: offline tiles and KML overlays. */
@RunWith(RobolectricTestRunner::class)
class MapDataTest {

    /**
     * A minimal GET request for shouldInterceptRequest, where only the URL varies.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun offlineTilesAreDownloadedToTheCacheAndServedToTheMap(): Unit = WebServer(0).use { web ->
        web.serve("/*.png", byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47), "image/png")
        // Requests to the tile host go to this local server instead.
        web.routeHere("tile.openstreetmap.org")
        AppHost().use { host ->
            val a = host.startActivity()
            // ms 0 runs only what is due now, so the dialog is still the latest one.
            host.menu("Offline Tiles", 0)
            val d = dialog()
            assertEquals("Offline Map Tiles", d.title)
            // The estimate shown for the dialog's starting selections, before the spinners change.
            assertTrue(d.root.texts().toString(), d.root.texts().contains("Estimated: ~106 tiles  (~1MB)"))
            // Clearing first means the cache folder then holds only this download's tiles.
            d.root.click("Clear Cache")
            d.root.nth<Spinner>(0).setSelection(0)   // 10 km radius
            d.root.nth<Spinner>(1).setSelection(0)   // up to zoom 10
            d.root.click("Download")
            // Radius 10 km up to zoom 10 comes to 27 tiles.
            host.waitFor("download done") { d.root.texts().contains("Done — 27 tiles downloaded") }
            val dir = File(host.app.cacheDir, "map_tiles")
            host.waitFor("tiles written") { dir.list()!!.size == 27 }
            // Every request has to be a zoom 8, 9 or 10 tile path.
            assertEquals(27, web.requests().count { it.matches(Regex("/(8|9|10)/\\d+/\\d+\\.png")) })

            val client = shadowOf(a.webView).webViewClient
            // A zoom 10 tile from the download is answered from the cache; a zoom 12 tile was
            // never fetched, so null lets the WebView load it itself.
            val tile = client.shouldInterceptRequest(a.webView, get("https://tile.openstreetmap.org/10/509/332.png"))
            assertEquals("image/png", tile!!.mimeType)
            assertEquals(null, client.shouldInterceptRequest(a.webView, get("https://tile.openstreetmap.org/12/1/1.png")))
        }
    }

    @Test
    fun kmlFromThePickerIsOverlaidOnTheMap(): Unit = AppHost().use { host ->
        val a = host.startActivity()
        // Three placemarks: one has no position and must be dropped, and the LineString gives its
        // first point. Coordinates are lon,lat, so -1.25,52.5 becomes lat 52.5, lon -1.25.
        val kml = File(host.app.filesDir, "club.kml").apply { writeText("""<kml><Document>
            <Placemark><name>Club's hut</name><description><b>Meets</b> Tue</description>
              <Point><coordinates>-1.25,52.5,0</coordinates></Point></Placemark>
            <Placemark><name>No position</name></Placemark>
            <Placemark><name>Mast</name><LineString><coordinates>-1.5,52.1,0 -1.6,52.2,0</coordinates></LineString></Placemark>
            </Document></kml>""") }
        host.menu("Load KML", 0)
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Returns the file to the activity as the picker would.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kml)))
        // The description loses its HTML tags ("<b>Meets</b> Tue" becomes "Meets Tue"), and the
        // apostrophe is escaped inside the JS string literal.
        assertEquals("""setKmlFeatures('[{"name":"Club\'s hut","desc":"Meets Tue","lat":52.5,"lon":-1.25},""" +
            """{"name":"Mast","desc":"","lat":52.1,"lon":-1.5}]');""", host.awaitJs { it.startsWith("setKmlFeatures(") })
        // Runs the looper so the toast posted after the script is shown.
        host.idle(100)
        assertEquals("2 KML placemarks loaded", toast())
        // The same row clears the overlay while one is shown.
        host.menu("Load KML", 0)
        assertEquals("clearKml();", a.js())
        assertEquals("KML overlay cleared", toast())

        // A content Uri with no placemarks, and one that cannot be read.
        kml.writeText("<kml><Document><name>Empty</name></Document></kml>")
        // A content Uri through the app's FileProvider authority (package name plus
        // ".fileprovider").
        KmlPickerLoader(a, FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", kml)).load()
        assertEquals("No placemarks found in KML", toast())
        // A file that does not exist ends in the parse-failed toast.
        KmlPickerLoader(a, Uri.fromFile(File(host.app.filesDir, "gone.kml"))).load()
        assertTrue(toast()!!.startsWith("KML parse failed: "))
    }
}
