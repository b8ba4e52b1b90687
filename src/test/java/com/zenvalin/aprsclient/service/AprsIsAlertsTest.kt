/*
 * Runs the app against a local APRS-IS server through AppHost and checks how the service handles
 * traffic. The tests cover iGating both ways, weather, bulletin and geo-fence notifications,
 * clearing of stale stations, and stream recording. connect applies each test's settings and opens
 * a second client, N0NET, whose lines reach the app, and tearDown closes both. RF traffic is
 * injected into the view model as KISS packets, and the TX iGate tests use a server socket as the
 * KISS TNC.
 */
package com.zenvalin.aprsclient.service

import android.app.Notification
import com.zenvalin.aprsclient.GeoFence
import com.zenvalin.aprsclient.GeoFenceStore
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.notified
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AprsIsAlertsTest {
    private val host = AppHost("N0ALR")
    private var net: AppHost.Peer? = null
    private lateinit var vm: MainViewModel

    /** Connects with the saved settings changed by [change]; returns the network's station. */
    private fun connect(vm: MainViewModel = host.app.getViewModel(), change: AppSettings.() -> AppSettings = { this }): AppHost.Peer {
        // ssid 9 is set before change runs, so every test gates and logs as N0ALR-9.
        host.saveSettings(host.settings.copy(ssid = 9).change())
        this.vm = host.connect(vm)
        // Two clients means both the app and N0NET are on the server, so lines sent by N0NET now
        // reach the app.
        return host.peer("N0NET").also { net = it; host.waitFor("the network's station") { host.server.clientCount() == 2 } }
    }

    @After fun tearDown() { net?.close(); host.close() }

    @Test fun rxIgateGatesAnRfPacketWithQar() {
        val net = connect { copy(igateEnabled = true) }
        val rf = "N0RF>APRS,WIDE1-1:!5131.00N/00010.00W-rf station"
        vm.injectPacket(AprsParser.parse(rf), PacketSource.KISS, rf)
        // The gated line keeps the RF path and appends qAR and the gate's call, N0ALR-9.
        host.waitFor("gated packet") { net.poll { it == "N0RF>APRS,WIDE1-1,qAR,N0ALR-9:!5131.00N/00010.00W-rf station" } != null }
        // getIgateStats is a pair of RX-gated and TX-gated counts: (1, 0) here, and (0, 1) in the
        // TX test.
        host.waitFor("RX iGate count") { vm.getIgateStats() == (1 to 0) }
    }

    @Test fun txIgateSendsAMessageForAStationHeardOnRf() {
        val frame = txIgateFrame("N0RFS>APRS,WIDE1-1:>on air", "N0NET>APRS,WIDE1-1,qAR,N0GATE::N0RFS    :hello rf{7")
        assertTrue(frame, ":N0RFS    :hello rf{7" in frame)
        assertEquals(0 to 1, vm.getIgateStats())
    }

    @Test fun txIgateSendsAMessageFromAnInternetUser() {
        val frame = txIgateFrame("N2AGW-9>APRS,WIDE1-1:>on air", "W9NET>APRS,TCPIP*::N2AGW-9  :from the net{8")
        assertTrue(frame, ":N2AGW-9  :from the net{8" in frame)
    }

    /** With the TX iGate on and a KISS TNC up that has heard [heard], the frame sent on RF for [line] from the net. */
    private fun txIgateFrame(heard: String, line: String): String = ServerSocket(0).use { tnc ->
        KissTnc.connect("127.0.0.1", tnc.localPort)
        // accept returns once KissTnc has connected to this socket.
        tnc.accept().use { link ->
            try {
                val net = connect { copy(txIgateEnabled = true, txIgateMessages = true) }
                host.waitFor("KISS link") { KissTnc.connected.value }
                // The heard packet, injected as coming from KISS, puts the addressee among the
                // stations heard on RF before the message arrives.
                vm.injectPacket(AprsParser.parse(heard), PacketSource.KISS, heard)
                net.send(line)
                link.soTimeout = 5000
                // Makes one read of up to 256 bytes, waiting at most 5 s. ISO-8859-1 maps each
                // byte to one char, so the frame's text can be searched.
                ByteArray(256).let { b -> String(b, 0, link.getInputStream().read(b), Charsets.ISO_8859_1) }
            } finally { KissTnc.disconnect() }
        }.also { host.waitFor("KISS link closed") { !KissTnc.connected.value } }
    }

    @Test fun weatherThresholdAlert() {
        val net = connect(host.startActivity().vm) { copy(wxAlertWindMph = 30) }
        // A calm report first: the alert that follows within the hour still comes
        net.send("N0WX>APRS,TCPIP*:_10090556c270s005g010t050r000p000P000h50b10150")
        // s040 is 40 mph against the 30 mph threshold, while the calm report before it has s005
        // and g010.
        net.send("N0WX>APRS,TCPIP*:_10090556c270s040g050t050r000p000P000h50b10150")
        host.waitFor("wind alert") { host.notified("Weather Alert — N0WX") != null }
    }

    @Test fun bulletinAndNwsAlertsNotified() {
        val net = connect()
        net.send("N0NET>APRS,TCPIP*::BLN1     :Club net tonight 8pm")
        net.send("N0NWS>APRS,TCPIP*::NWS-WARN :TORNADO WARNING until 1800")
        host.waitFor("bulletins") { host.notified("APRS Bulletin: BLN1") != null && host.notified("APRS Bulletin: NWS-WARN") != null }
        host.waitFor("keyword alert") { host.notified("⚠ APRS ALERT: TORNADO") != null }
    }

    @Test fun geoFenceCrossingAlert() {
        GeoFenceStore.save(host.app, listOf(GeoFence(name = "Park", lat = 51.5, lon = -0.125, radiusKm = 2.0)))
        val net = connect()
        net.send("N0MOV>APRS,TCPIP*:!5140.00N/00007.50W>")
        // The first position, 51°40.00'N, is about 18.5 km north of the centre, outside the 2 km
        // fence. This one is 51.5, -0.125, the centre itself, so the station enters.
        net.send("N0MOV>APRS,TCPIP*:!5130.00N/00007.50W>")
        host.waitFor("fence alert") { host.notified("Geo-fence: Park") != null }
        assertEquals("N0MOV entered Park", host.notified("Geo-fence: Park")!!.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun staleStationsAutoCleared() {
        val net = connect { copy(autoClearHours = 2) }
        vm.injectPacket(AprsParser.parse("N0OLD>APRS,TCPIP*:!5130.00N/00007.50W>").copy(timestamp = Instant.now().minusSeconds(3 * 3600)))
        // The old station is still listed right after injection; it is expected gone only after a
        // later packet has been handled.
        assertTrue(host.service.stationMap.value.containsKey("N0OLD"))
        net.send("N0NEW>APRS,TCPIP*:!5130.00N/00007.50W>")
        host.waitFor("new station") { host.service.stationMap.value.containsKey("N0NEW") }
        // The injected timestamp is 3 h old against the 2 h limit, so only N0NEW remains.
        assertEquals(setOf("N0NEW"), host.service.stationMap.value.keys)
    }

    @Test fun streamRecordingTurnedOnWhileConnectedWritesTheDaysLog() {
        val net = connect()
        host.saveSettings(host.settings.copy(ssid = 9, streamRecording = true))
        // There is one log per day, named by LocalDate.now() under filesDir/stream_logs.
        val log = File(host.app.filesDir, "stream_logs/aprs_${LocalDate.now()}.txt")
        // Sent until the service has taken up the saved change
        host.waitFor("stream log") { net.send("N0REC>APRS,TCPIP*:>recorded"); log.exists() && ">recorded" in log.readText() }
    }
}
