/*
 * Robolectric tests for the home-screen widget and the two quick-settings tiles, run against
 * AppHost's test server. The widget is created through the shadow AppWidgetManager and read back
 * from its current RemoteViews after packets from a peer arrive and a beacon is sent. Tiles are
 * built with Robolectric.buildService, and onStartListening and onClick are called directly in the
 * order the system would call them. Assertions read the tile label and state, the toasts, the GPS
 * requests and the logins the server recorded.
 */
package com.zenvalin.aprsclient

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.location.LocationManager
import android.service.quicksettings.Tile
import android.widget.TextView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class WidgetAndTileTest {

    @Test
    fun widgetShowsStationsUnreadMessagesAndLastHeardAfterPacketsArrive() = AppHost().use { host ->
        val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
        // The shadow creates the provider for this layout and returns the widget id whose views
        // getViewFor later inflates.
        val id = widgets.createWidget(AprsWidget::class.java, AppResources.layout.widget_aprs)
        val activity = host.startOnline()
        host.peer("W1AW").use { peer ->
            peer.send("W1AW>APRS,TCPIP*:!4140.00N/07240.00W-Widget test")
            // A message to N0CALL, the addressee padded to nine characters, with message id 7; it
            // becomes the one unread message.
            peer.send("W1AW>APRS,TCPIP*::N0CALL   :widget hello{7")
            // Waits inside use so the peer stays connected until the message has reached the view
            // model.
            host.waitFor("packets in") { activity.vm.messages.value.any { it.text == "widget hello" } }
        }
        activity.sendQthFallback()  // a beacon refreshes the widget at once (other updates wait 30 s)
        host.idle(200)
        // Re-reads the widget's current views on each call, so every assertion sees the latest
        // update.
        fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
        assertEquals("● Connected", text(AppResources.id.widget_status))
        assertTrue(text(AppResources.id.widget_beacon), text(AppResources.id.widget_beacon).matches(Regex("Beacon: \\d\\d:\\d\\d.*")))
        // The pattern demands a count of at least one, with no leading zero.
        assertTrue(text(AppResources.id.widget_count), text(AppResources.id.widget_count).matches(Regex("[1-9]\\d* stations")))
        assertEquals("1 unread", text(AppResources.id.widget_msgs))
        assertTrue(text(AppResources.id.widget_last_heard).startsWith("Last: "))
    }

    @Test
    fun tileTapSendsABeaconThroughTheServiceAndItsLabelGoesSentThenReady() = AppHost().use { host ->
        val activity = host.startActivity()
        activity.vm.connect()
        host.waitFor("login") { activity.statusTv.text == "IS Connected" }
        host.peer("W1AW").use { peer ->
            val tile = Robolectric.buildService(BeaconTileService::class.java).create().get()
            // The label is set when listening starts, before any tap.
            tile.onStartListening()
            assertEquals("APRS Beacon", tile.qsTile.label)
            tile.onClick()
            host.idle(100)
            assertEquals("Beacon sent", tile.qsTile.label)
            host.waitFor("beacon on the network", 20_000) { peer.poll { it.startsWith("N0CALL>APZGJJ,TCPIP*:!") } != null }
            // Runs the clock past the point where the label returns from "Beacon sent" to its
            // normal text.
            host.idle(3_100)
            assertEquals("APRS Beacon", tile.qsTile.label)
        }
    }

    /** A phone without Play services: no fused location client can be had. */
    @Implements(LocationServices::class)
    class NoPlayServices {
        companion object {
            @JvmStatic @Implementation
            fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient = throw IllegalStateException("no Play services")
        }
    }

    @Test @Config(shadows = [NoPlayServices::class])
    fun tileBeaconWithoutPlayServicesWaitsForGpsThenSendsTheQthAndStopsListening() = AppHost().use { host ->
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(host.app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildService(BeaconTileService::class.java).create().get().onClick()
        host.waitFor("the wait for a fix", 5_000) { gps.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // No fix is ever supplied, so the tile gives up after 15 s and sends the QTH; the wait
        // allows 25 s.
        host.waitFor("a QTH beacon after 15 s without a fix", 25_000) { toast()?.startsWith("Beacon sent (QTH)") == true }
        // Once the QTH beacon is sent, no GPS location request remains registered.
        assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun connectTileTogglesTheConnectionWithNoActivityRunning() = AppHost("G4TIL").use { host ->
        val pm = host.app.packageManager  // the label the tile picker shows before the tile has listened
        // Reads the label from the manifest's service entry, which is the name available before
        // onStartListening runs.
        assertEquals("APRS Connect", pm.getServiceInfo(ComponentName(host.app, ConnectTileService::class.java), 0).loadLabel(pm))
        val tile = Robolectric.buildService(ConnectTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("APRS Connect", tile.qsTile.label)
        tile.onClick()
        host.waitFor("login") { host.server.logins().isNotEmpty() }
        assertTrue(host.server.logins()[0], host.server.logins()[0].startsWith("user G4TIL pass "))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        host.idle(100)
        // A second tap disconnects, and the tile state follows the service's connection state.
        assertEquals(ConnectionState.Disconnected, host.service.connectionState.value)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
