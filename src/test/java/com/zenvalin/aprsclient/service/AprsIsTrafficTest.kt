package com.zenvalin.aprsclient.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.core.app.RemoteInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.zenvalin.aprsclient.AprsNotifications
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.data.TxLog
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.NetStation
import com.zenvalin.aprsclient.ui.map.MapBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AprsIsServer

@RunWith(RobolectricTestRunner::class)
class AprsIsTrafficTest {
    private val server = AprsIsServer(0)
    private val host = AppHost(AppSettings(myCallsign = "N0TRF", ssid = 9, server = "127.0.0.1", port = server.port(),
        filter = AprsFilter(rangeKm = 50, centerLat = 51.5, centerLon = -0.125),
        beaconSymbol = "k", beaconSymbolTable = "\\"))
    private lateinit var vm: MainViewModel
    private lateinit var net: NetStation
    private val nm get() = host.app.getSystemService(NotificationManager::class.java)
    private fun ownMessages() = vm.messages.value.filter { it.isOwn }
    private val title = { n: Notification -> n.extras.getString(Notification.EXTRA_TITLE) }

    @Before fun setUp() {
        vm = host.connect()
        net = NetStation(server.port(), "N0NET")
    }

    @After fun tearDown() { net.close(); host.close(); server.close() }

    @Test fun packetsFromTheServerReachStationLogPacketListAndMap() {
        val webView = WebView(host.app)
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        val bridge = MapBridge(webView, vm, owner)
        bridge.onMapReady()
        net.send("N0POS>APRS,TCPIP*:!5131.00N/00010.00W-home station")
        host.await("the station on the map") { "call:'N0POS'" in (shadowOf(webView).lastEvaluatedJavascript ?: "") }
        assertTrue(vm.packets.value.any { it.fromCall == "N0POS" && it.comment == "home station" })
        assertEquals(51.516, HeardLog.getAll().single { it.callsign == "N0POS" }.lastLat!!, 0.001)
        // The server's "#" lines are no station
        assertTrue(HeardLog.getAll().none { it.callsign.isEmpty() })
    }

    @Test fun ownPositionBeaconSentWithTheSavedSymbol() {
        assertTrue(vm.sendPosition(51.5, -0.125, "portable"))
        net.expect("beacon") { it == "N0TRF-9>APZGJJ,TCPIP*:!5130.00N\\00007.50Wkportable" }
    }

    @Test fun beaconTickCarriesItsTime() {
        val ticks = mutableListOf<Long>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { vm.beaconTick.collect { ticks += it } }
        shadowOf(Looper.getMainLooper()).idle()
        vm.startBeaconing(60)
        host.advance(60_000)
        host.await("a beacon tick") { ticks.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - ticks.single() in 0..5_000)
        scope.cancel()
    }

    @Test fun messageRetriedUntilAcked() {
        vm.sendMessage("N0NET", "hello")
        val line = "N0TRF-9>APZGJJ,TCPIP*::N0NET    :hello{1"
        net.expect("message") { it == line }
        host.advance(30_000)
        net.expect("first retry") { it == line }
        net.send("N0NET>APRS,TCPIP*::N0TRF-9  :ack1")
        host.await("acked") { ownMessages().single().status == MessageStatus.ACKED }
        host.advance(450_000)
        assertEquals(2, TxLog.all.count { it.raw == line })
        assertEquals(MessageStatus.ACKED, ownMessages().single().status)
    }

    @Test fun messageFailsAfterTheLastRetry() {
        vm.sendMessage("N0NET", "anyone?")
        val line = "N0TRF-9>APZGJJ,TCPIP*::N0NET    :anyone?{1"
        net.expect("message") { it == line }
        for (wait in listOf(30_000L, 60_000L, 90_000L, 120_000L)) {
            host.advance(wait)
            net.expect("retry after $wait ms") { it == line }
            assertEquals(MessageStatus.PENDING, ownMessages().single().status)
        }
        host.advance(150_000)
        net.expect("last retry") { it == line }
        assertEquals(MessageStatus.FAILED, ownMessages().single().status)
    }

    @Test fun incomingMessageAckedNotifiedAndAnsweredFromTheNotification() {
        net.send("N0NET>APRS,TCPIP*::N0TRF-9  :are you there{42")
        net.expect("auto-ack") { it == "N0TRF-9>APZGJJ,TCPIP*::N0NET    :ack42" }
        host.await("message notification") { shadowOf(nm).allNotifications.any { title(it) == "APRS Message from N0NET" } }
        assertTrue(vm.messages.value.any { it.fromCall == "N0NET" && it.text == "are you there" && it.forMe })
        // Reply typed in the notification
        val reply = shadowOf(nm).allNotifications.single { title(it) == "APRS Message from N0NET" }.actions.single()
        val typed = android.content.Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(AprsNotifications.KEY_REPLY_TEXT).build()), typed,
            Bundle().apply { putCharSequence(AprsNotifications.KEY_REPLY_TEXT, "on my way") })
        reply.actionIntent.send(host.app, 0, typed)
        shadowOf(Looper.getMainLooper()).idle()
        net.expect("the reply") { it == "N0TRF-9>APZGJJ,TCPIP*::N0NET    :on my way{1" }
    }
}
