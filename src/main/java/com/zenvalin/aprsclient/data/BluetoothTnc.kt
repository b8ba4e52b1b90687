/*
 * Connects to a Bluetooth TNC over the serial port profile, reads incoming APRS packets as KISS
 * frames or text lines, and sends outgoing ones in the matching form. One shared object holds the
 * socket, output stream and reader job. connect first tears down any earlier connection, then
 * opens the socket and runs a reader loop on an IO coroutine until the stream ends or the job is
 * cancelled. Received packets go out on packets, and connection state on connected and deviceName.
 * Every send needs an open connection; without an output stream it returns silently.
 */
package com.zenvalin.aprsclient.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.zenvalin.aprsclient.AppLogger
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

object BluetoothTnc {
    private const val TAG = "BluetoothTnc"

    // Standard SPP UUID for serial port profile
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Set by the connect coroutine once the socket opens, and cleared by disconnect or by that
     * coroutine's finally block.
     */
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed reader or send coroutine from cancelling the scope's other
     * children.
     */
    private val scope = CoroutineScope(Dispatchers.IO +
                                       SupervisorJob())

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private val _deviceName = MutableStateFlow<String?>(null)
    val deviceName: StateFlow<String?> = _deviceName

    /**
     * The 100-slot buffer lets emit return at once while collectors lag; with no subscriber,
     * emitted packets are simply dropped.
     */
    private val _packets = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val packets: SharedFlow<String> = _packets

    /**
     * The reader checks this once, when a connection starts, so changing it mid-connection changes
     * how packets are sent but not how they are read.
     */
    var kissMode: Boolean = true

    /** Device name, or its address when the name is unavailable or not permitted. */
    private fun BluetoothDevice.safeDeviceName(): String =
        try { name ?: address } catch (_: SecurityException) { address }

    fun connect(device: BluetoothDevice) {
        // Cancelling the old job and closing its socket unblocks that job's pending read, so its
        // loop ends.
        disconnect()
        job = scope.launch {
            var sock: BluetoothSocket? = null
            try {
                AppLogger.i(TAG, "Connecting to BT device: ${device.safeDeviceName()}")
                sock = device.createRfcommSocketToServiceRecord(SPP_UUID)

                // An ongoing device discovery would slow the RFCOMM connect, so it is stopped
                // first.
                BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()

                sock.connect()
                socket = sock
                outputStream = sock.outputStream
                _deviceName.value = device.safeDeviceName()
                _connected.value = true
                AppLogger.i(TAG, "BT TNC connected to ${_deviceName.value}")

                // This blocks until end of stream or cancellation, then falls through to finally,
                // which resets the state.
                if (kissMode) readKiss(sock.inputStream) else readText(sock.inputStream)

            } catch (e: Exception) {
                AppLogger.e(TAG, "BT TNC error: ${e.message}")
            } finally {
                // This runs on error, on end of stream and on cancellation: the socket is closed,
                // and state is reset while it is still the open connection, so a job that ends
                // after a reconnect leaves the new connection alone.
                runCatching { sock?.close() }
                if (socket === sock) {
                    _connected.value = false
                    _deviceName.value = null
                    socket = null
                    outputStream = null
                }
                AppLogger.i(TAG, "BT TNC disconnected")
            }
        }
    }

    fun disconnect() {
        // Cancellation alone does not interrupt a blocking read; the socket close below makes the
        // read throw. That job's finally then sees socket already null and leaves the state alone.
        job?.cancel()
        job = null
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        outputStream = null
        _connected.value = false
        _deviceName.value = null
    }

    /** Reads newline-terminated text lines and emits those that look like APRS packets. */
    private suspend fun readText(inputStream: InputStream) {
        val buf = ByteArray(1024)
        val sb = StringBuilder()
        while (currentCoroutineContext().isActive) {
            val n = withContext(Dispatchers.IO) { inputStream.read(buf) }
            if (n < 0) break
            // ISO-8859-1 maps each byte to exactly one char, so a multi-byte sequence split across
            // two reads cannot be garbled.
            sb.append(String(buf, 0, n, Charsets.ISO_8859_1))
            // Only complete lines are taken out; a trailing partial line stays in sb. For example,
            // "A>B:x\nC>" emits "A>B:x" and keeps "C>".
            while (sb.contains('\n')) {
                val idx  = sb.indexOf('\n')
                val line = sb.substring(0, idx).trim()
                sb.delete(0, idx + 1)
                // A line is emitted only if it holds both '>' and ':'.
                if (line.isNotEmpty() && line.contains('>') && line.contains(':')) {
                    AppLogger.d(TAG, "BT RX: $line")
                    _packets.emit(line)
                }
            }
        }
    }

    /** Reads FEND-delimited KISS frames and emits the decoded APRS lines. */
    private suspend fun readKiss(inputStream: InputStream) {
        val frameBuf = mutableListOf<Byte>()
        val buf      = ByteArray(4096)
        val FEND     = 0xC0.toByte()
        var inFrame  = false
        while (currentCoroutineContext().isActive) {
            val n = withContext(Dispatchers.IO) { inputStream.read(buf) }
            if (n < 0) break
            for (i in 0 until n) {
                when {
                    // A FEND outside a frame opens one, and the next FEND closes it and opens the
                    // next, so a stream that begins mid-frame or misses a FEND falls back in step.
                    // Bytes before the first FEND are dropped.
                    buf[i] == FEND && !inFrame -> { frameBuf.clear(); inFrame = true }
                    // Two FENDs back to back give an empty frame, which the isNotEmpty check
                    // skips.
                    buf[i] == FEND && inFrame  -> {
                        if (frameBuf.isNotEmpty()) {
                            KissTnc.decodeKissFrame(frameBuf.toByteArray())?.let { line ->
                                AppLogger.d(TAG, "BT KISS RX: $line")
                                onRawDebug?.invoke("[BT RX] $line")
                                // A colon at index 0 or any '[' keeps the line off packets, though
                                // it has already gone to onRawDebug.
                                val hasHeader = line.indexOf(':') > 0 && !line.contains('[')
                                if (hasHeader) _packets.emit(line)
                            }
                        }
                        frameBuf.clear(); inFrame = true
                    }
                    // While no frame is open, bytes match no branch and are discarded.
                    inFrame -> frameBuf.add(buf[i])
                }
            }
        }
    }

    fun send(aprsString: String, myCallsign: String, path: String, plainText: String) {
        // plainText is used only in text mode; KISS mode builds the frame from the other three
        // arguments.
        if (kissMode) sendKissFrame(aprsString, myCallsign, path) else sendText(plainText)
    }

    fun sendKissFrame(aprsString: String, myCallsign: String, path: String = "WIDE1-1,WIDE2-1") {
        // The stream is captured now, so if the link closes before the write runs, the write
        // throws and the error is logged.
        val out = outputStream ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val ax25  = KissTnc.buildAx25Frame(aprsString, myCallsign, path)
                val frame = KissTnc.buildKissFrame(ax25)
                out.write(frame)
                out.flush()
                AppLogger.d(TAG, "BT KISS TX: $aprsString")
            } catch (e: Exception) {
                AppLogger.e(TAG, "BT KISS send error: ${e.message}")
            }
        }
    }

    /**
     * Splits a full packet line into source, path and info. For example,
     * "N0CALL>APRS,WIDE1-1:!data" gives source "N0CALL", path "WIDE1-1" and info "!data"; the
     * destination "APRS" is dropped.
     */
    fun sendRaw(fullLine: String) {
        if (!kissMode) { sendText(fullLine); return }
        val trimmed = fullLine.trimEnd('\r', '\n')
        val colon   = trimmed.indexOf(':')
        // A line with no colon is sent as plain text, even in KISS mode.
        if (colon < 0) { sendText(fullLine); return }
        val header   = trimmed.substring(0, colon)
        val infoText = trimmed.substring(colon + 1)
        val parts    = header.split(",")
        val srcPart  = parts[0].split(">").getOrElse(0) { "" }
        // With no path after the destination, the default path is used.
        val path     = parts.drop(1).joinToString(",").ifBlank { "WIDE1-1,WIDE2-1" }
        sendKissFrame(infoText, srcPart, path)
    }

    fun sendText(aprs: String) {
        val out = outputStream ?: return
        // The string is sent exactly as given, with no line ending added.
        val bytes = aprs.toByteArray(Charsets.ISO_8859_1)
        scope.launch(Dispatchers.IO) {
            try {
                out.write(bytes)
                out.flush()
            } catch (e: Exception) {
                AppLogger.e(TAG, "BT send error: ${e.message}")
            }
        }
    }

    /**
     * Returns an empty list if there is no adapter, the adapter is off, or the bonded-devices
     * permission is denied.
     */
    fun getPairedDevices(ctx: Context): List<BluetoothDevice> {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return try {
            adapter.bondedDevices?.toList() ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /** Receives raw KISS debug lines. */
    var onRawDebug: ((String) -> Unit)? = null
}
