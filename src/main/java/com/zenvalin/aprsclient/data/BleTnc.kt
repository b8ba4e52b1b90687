/*
 * Holds the state of one BLE KISS TNC link as a single shared object. startScan registers a scan
 * callback that fills devices, and connect opens a GATT connection whose callback fills txChar and
 * rxChar. send turns a TNC2 line into an AX.25 KISS frame and writes it in 20-byte pieces on an IO
 * coroutine, with writeLock keeping each frame's writes together. processIncoming rebuilds frames
 * from notified bytes and hands the decoded lines on through scope. send does nothing until both
 * gatt and txChar are set.
 */
package com.zenvalin.aprsclient.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import com.zenvalin.aprsclient.AppLogger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * KISS TNC over BLE (Nordic UART Service, as Mobilinkd-style TNCs offer it). BleTncGattCallback
 * and BleTncScanCallback keep the state here up to date.
 */
@SuppressLint("MissingPermission")
object BleTnc {
    private const val TAG = "BleTnc"
    /**
     * Frame delimiter: each 0xC0 in the received stream closes the frame gathered so far.
     */
    private const val FEND = 0xC0.toByte()
    // Default ATT MTU 23 less the 3-byte write header
    private const val CHUNK = 20

    val NUS_SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    /** App → TNC (write). */
    val NUS_TX_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    /** TNC → app (notify). */
    val NUS_RX_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    /**
     * Standard Client Characteristic Configuration descriptor, which a client writes to turn on
     * notifications.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    internal val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /**
     * Emissions don't suspend while fewer than 100 lines wait for a slow collector; with no
     * collector at all, lines are dropped.
     */
    internal val _packets = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val packets: SharedFlow<String> = _packets

    internal val _devices = MutableStateFlow<List<ScanResult>>(emptyList())
    val devices: StateFlow<List<ScanResult>> = _devices

    var onStatus: ((String) -> Unit)? = null
    var txChar: BluetoothGattCharacteristic? = null
    var rxChar: BluetoothGattCharacteristic? = null

    private var gatt: BluetoothGatt? = null
    private var scanCallback: BleTncScanCallback? = null
    private var scanner: BluetoothLeScanner? = null
    /**
     * Bytes of a frame not yet closed by FEND, kept across notifications; only touched inside
     * synchronized(rxBuf).
     */
    private val rxBuf = mutableListOf<Byte>()
    /**
     * Held for a whole frame, so chunks of two sends never interleave on the characteristic.
     */
    private val writeLock = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun startScan(ctx: Context) {
        // Ends any running scan first, so only one scan callback is registered at a time.
        stopScan()
        _devices.value = emptyList()
        val leScanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
        if (leScanner == null) { onStatus?.invoke("Bluetooth LE unavailable"); return }
        try {
            scanCallback = BleTncScanCallback().also { leScanner.startScan(it) }
            scanner = leScanner
            onStatus?.invoke("Scanning…")
        } catch (e: SecurityException) {
            onStatus?.invoke("Bluetooth permission denied")
        }
    }

    fun stopScan() {
        // With no scan running this returns at once, so extra calls do nothing.
        val cb = scanCallback ?: return
        scanCallback = null
        try { scanner?.stopScan(cb) } catch (_: Exception) { }
    }

    fun connect(ctx: Context, address: String) {
        stopScan()
        // Closes any earlier GATT before opening a new one; connected stays false until the
        // callback reports otherwise.
        disconnect()
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        try {
            AppLogger.i(TAG, "Connecting to BLE TNC $address")
            onStatus?.invoke("Connecting to $address…")
            gatt = adapter.getRemoteDevice(address).connectGatt(ctx, false, BleTncGattCallback())
        } catch (e: Exception) {
            AppLogger.e(TAG, "BLE connect error: ${e.message}")
            onStatus?.invoke("Connect failed: ${e.message}")
        }
    }

    fun disconnect() {
        try { gatt?.close() } catch (_: Exception) { }
        gatt = null
        txChar = null; rxChar = null
        _connected.value = false
    }

    /** Sends a TNC2 line "SRC>DST,PATH:info" as one KISS frame, as BluetoothTnc.sendRaw does. */
    fun send(line: String) {
        val g = gatt ?: return
        val tx = txChar ?: return
        val trimmed = line.trimEnd('\r', '\n')
        val colon = trimmed.indexOf(':')
        if (colon < 0) return
        // Example: "N0CALL-9>APRS,WIDE1-1:!x" splits to ["N0CALL-9>APRS", "WIDE1-1"], giving src
        // N0CALL-9 and path WIDE1-1. The destination APRS is not passed on, and an empty path
        // becomes WIDE1-1,WIDE2-1.
        val header = trimmed.substring(0, colon).split(",")
        val src = header[0].split(">")[0]
        val path = header.drop(1).joinToString(",").ifBlank { "WIDE1-1,WIDE2-1" }
        val frame = KissTnc.buildKissFrame(KissTnc.buildAx25Frame(trimmed.substring(colon + 1), src, path))
        scope.launch {
            writeLock.withLock {
                try {
                    // A 45-byte frame goes out as writes of 20, 20 and 5 bytes. A refused chunk
                    // throws, which ends the rest of the frame.
                    for (chunk in frame.toList().chunked(CHUNK)) writeChunk(g, tx, chunk.toByteArray())
                    AppLogger.d(TAG, "BLE KISS TX: $trimmed")
                } catch (e: Exception) {
                    AppLogger.e(TAG, "BLE send error: ${e.message}")
                }
            }
        }
    }

    /** One write at a time: a busy GATT refuses the write, so it is retried. */
    private suspend fun writeChunk(g: BluetoothGatt, tx: BluetoothGattCharacteristic, bytes: ByteArray) {
        // Up to 50 tries spaced 20 ms apart, about one second in all, before the exception is
        // caught in send.
        repeat(50) {
            // From API 33 the write returns a status code. Below that, the value is set on the
            // characteristic and the boolean result is used.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                g.writeCharacteristic(tx, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            else {
                @Suppress("DEPRECATION")
                tx.value = bytes
                @Suppress("DEPRECATION")
                g.writeCharacteristic(tx)
            }
            if (ok) return
            delay(20)
        }
        throw IllegalStateException("GATT write refused")
    }

    /** KISS frames can span notifications: bytes are gathered until a closing FEND. */
    fun processIncoming(bytes: ByteArray) {
        val lines = mutableListOf<String>()
        synchronized(rxBuf) {
            for (b in bytes) {
                // A FEND with an empty buffer, such as a leading or doubled FEND, only resets; a
                // frame that fails to decode is dropped.
                if (b != FEND) { rxBuf.add(b); continue }
                if (rxBuf.isNotEmpty()) KissTnc.decodeKissFrame(rxBuf.toByteArray())?.let { lines += it }
                rxBuf.clear()
            }
        }
        // Lines are logged and emitted outside the lock, so a slow collector never holds up rxBuf.
        for (line in lines) {
            AppLogger.d(TAG, "BLE KISS RX: $line")
            // Passes on only lines whose first ':' comes after the first character and that
            // contain no '['.
            if (line.indexOf(':') > 0 && !line.contains('[')) scope.launch { emitPacket(line) }
        }
    }
}
