package com.zenvalin.aprsclient.service

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.core.app.RemoteInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.zenvalin.aprsclient.AprsNotifications
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.data.TxLog
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.inGermanLocale
import com.zenvalin.aprsclient.testing.notified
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AprsIsTrafficTest {
    private val host = AppHost("N0TRF", virtualClock = true)
    private lateinit var vm: MainViewModel
    private lateinit var net: AppHost.Peer
    /**
     * Only the messages this station sent, read from the service rather than the view model.
     */
    private fun ownMessages() = host.service.messages.value.filter { it.isOwn }

    /** Waits until the network has received [line] [times] times. */
    private fun expect(what: String, line: String, times: Int = 1) =
        host.waitFor(what) { net.poll { false }; net.received.count { it == line } >= times }

    @Before fun setUp() {
        // Symbol "k" on table "\\" shows up in beacons as the table character before the longitude
        // and the symbol after it.
        host.saveSettings(host.settings.copy(ssid = 9, filter = AprsFilter(rangeKm = 50, centerLat = 51.5, centerLon = -0.125),
            beaconSymbol = "k", beaconSymbolTable = "\\"))
        vm = host.connect()
        net = host.peer("N0NET")
        // Two clients: the app and the peer.
        host.waitFor("the network's station") { host.server.clientCount() == 2 }
    }

    @After fun tearDown() { net.close(); host.close() }

    @Test fun packetsFromTheServerReachStationLogPacketListAndMap() {
        val webView = WebView(host.app)
        // MapBridge needs a LifecycleOwner; this one has a bare registry.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        MapBridge(webView, vm, owner).onMapReady()
        // 5131.00N is 51° 31', i.e. 51 + 31/60 ≈ 51.5167, which the HeardLog check below matches
        // within 0.001.
        net.send("N0POS>APRS,TCPIP*:!5131.00N/00010.00W-home station")
        host.waitFor("the station on the map") { "call:'N0POS'" in (shadowOf(webView).lastEvaluatedJavascript ?: "") }
        host.waitFor("the packet list") { vm.packets.value.any { it.fromCall == "N0POS" && it.comment == "home station" } }
        assertEquals(51.516, HeardLog.getAll().single { it.callsign == "N0POS" }.lastLat!!, 0.001)
        // The server's "#" lines are no station
        assertTrue(HeardLog.getAll().none { it.callsign.isEmpty() })
    }

    @Test fun ownPositionBeaconSentWithTheSavedSymbol() {
        // A device locale with a decimal comma
        assertTrue(inGermanLocale { vm.sendPosition(51.5, -0.125, "portable") })
        // 51.5 becomes 51° 30.00' and -0.125 becomes 0° 7.50' W (0.125 × 60 = 7.5); a point stays
        // the separator even under a decimal-comma locale.
        expect("beacon", "N0TRF-9>APZGJJ,TCPIP*:!5130.00N\\00007.50Wkportable")
        // Minutes that round up to 60 carry into the degrees
        assertTrue(vm.sendPosition(51.99999, -0.99999, "edge"))
        // 0.99999 × 60 = 59.9994 minutes, which rounds to 60.00 at two decimals and carries:
        // 51.99999 gives 5200.00N and -0.99999 gives 00100.00W.
        expect("beacon by a whole degree", "N0TRF-9>APZGJJ,TCPIP*:!5200.00N\\00100.00Wkedge")
    }

    @Test fun smartBeaconingFromTheFixedQthTicksAtTheIntervalWithItsTime() {
        val ticks = mutableListOf<Long>()
        val scope = CoroutineScope(Dispatchers.Main)
        // Ticks are collected on the main dispatcher; idling the looper starts the collector
        // before beaconing begins.
        scope.launch { vm.beaconTick.collect { ticks += it } }
        shadowOf(Looper.getMainLooper()).idle()
        // As Save Settings does: a fixed QTH sends on every tick, so the 10 s smart tick is for GPS alone
        vm.updateServiceSettings(vm.settings.value.copy(smartBeaconing = true, beaconUseGps = false))
        // With a 60 s interval: no tick after 50 s, exactly one after 60 s.
        vm.startBeaconing(60)
        host.advance(50_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ticks.isEmpty())
        host.advance(10_000)
        host.waitFor("a beacon tick") { ticks.isNotEmpty() }
        // The tick's value is a millisecond time at most 5 s before now.
        assertTrue(System.currentTimeMillis() - ticks.single() in 0..5_000)
        scope.cancel()
    }

    @Test fun messageRetriedUntilAcked() {
        vm.sendMessage("N0NET", "hello")
        // The addressee is padded to nine characters ("N0NET" plus four spaces), and the first
        // message carries id {1.
        val line = "N0TRF-9>APZGJJ,TCPIP*::N0NET    :hello{1"
        expect("message", line)
        // The first retry comes 30 s later. After the ack, 450 s more must bring no further send,
        // so the line is sent twice in all.
        host.advance(30_000)
        expect("first retry", line, 2)
        net.send("N0NET>APRS,TCPIP*::N0TRF-9  :ack1")
        host.waitFor("acked") { ownMessages().single().status == MessageStatus.ACKED }
        host.advance(450_000)
        assertEquals(2, TxLog.all.count { it.raw == line })
        assertEquals(MessageStatus.ACKED, ownMessages().single().status)
    }

    @Test fun messageSentOnlyViaIsMarkedAckedByTheAck() {
        vm.sendMessageViaIS("N0NET", "via is")
        expect("message", "N0TRF-9>APZGJJ,TCPIP*::N0NET    :via is{1")
        net.send("N0NET>APRS,TCPIP*::N0TRF-9  :ack1")
        host.waitFor("acked") { ownMessages().single().status == MessageStatus.ACKED }
    }

    @Test fun messageIdsGoOnAfterTheServiceIsCreatedAgain() {
        vm.sendMessage("N0NET", "first")
        expect("message", "N0TRF-9>APZGJJ,TCPIP*::N0NET    :first{1")
        // As after the system stopped the service: a new one loads the saved message
        val again = Robolectric.buildService(AprsIsService::class.java).create().get()
        try {
            again.sendMessage("N0NET", "again")
            // The new instance continues from the saved id 1 with id 2.
            assertEquals(listOf("1", "2"), again.messages.value.filter { it.isOwn }.map { it.id })
        } finally { again.onDestroy() }
    }

    @Test fun messageFailsAfterTheLastRetry() {
        vm.sendMessage("N0NET", "anyone?")
        val line = "N0TRF-9>APZGJJ,TCPIP*::N0NET    :anyone?{1"
        expect("message", line)
        // Retry waits grow by 30 s each: after the waits of 30, 60, 90 and 120 s the line has been
        // sent 2, 3, 4 and 5 times while still PENDING; the wait of 150 s brings send 6 and
        // FAILED.
        for ((n, wait) in listOf(30_000L, 60_000L, 90_000L, 120_000L).withIndex()) {
            host.advance(wait)
            expect("retry ${n + 1}", line, n + 2)
            assertEquals(MessageStatus.PENDING, ownMessages().single().status)
        }
        host.advance(150_000)
        expect("last retry", line, 6)
        assertEquals(MessageStatus.FAILED, ownMessages().single().status)
    }

    @Test fun incomingMessageAckedNotifiedAndAnsweredFromTheNotification() {
        // An incoming message with id 42 must be answered with ack42, addressed to the padded
        // sender.
        net.send("N0NET>APRS,TCPIP*::N0TRF-9  :are you there{42")
        expect("auto-ack", "N0TRF-9>APZGJJ,TCPIP*::N0NET    :ack42")
        host.waitFor("message notification") { host.notified("APRS Message from N0NET") != null }
        host.waitFor("the message in the list") { vm.messages.value.any { it.fromCall == "N0NET" && it.text == "are you there" && it.forMe } }
        // The reply typed in the notification
        val typed = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(AprsNotifications.KEY_REPLY_TEXT).build()), typed,
            Bundle().apply { putCharSequence(AprsNotifications.KEY_REPLY_TEXT, "on my way") })
        host.notified("APRS Message from N0NET")!!.actions.single().actionIntent.send(host.app, 0, typed)
        // The reply is this test's first own message, so it carries id {1.
        expect("the reply", "N0TRF-9>APZGJJ,TCPIP*::N0NET    :on my way{1")
    }
}
