/*
 * Integration tests that move APRS packets both ways through every TNC link the app offers, and
 * they check the station log source and the bytes sent. KISS and AGW connect over TCP to a
 * Direwolf helper that is started once for the class. It plays packets as audio and logs what it
 * transmits. Bluetooth Classic and BLE run against Robolectric shadows, where the test feeds the
 * socket or GATT callback and reads what the app writes. The audio TNC reads a shadowed recorder.
 * The link objects are singletons, so closeLinks runs after each test, and the tests wait on
 * toasts, HeardLog sources and real sleeps, because the links work off the main thread.
 */
package com.zenvalin.aprsclient

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.audio.AfskModem
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.Direwolf
import com.zenvalin.aprsclient.testing.audio
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.dialogTexts
import com.zenvalin.aprsclient.testing.freePort
import com.zenvalin.aprsclient.testing.nth
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import java.util.UUID
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBluetoothSocket

/** Taps a view of the latest dialog; a dialog button's click runs through the main looper. */
private fun AppHost.click(text: String) {
    // Taps the view with that text in the latest dialog, then idles 100 ms so posted click work
    // runs before the next step.
    dialog().root.click(text)
    idle(100)
}

/**
 * On failure, the message lists every dialog text, so a wrong label is easy to spot.
 */
private fun assertShown(text: String) = assertTrue("$text in ${dialogTexts()}", dialogTexts().contains(text))

/**
 * Fills the dialog's EditTexts in layout order with the values given; zip stops at the shorter
 * list, so any further fields keep their defaults.
 */
private fun fill(vararg values: String) =
    dialog().root.views<EditText>().zip(values).forEach { (e, v) -> e.setText(v) }

/**
 * Clicks the given row of the dialog's ListView as a user tap would, with 0 as the item id.
 */
private fun tapRow(position: Int) = dialog().root.nth<ListView>().let { it.performItemClick(it, position, 0) }

/**
 * The source through which the station was last heard, or null if it is not in the log; the tests
 * use null to prove that a packet did not arrive.
 */
private fun heardVia(call: String) = HeardLog.getAll().firstOrNull { it.callsign == call }?.lastSource

/** The position beacon the tests send, and its TNC2 form as the radio gets it. */
private fun AppHost.beacon() = activity.vm.sendPosition(53.15, -0.99, "rf beacon")
/**
 * 53.15° is 53° 9.00' and 0.99° is 59.40', which gives the 5309.00N and 00059.40W that the radio
 * side must see.
 */
private const val BEACON = "N0CALL>APZGJJ,WIDE1-1,WIDE2-1:!5309.00N/00059.40W"

/**
 * An AX.25 frame from the given call with path WIDE1-1, carrying a position and the given text,
 * wrapped as a KISS frame.
 */
private fun frame(call: String, text: String) = KissTnc.buildKissFrame(KissTnc.buildAx25Frame("!5309.00N/00059.64W>$text", call, "WIDE1-1"))

/** TNC2 text of a KISS frame (FEND, command byte ... FEND). */
private fun unkiss(bytes: List<Byte>) = KissTnc.decodeKissFrame(bytes.drop(1).dropLast(1).toByteArray())

/**
 * Radio packets into the app and out of it through each TNC link: KISS and AGW against Debian's
 * direwolf on 127.0.0.1 (it hears the packets played into its audio input and logs what it sends),
 * Bluetooth and BLE through Robolectric's shadows, the audio TNC through its recorder shadow.
 */
@RunWith(RobolectricTestRunner::class)
class TncLinksTest {

    // One Direwolf process serves every test in the class; it is started before the first test and
    // closed after the last.
    companion object {
        private lateinit var dw: Direwolf

        @JvmStatic @BeforeClass fun startDirewolf() { dw = Direwolf() }

        @JvmStatic @AfterClass fun stopDirewolf() = dw.close()
    }

    /** The links are singletons: none stays up for the next test. */
    @After fun closeLinks() {
        // Each link is a singleton and the audio receiver keeps running, so every one is shut down
        // even when the test used only one of them.
        KissTnc.disconnect(); AgwInterface.disconnect(); BluetoothTnc.disconnect(); BleTnc.disconnect(); AfskModem.stopRx()
    }

    /** After a link is closed, a packet the radio hears no longer reaches the station log. */
    private fun AppHost.nothingAfterDisconnect(call: String) {
        // The Thread.sleep gives the link threads real time to deliver anything; the idle then
        // runs posted work before the log is checked.
        dw.play("$call>APZGJJ,WIDE1-1:!5309.00N/00059.64W>after disconnect")
        Thread.sleep(500); idle(200)
        assertNull(heardVia(call))
    }

    @Test
    fun kissTncReceivesIntoTheStationLogAndSendsABeacon() = AppHost().use { host ->
        host.startActivity().showKissTncConnect()
        // Fields are host and port; the success toast must name both.
        fill("127.0.0.1", "${dw.kissPort}")
        host.click("Connect")
        host.waitFor("KISS connected") { toast() == "✓ KISS TNC connected (127.0.0.1:${dw.kissPort})" }
        dw.play("G7KIS-9>APZGJJ,WIDE1-1:!5309.00N/00059.64W>heard on kiss")
        host.waitFor("KISS packet in the station log") { heardVia("G7KIS-9") == PacketSource.KISS }
        host.beacon()
        // The beacon reaches Direwolf's log in TNC2 form, which shows it was framed and sent over
        // KISS.
        dw.waitFor("direwolf sends the beacon") { dw.log.contains(BEACON) }

        host.activity.showKissTncConnect()
        // Opening the dialog again shows the link as connected and offers Disconnect.
        assertShown("● Connected")
        host.click("Disconnect")
        assertFalse(KissTnc.connected.value)
        host.nothingAfterDisconnect("G7KIS-8")
    }

    @Test
    fun agwReceivesIntoTheStationLogAndSendsABeacon() = AppHost().use { host ->
        host.startActivity().showAgwConnect()
        // The third AGW field is set to "0".
        fill("127.0.0.1", "${dw.agwPort}", "0")
        host.click("Connect")
        host.waitFor("AGW connected") { toast() == "✓ AGW 127.0.0.1:${dw.agwPort} connected" }
        // direwolf attaches a new AGW client's settings ('k') only after a moment.
        Thread.sleep(2_000)
        dw.play("G7AGW-9>APZGJJ,WIDE1-1:!5309.00N/00059.64W>heard on agw")
        host.waitFor("AGW packet in the station log") { heardVia("G7AGW-9") == PacketSource.AGW }
        host.beacon()
        dw.waitFor("direwolf sends the beacon") { dw.log.contains(BEACON) }

        host.activity.showAgwConnect()
        assertShown("● Connected to 127.0.0.1:${dw.agwPort}")
        host.click("Disconnect")
        assertFalse(AgwInterface.connected.value)
        host.nothingAfterDisconnect("G7AGW-8")
    }

    /** Pairs a Bluetooth TNC, picks the mode and taps the device; returns the socket the app got. */
    private fun AppHost.bluetoothTnc(mode: String): ShadowBluetoothSocket {
        // Robolectric starts with Bluetooth off and nothing bonded, so the permission, the adapter
        // state and one bonded device named TNC-X are set up before the picker opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("TNC-X")
        shadowOf(adapter).setBondedDevices(setOf(device))
        startActivity().showBluetoothTnc()
        // The mode button comes first; tapping row 0 then connects to the only bonded device.
        click(mode)
        tapRow(0)
        waitFor("Bluetooth connected") { toast() == "✓ Bluetooth TNC TNC-X connected" }
        // Returns the shadow of the device's RFCOMM socket, through which the test feeds the app's
        // input and reads its output.
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
    }

    /** Reads what the app writes to the TNC until done holds. */
    private fun tncGets(s: ShadowBluetoothSocket, host: AppHost, done: (List<Byte>) -> Boolean): List<Byte> {
        // Each poll drains whatever the app has written so far and adds it to got, so a frame
        // written in pieces is rebuilt before done is checked.
        val got = mutableListOf<Byte>()
        host.waitFor("TNC gets the beacon") {
            val n = s.outputStreamSink.available()
            if (n > 0) got += ByteArray(n).also { s.outputStreamSink.read(it) }.toList()
            done(got)
        }
        return got
    }

    @Test
    fun bluetoothTncInKissModeBothWays() = AppHost().use { host ->
        val socket = host.bluetoothTnc("KISS")
        // The link begins mid-frame: the last bytes of a frame come first.
        socket.inputStreamFeeder.write(frame("G7BTC-9", "cut").let { it.copyOfRange(20, it.size) } + frame("G7BTK-9", "bt kiss"))
        host.waitFor("BT packet in the station log") { heardVia("G7BTK-9") == PacketSource.BLUETOOTH }
        host.beacon()
        // 0xC0 is the KISS FEND byte: more than two bytes ending in FEND mean a whole frame was
        // written.
        val sent = tncGets(socket, host) { it.size > 2 && it.last() == 0xC0.toByte() }
        assertTrue(unkiss(sent)!!.startsWith(BEACON))
    }

    @Test
    fun bluetoothTncInTextModeBothWays() = AppHost().use { host ->
        val socket = host.bluetoothTnc("Text")
        // Text mode takes one TNC2 line per CRLF-terminated line and sends the beacon as a line of
        // its own.
        socket.inputStreamFeeder.write("G7BTT-9>APRS,WIDE1-1:!5309.00N/00059.64W-bt text\r\n".toByteArray())
        host.waitFor("BT packet in the station log") { heardVia("G7BTT-9") == PacketSource.BLUETOOTH }
        host.beacon()
        val sent = tncGets(socket, host) { it.lastOrNull() == '\n'.code.toByte() }
        assertTrue(String(sent.toByteArray()).startsWith(BEACON))

        // The TNC ends the stream: the link drops and the app closes its socket.
        socket.inputStreamFeeder.close()
        // Closing the feeder ends the input stream; the link must then report disconnected and
        // leave the socket closed.
        host.waitFor("BT link dropped") { !BluetoothTnc.connected.value }
        assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected)
    }

    @Test
    fun bleTncBothWays() = AppHost().use { host ->
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val a = host.startActivity()
        // The adapter is taken from BluetoothManager, the service the BLE scanner belongs to, and
        // enabled with both connect and scan permissions granted.
        val adapter = a.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        // The TNC's Nordic UART service: writes to TX are the bytes the TNC gets.
        val written = mutableListOf<Byte>()
        // The RX characteristic notifies, and its client configuration descriptor lets the app
        // enable notifications on it.
        val rx = BluetoothGattCharacteristic(BleTnc.NUS_RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            .apply { addDescriptor(BluetoothGattDescriptor(BleTnc.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        val nus = BluetoothGattService(BleTnc.NUS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(object : BluetoothGattCharacteristic(BleTnc.NUS_TX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                // Every value the app sets on TX is recorded before the write goes on; written is
                // guarded because the callback thread and the test thread both touch it.
                override fun setValue(value: ByteArray?): Boolean {
                    synchronized(written) { written += value!!.toList() }
                    return super.setValue(value)
                }
            })
            addCharacteristic(rx)
        }
        // The service is added when the app connects, so its discovery finds TX and RX.
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(nus) }

        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
        a.showBleTncConnect()
        // The scan yields one result, at -60 dBm, which the dialog lists before the test taps it.
        host.waitFor("device found") { dialogTexts().contains("Found 1 device(s) — tap one to connect") }
        tapRow(0)
        // The shadow does not connect by itself, so the test reports a successful connection.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        host.waitFor("BLE connected") { dialogTexts().contains("✓ BLE TNC connected") }

        val gatt = shadowOf(device).bluetoothGatts.last()
        // A frame split over notifications, as a 20-byte MTU delivers it.
        frame("G7BLE-9", "ble rx").toList().chunked(20).forEach {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx, it.toByteArray())
        }
        host.waitFor("BLE packet in the station log") { heardVia("G7BLE-9") == PacketSource.BLE }
        host.beacon()
        // The test waits, under the same lock, for the app's TX writes to end with FEND and then
        // decodes the whole frame as the beacon.
        host.waitFor("TNC gets the beacon") { synchronized(written) { written.size > 2 && written.last() == 0xC0.toByte() } }
        assertTrue(unkiss(synchronized(written) { written.toList() })!!.startsWith(BEACON))
    }

    @Test
    fun audioTncReceivesAfterItsDialogCloses() = AppHost().use { host ->
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The packet as AFSK samples, sent to the microphone shadow only once the dialog has
        // closed.
        val pcm = audio("G7AUD-9>APZGJJ,WIDE1-1:!5309.00N/00059.64W>heard on audio")
        var pos = 0
        val closed = java.util.concurrent.atomic.AtomicBoolean()
        // The microphone: silence until the dialog is closed, then the packet.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 5 ms to pace the reader and returns the full length asked for.
            // Before the dialog closes it returns only zeros. After that it returns the next
            // samples, padded with zeros, and once pos reaches the end of pcm, n is 0 and the
            // reads are silent again.
            override fun readInShortArray(a: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                val n = if (closed.get()) minOf(len, pcm.size - pos).coerceAtLeast(0) else 0
                a.fill(0, off, off + len)
                System.arraycopy(pcm, pos, a, off, n); pos += n
                return len
            }
        })
        host.startActivity().showAudioTnc()
        // The TX field starts with a position report of the filter centre, as receivers decode it.
        assertEquals("N0CALL>APZGJJ,WIDE1-1,WIDE2-1:!5308.97N/00059.64W-N0CALL APRS Client", dialog().root.nth<EditText>().text.toString())
        // Start RX sets the modem running; Keep Running then closes the dialog while reception
        // goes on, which is the case this test covers.
        host.click("🎙 Start RX")
        assertTrue(AfskModem.isRunning)
        host.click("Keep Running")
        closed.set(true)
        host.waitFor("audio packet in the station log") { heardVia("G7AUD-9") == PacketSource.AUDIO_TNC }
    }

    @Test
    fun connectsWhereNothingListensFailAndStayDisconnected() = AppHost().use { host ->
        val a = host.startActivity()
        // A port with nothing listening on it, so the connect attempts below fail.
        val port = freePort()
        a.showKissTncConnect()
        // Port 70000 is above 65535, so it is rejected with a toast before any connection is
        // tried.
        fill("127.0.0.1", "70000")
        host.click("Connect")
        assertEquals("Enter the TNC's host and port (1-65535)", toast())
        a.showKissTncConnect()
        fill("127.0.0.1", "$port")
        host.click("Connect")
        // Sleeps so the background attempt can fail, then idles 10.5 s of looper time so the
        // failure toast is posted before it is read.
        Thread.sleep(300); host.idle(10_500)
        assertEquals("⚠ KISS TNC: could not connect to 127.0.0.1:$port", toast())
        assertFalse(KissTnc.connected.value)

        a.showAgwConnect()
        fill("127.0.0.1", "$port", "0")
        host.click("Connect")
        Thread.sleep(300); host.idle(10_500)
        assertEquals("✗ AGW 127.0.0.1:$port: connection failed", toast())
        a.showAgwConnect()
        // After a failed AGW attempt the dialog shows the link as not connected and offers no
        // Disconnect.
        assertShown("○ Not connected")
        assertFalse(dialogTexts().contains("Disconnect"))
    }
}
