/*
 * Keeps one network KISS TNC connection open over a TCP socket, and turns the bytes it receives
 * into readable APRS/AX.25 text while sending APRS strings out as KISS-wrapped AX.25 UI frames.
 * connect starts a background job that opens the socket and publishes its output stream and socket
 * into shared fields. readLoop then splits the input on FEND bytes and hands each frame to
 * processFrame, which unescapes and decodes data frames and reports command frames through
 * onRawDebug. Packet text goes to the rawFrames and packets flows. sendFrame writes through
 * whatever output stream is current, and disconnect tears all of that shared state down; connect
 * calls disconnect first.
 */
package com.zenvalin.aprsclient.data

import com.zenvalin.aprsclient.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * KISS TNC client — connects to a network KISS TNC.
 * Parses received AX.25 frames and sends APRS messages as KISS frames.
 */
object KissTnc {

    private const val TAG = "KissTnc"

    /**
     * KISS framing bytes: FEND delimits frames, and inside a frame FESC followed by TFEND stands
     * for a data FEND, while FESC followed by TFESC stands for a data FESC.
     */
    private const val FEND: Byte  = 0xC0.toByte()
    private const val FESC: Byte  = 0xDB.toByte()
    private const val TFEND: Byte = 0xDC.toByte()
    private const val TFESC: Byte = 0xDD.toByte()

    // ── State ─────────────────────────────────────────────────────────────────
    private val _connected = MutableStateFlow(false)
    /**
     * Turns true once the socket opens, and false on disconnect or when the reader of the current
     * connection ends.
     */
    val connected: StateFlow<Boolean> = _connected

    /**
     * Has no replay, so a collector sees only frames emitted after it subscribes; with no
     * collector at all, an emit is simply dropped.
     */
    private val _rawFrames = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 100)
    val rawFrames: SharedFlow<String> = _rawFrames

    private val _packets = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 100)
    val packets: SharedFlow<String> = _packets

    /**
     * Called on the reader's IO thread with one text line for every processed frame, including
     * command frames and undecodable AX.25.
     */
    var onRawDebug: ((String) -> Unit)? = null

    /**
     * The current connection loop; each connect replaces it after cancelling the previous one.
     */
    private var job: Job? = null

    // Background scope for the connection and send jobs
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Non-null only while a connection is open; sendFrame silently drops messages when it is null.
     */
    private var outputStream: OutputStream? = null
    // The open connection: closing it ends a blocked read, which cancelling the job cannot.
    private var link: Socket? = null

    // ── Public API ────────────────────────────────────────────────────────────

    fun disconnect() {
        // Cancelling alone does not stop a read that is blocked on the socket, so the socket is
        // closed as well. The old loop's finally block then finds link no longer pointing at its
        // socket and leaves the reset to these lines.
        job?.cancel()
        job = null
        runCatching { link?.close() }
        link = null
        outputStream = null
        _connected.value = false
    }

    /**
     * The stream is captured at call time, and the write happens later on an IO thread, so a
     * failure is only logged and never reaches the caller.
     */
    fun sendFrame(aprsString: String, from: String, path: String = "WIDE1-1,WIDE2-1") {
        val out = outputStream ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val ax25 = buildAx25Frame(aprsString, from, path)
                val kiss = buildKissFrame(ax25)
                out.write(kiss)
                out.flush()
                AppLogger.d(TAG, "KISS TX path=$path: $aprsString")
            } catch (e: Exception) {
                AppLogger.e(TAG, "KISS send error: ${e.message}")
            }
        }
    }

    // ── Connection loop ───────────────────────────────────────────────────────

    fun connect(host: String, port: Int) {
        // Tearing down first ensures the shared stream and socket fields describe at most one
        // connection at a time.
        disconnect()
        job = scope.launch {
            var socket: Socket? = null
            try {
                AppLogger.i(TAG, "Connecting to KISS TNC $host:$port")
                // Blocks the IO thread until the TCP connect succeeds or throws.
                socket = Socket(host, port)
                link = socket
                outputStream = socket.getOutputStream()
                _connected.value = true
                AppLogger.i(TAG, "KISS TNC connected")
                readLoop(socket.getInputStream())
            } catch (e: Exception) {
                AppLogger.e(TAG, "KISS TNC error: ${e.message}")
            } finally {
                // This runs on error, end of stream or cancellation: the socket is closed, and while
                // it is still the open connection, send stops and connected turns false. A reader
                // that ends after a reconnect leaves the newer connection alone.
                runCatching { socket?.close() }
                if (link === socket) {
                    _connected.value = false
                    outputStream = null
                }
                AppLogger.i(TAG, "KISS TNC disconnected")
            }
        }
    }

    // ── KISS read loop ────────────────────────────────────────────────────────

    private suspend fun readLoop(input: InputStream) {
        // frameBuf survives across reads, so a frame split over several 4096-byte chunks is joined
        // before it is processed.
        val rawBuf = ByteArray(4096)
        val frameBuf = mutableListOf<Byte>()
        var inFrame = false

        while (coroutineContext.isActive) {
            val bytesRead = withContext(Dispatchers.IO) { input.read(rawBuf) }
            // A negative count means end of stream, which ends the loop and lets connect's finally
            // block run.
            if (bytesRead < 0) break
            for (i in 0 until bytesRead) {
                val b = rawBuf[i]
                when {
                    // A FEND outside a frame opens one and a FEND inside closes it and opens the
                    // next, so a stream that begins mid-frame falls back in step. Bytes before the
                    // first FEND are dropped, and escapes are left for kissUnescape.
                    b == FEND && !inFrame -> {
                        inFrame = true
                        frameBuf.clear()
                    }
                    // Back-to-back FENDs produce an empty buffer, which is skipped.
                    b == FEND && inFrame -> {
                        inFrame = true
                        if (frameBuf.isNotEmpty()) processFrame(frameBuf.toByteArray())
                        frameBuf.clear()
                    }
                    inFrame -> {
                        frameBuf.add(b)
                    }
                }
            }
        }
    }

    // ── KISS frame processing ─────────────────────────────────────────────────
    private fun processFrame(raw: ByteArray) {
        if (raw.isEmpty()) return
        // The high nibble of the command byte is the port and the low nibble is the command. For
        // example, 0x10 gives port 1 type 0, a data frame, and 0x21 gives port 2 type 1, TX delay.
        val cmdByte = raw[0].toInt() and 0xFF
        val port    = (cmdByte shr 4) and 0x0F
        // 0xFF is the whole-byte "return from KISS" command, not a port/type pair
        val type    = if (cmdByte == 0xFF) 0xFF else cmdByte and 0x0F

        when (type) {
            0 -> { // Data frame — AX.25
                // Only the bytes after the command byte are unescaped.
                val ax25 = kissUnescape(raw.sliceArray(1 until raw.size))
                val decoded = decodeAx25(ax25)
                val header = if (port == 0) "[KISS RX]" else "[KISS RX p$port]"
                if (decoded != null) {
                    AppLogger.d(TAG, "KISS RX: $decoded")
                    onRawDebug?.invoke("$header $decoded")
                    // Text is published only if it has a colon after its first character and no
                    // '[' anywhere. I, S and U summaries all contain '[', so they reach only
                    // onRawDebug, and so does a UI packet whose info contains '['.
                    val hasData = decoded.indexOf(':') > 0 && !decoded.contains('[')
                    if (hasData) {
                        // Each emit runs in its own coroutine so the reader never waits on slow
                        // collectors; the order across the two flows is not fixed.
                        scope.launch { _rawFrames.emit(decoded) }
                        scope.launch { _packets.emit(decoded) }
                    }
                } else {
                    onRawDebug?.invoke("$header <non-APRS AX.25> ${ax25.joinToString(" ") { "%02X".format(it) }}")
                }
            }
            1 -> {
                // The parameter byte counts 10 ms units, so 0x32 (50) is shown as 500 ms; a
                // missing byte shows 0.
                val ms = if (raw.size > 1) (raw[1].toInt() and 0xFF) * 10 else 0
                onRawDebug?.invoke("[KISS CMD p$port] TX Delay = ${ms}ms")
            }
            2 -> {
                val v = if (raw.size > 1) raw[1].toInt() and 0xFF else 0
                onRawDebug?.invoke("[KISS CMD p$port] Persistence = $v")
            }
            3 -> {
                val ms = if (raw.size > 1) (raw[1].toInt() and 0xFF) * 10 else 0
                onRawDebug?.invoke("[KISS CMD p$port] Slot Time = ${ms}ms")
            }
            4 -> {
                val ms = if (raw.size > 1) (raw[1].toInt() and 0xFF) * 10 else 0
                onRawDebug?.invoke("[KISS CMD p$port] TX Tail = ${ms}ms")
            }
            5 -> {
                val v = if (raw.size > 1) raw[1].toInt() and 0xFF else 0
                onRawDebug?.invoke("[KISS CMD p$port] Full Duplex = $v")
            }
            6 -> {
                // The dump includes the command byte itself.
                val data = raw.asList().joinToString(" ") { "%02X".format(it) }
                onRawDebug?.invoke("[KISS CMD p$port] Set Hardware: $data")
            }
            0xFF -> onRawDebug?.invoke("[KISS CMD] Return from KISS mode")
            else -> {
                onRawDebug?.invoke("[KISS CMD p$port type=$type] ${raw.joinToString(" ") { "%02X".format(it) }}")
            }
        }
    }
    /**
     * Expects a frame already stripped of FENDs, and accepts only a first byte of exactly 0,
     * meaning data on port 0; anything else returns null.
     */
    fun decodeKissFrame(frame: ByteArray): String? {
        if (frame.isEmpty() || (frame[0].toInt() and 0xFF) != 0) return null
        val ax25 = kissUnescape(frame.sliceArray(1 until frame.size))
        return decodeAx25(ax25)
    }
    // ── AX.25 decode ──────────────────────────────────────────────────────────

    private fun decodeAx25(frame: ByteArray): String? {
        // Fifteen bytes is two 7-byte addresses plus a control byte, the least that can be
        // decoded.
        if (frame.size < 15) return null

        fun decodeCallsign(data: ByteArray, offset: Int): String? {
            if (offset + 7 > data.size) return null
            val chars = StringBuilder()
            for (j in 0 until 6) {
                // Address characters are stored shifted left one bit, so 'N' (0x4E) arrives as
                // 0x9C; space padding is dropped.
                val c = ((data[offset + j].toInt() and 0xFF) shr 1).toChar()
                if (c != ' ') chars.append(c)
            }
            // The SSID sits in bits 1–4. For example, 0x6E masks to 0x0E, which shifts to 7 and
            // appends "-7"; an SSID of 0 appends nothing.
            val ssid = (data[offset + 6].toInt() and 0x1E) shr 1
            if (ssid > 0) chars.append("-$ssid")
            // An all-space field fails the whole frame when it is the destination or source, but
            // is merely skipped when it is a path hop.
            return chars.toString().ifBlank { null }
        }

        val dest = decodeCallsign(frame, 0) ?: return null
        val src  = decodeCallsign(frame, 7) ?: return null

        val path = mutableListOf<String>()
        var pos = 14
        // Bit 0 of the previous address's last byte is the end-of-address flag, so hops are read
        // until a 1 is seen. The repeated bit (0x80) is masked out and not shown.
        while (pos + 7 <= frame.size && (frame[pos - 1].toInt() and 0x01) == 0) {
            decodeCallsign(frame, pos)?.let { path.add(it) }
            pos += 7
        }

        // pos now points at control byte
        if (pos >= frame.size) return null

        val control = frame[pos].toInt() and 0xFF
        val header = "$src>$dest" + (if (path.isEmpty()) "" else "," + path.joinToString(","))

        return when {
            // U-frame UI datagram — 0x03 (no poll), 0x13 (poll)
            control == 0x03 || control == 0x13 -> {
                // This skips the control and PID bytes. A frame ending right after the control
                // byte gives size+1 and returns null, while one ending after the PID gives empty
                // info.
                val infoOffset = pos + 2  // control(1) + PID(1)
                if (infoOffset > frame.size) return null
                // Bytes outside printable ASCII 32–126 are removed rather than replaced.
                val info = String(frame.sliceArray(infoOffset until frame.size), Charsets.ISO_8859_1)
                    .filter { it.code in 32..126 }
                "$header:$info"
            }
            // I-frame — bit 0 clear
            (control and 0x01) == 0 -> {
                // Modulo-8 fields: N(S) is bits 1–3, P/F is bit 4 and N(R) is bits 5–7. For
                // example, 0x22 yields N(S)=1, N(R)=1, P/F=0.
                val ns = (control shr 1) and 0x07
                val nr = (control shr 5) and 0x07
                val pf = (control shr 4) and 0x01
                val infoOffset = pos + 2  // control + PID
                if (infoOffset > frame.size) "$header [I-frame N(S)=$ns N(R)=$nr P/F=$pf <no info>]"
                else {
                    val info = String(frame.sliceArray(infoOffset until frame.size), Charsets.ISO_8859_1)
                        .filter { it.code in 32..126 }
                    "$header [I N(S)=$ns N(R)=$nr]:$info"
                }
            }
            // S-frame — RR, RNR, REJ, SREJ
            (control and 0x03) == 0x01 -> {
                // Bits 2–3 choose the supervisory type.
                val sType = (control shr 2) and 0x03
                val nr = (control shr 5) and 0x07
                val pf = (control shr 4) and 0x01
                val sName = when (sType) { 0 -> "RR"; 1 -> "RNR"; 2 -> "REJ"; else -> "SREJ" }
                "$header [S-frame $sName N(R)=$nr P/F=$pf]"
            }
            // U-frame control (setup/teardown — SABM, UA, DISC, FRMR, XID, TEST etc.)
            else -> {
                val pf = (control shr 4) and 0x01
                // A SABM with poll set, 0x3F, becomes 0x2F here.
                val uType = control and 0xEF  // strip P/F bit
                val uName = when (uType) {
                    0x2F -> "SABM"
                    0x63 -> "UA"
                    0x43 -> "DISC"
                    0x0F -> "DM"
                    0x87 -> "FRMR"
                    0xAF -> "XID"
                    0xE3 -> "TEST"
                    0x6F -> "SABME"
                    else -> "U(${"%02X".format(control)})"
                }
                // XID and TEST have additional info fields
                val extra = if (pos + 1 < frame.size && uType in setOf(0xAF, 0xE3)) {
                    // These U frames carry no PID, so their info starts right after the control
                    // byte.
                    val infoOffset = pos + 1  // control only for U-frames
                    val info = String(frame.sliceArray(infoOffset until frame.size), Charsets.ISO_8859_1)
                        .filter { it.code in 32..126 }
                    " data=$info"
                } else ""
                "$header [U-frame $uName P/F=$pf$extra]"
            }
        }
    }

    /**
     * FESC followed by TFEND becomes FEND, and FESC followed by any other byte becomes FESC with
     * that byte consumed; a lone FESC at the end is kept as is.
     */
    private fun kissUnescape(data: ByteArray): ByteArray {
        val out = mutableListOf<Byte>()
        var i = 0
        while (i < data.size) {
            if (data[i] == FESC && i + 1 < data.size) {
                out.add(if (data[i+1] == TFEND) FEND else FESC)
                i += 2
            } else {
                out.add(data[i])
                i++
            }
        }
        return out.toByteArray()
    }

    // ── AX.25 frame builder ───────────────────────────────────────────────────

    internal fun buildAx25Frame(aprsString: String, src: String, path: String): ByteArray {
        // The callsign is uppercased and padded or cut to 6 characters, each shifted left. The
        // last byte sets 0x60, the SSID in bits 1–4, bit 0 for the last address and 0x80 for the H
        // bit; "WIDE2" with SSID 1 as the last address gives 0x63.
        fun encodeCall(call: String, ssid: Int, last: Boolean, hBit: Boolean = false): List<Byte> {
            val padded = call.uppercase().padEnd(6).take(6)
            return padded.map { (it.code shl 1).toByte() } +
                    listOf((0x60 or ((ssid and 0x0F) shl 1) or (if (last) 0x01 else 0x00) or (if (hBit) 0x80 else 0x00)).toByte())
        }

        val frame = mutableListOf<Byte>()
        // Destination APZGJJ
        frame.addAll(encodeCall("APZGJJ", 0, last = false))
        // "N0CALL-9" gives base N0CALL and SSID 9; a missing or non-numeric SSID becomes 0, and
        // values above 15 are cut to their low four bits.
        val srcParts = src.split("-")
        val srcBase = srcParts[0]
        val srcSsid = srcParts.getOrNull(1)?.toIntOrNull() ?: 0
        // An empty or blank path leaves no hops, so the source address carries the end-of-address
        // flag instead.
        val hopList = path.split(",").map { it.trim() }.filter { it.isNotBlank() }
        frame.addAll(encodeCall(srcBase, srcSsid, last = hopList.isEmpty()))
        hopList.forEachIndexed { index, hop ->
            val isLast = index == hopList.size - 1
            val parts = hop.split("-")
            frame.addAll(encodeCall(parts[0], parts.getOrNull(1)?.toIntOrNull() ?: 0, last = isLast))
        }
        frame.add(0x03)   // UI frame
        frame.add(0xF0.toByte())  // No layer 3
        // Characters outside ISO-8859-1 are encoded as '?'.
        frame.addAll(aprsString.toByteArray(Charsets.ISO_8859_1).toList())
        return frame.toByteArray()
    }

    // ── KISS frame builder ────────────────────────────────────────────────────

    internal fun buildKissFrame(ax25: ByteArray): ByteArray {
        // Every frame is sent on port 0. A payload byte 0xC0 goes out as DB DC, and 0xDB goes out
        // as DB DD.
        val out = mutableListOf<Byte>()
        out.add(FEND)
        out.add(0x00)  // CMD 0 = data, port 0
        for (b in ax25) {
            when (b) {
                FEND -> { out.add(FESC); out.add(TFEND) }
                FESC -> { out.add(FESC); out.add(TFESC) }
                else -> out.add(b)
            }
        }
        out.add(FEND)
        return out.toByteArray()
    }
}
