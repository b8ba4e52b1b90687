package com.zenvalin.aprsclient

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.quicksettings.IQSService
import android.widget.TextView
import com.zenvalin.aprsclient.testing.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WidgetAndTileTest {

    @Test
    fun widgetShowsStationsUnreadMessagesAndLastHeardAfterPacketsArrive() = AppHost().use { host ->
        val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
        val id = widgets.createWidget(AprsWidget::class.java, AppResources.layout.widget_aprs)
        val activity = host.startOnline()
        host.peer("W1AW").use { peer ->
            peer.send("W1AW>APRS,TCPIP*:!4140.00N/07240.00W-Widget test")
            peer.send("W1AW>APRS,TCPIP*::N0CALL   :widget hello{7")
            host.waitFor("packets in") { activity.vm.messages.value.any { it.text == "widget hello" } }
        }
        activity.sendQthFallback()  // a beacon refreshes the widget at once (other updates wait 30 s)
        host.idle(200)
        fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
        assertEquals("● Connected", text(AppResources.id.widget_status))
        assertTrue(text(AppResources.id.widget_beacon), text(AppResources.id.widget_beacon).matches(Regex("Beacon: \\d\\d:\\d\\d.*")))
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
            tile.onStartListening()
            assertEquals("APRS Beacon", tile.qsTile.label)
            tile.onClick()
            host.idle(100)
            assertEquals("Beacon sent", tile.qsTile.label)
            host.waitFor("beacon on the network", 20_000) { peer.poll { it.startsWith("N0CALL>APZGJJ,TCPIP*:!") } != null }
            host.idle(3_100)
            assertEquals("APRS Beacon", tile.qsTile.label)
        }
    }

    @Test
    fun connectTileTapOpensTheAppWhichConnects() = AppHost().use { host ->
        host.startActivity()
        // The system binds a tile with its Quick Settings service, through which the tile starts an activity.
        val qs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, args ->
            if (m.name == "startActivity") (args[1] as PendingIntent).send(); null } as IQSService
        val system = Intent().putExtras(Bundle().apply { putBinder("service", Binder().apply { attachInterface(qs, IQSService::class.java.name) }) })
        Robolectric.buildService(ConnectTileService::class.java, system).create().bind().get().onClick()
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(host.server.logins().isEmpty())
        host.activityController!!.newIntent(opened)
        host.waitFor("login") { host.server.logins().isNotEmpty() }
    }
}
