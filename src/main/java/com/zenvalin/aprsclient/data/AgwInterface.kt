/*
 * Connects over TCP to an AGWPE-protocol packet engine, exchanges 36-byte little-endian headers
 * plus optional data, and turns received frames into "FROM>TO,PATH:INFO" strings published on two
 * shared flows. connect launches one coroutine on an IO scope that opens the socket, sends a 'G'
 * and a 'k' request, then runs readLoop, which reads each header and body and hands them to
 * processFrame. There, 'U' frames are parsed from monitor text, while 'K' raw frames go through
 * decodeAx25 and decodeCall. The object keeps the current socket, output stream, job and radio
 * port as shared state, and each coroutine's cleanup resets it only while its own socket is still
 * the current one. sendAprs needs a prior successful connect, since it returns silently when no
 * output stream is set.
 */
package com.zenvalin.aprsclient.data

import com.zenvalin.aprsclient.AppLogger
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

object AgwInterface {

    private const val TAG = "AGWPE"
    /**
     * Header layout used by both readLoop and sendFrame: byte 0 radio port, 4 kind, 6 PID, 8 and
     * 18 ten-byte callsigns, 28 a little-endian int32 data length, 32 reserved.
     */
    private const val HEADER_SIZE = 36

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /**
     * With no replay, values emitted while nobody collects are dropped; the buffer lets emit
     * return at once for slow collectors until 100 values are pending.
     */
    private val _packets = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val packets: SharedFlow<String> = _packets

    // Full APRS strings "FROM>TO,VIA:INFO"
    private val _rawFrames = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val rawFrames: SharedFlow<String> = _rawFrames

    private var job: Job? = null
    private var outputStream: OutputStream? = null
    // The open connection: closing it ends a blocked read, which cancelling the job cannot.
    private var link: Socket? = null
    /**
     * Radio port set by connect and put into every 'V' frame that sendAprs builds.
     */
    var port = 0
    /**
     * SupervisorJob keeps one failed connection or send coroutine from cancelling the scope, so
     * later launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Optional hook for raw debug log
    var onRawDebug: ((String) -> Unit)? = null

    // ── AX.25 decoder ────────────────────────────────────────────────────────

    /**
     * Decode a raw AX.25 frame starting at the destination address.
     * Returns a string "FROM>TO,PATH:INFO", or null if malformed.
     */
    private fun decodeAx25(frame: ByteArray): String? {
        // Two 7-byte addresses plus the control and PID bytes make 16 bytes, the smallest frame
        // accepted.
        if (frame.size < 16) return null
        val dest = decodeCall(frame, 0) ?: return null
        val src  = decodeCall(frame, 7) ?: return null
        val path = mutableListOf<String>()

        // Starts just after the source address. With no digipeaters, byte 13 has bit 0 set, the
        // loop breaks at i = 14, and the info starts at 16.
        var i = 14
        while (i + 7 <= frame.size) {
            // The previous address carries the end-of-address-field bit
            val isLast = (frame[i - 1].toInt() and 0x01) != 0
            if (isLast) break
            // An address that decodes blank is left out of the path, but i still moves past its 7
            // bytes.
            decodeCall(frame, i)?.let { path.add(it) }
            i += 7
        }
        i += 2 // skip Control (0x03) + PID

        // When i equals the size, the info is empty rather than null.
        if (i > frame.size) return null
        val info = String(frame.sliceArray(i until frame.size), Charsets.ISO_8859_1)
        val pathStr = if (path.isEmpty()) "" else "," + path.joinToString(",")
        return "$src>$dest$pathStr:$info"
    }

    private fun decodeCall(frame: ByteArray, offset: Int): String? {
        if (offset + 7 > frame.size) return null
        val sb = StringBuilder()
        for (k in 0 until 6) {
            // AX.25 stores each callsign character shifted left one bit; for example 0x82 shr 1
            // gives 0x41, 'A'. Space padding is dropped.
            val c = ((frame[offset + k].toInt() and 0xFF) shr 1).toChar()
            if (c != ' ') sb.append(c)
        }
        // The SSID sits in bits 1 to 4 of the seventh byte: 0x64 and 0x1E is 0x04, shifted gives
        // 2, so "-2" is appended. SSID 0 adds no suffix.
        val ssid = (frame[offset + 6].toInt() and 0x1E) shr 1
        if (ssid > 0) sb.append("-$ssid")
        // An all-space callsign returns null, which makes decodeAx25 reject the frame when it is
        // the destination or source.
        return sb.toString().ifBlank { null }
    }

    // ── Frame processing ──────────────────────────────────────────────────────

    private fun processFrame(kind: Char, pid: Int, from: String, to: String, data: ByteArray) {
        when (kind) {
            'U', 'u' -> {
                // Non-connected UI frame — the normal RX path for monitor data.
                // The monitor text is a " 1:Fm SRC To DST … [hh:mm:ss]" line, then the info after '\r'.
                val info = String(data, Charsets.ISO_8859_1).substringAfter('\r').trim { it <= ' ' }
                // Only PID 0xF0 or 0x00 with a non-empty info part is treated as APRS. When the
                // text has no '\r', substringAfter keeps the whole text.
                if (info.isNotEmpty() && (pid == 0xF0 || pid == 0x00)) {
                    val aprsString = buildAprsString(from, to, info)
                    AppLogger.i(TAG, "AGWPE UI: $aprsString")
                    onRawDebug?.invoke("[AGW RX] $aprsString")
                    // Separate launches let each flow's emit suspend on its own; order across
                    // successive frames depends on scheduling.
                    scope.launch { _rawFrames.emit(aprsString) }
                    scope.launch { _packets.emit(aprsString) }
                } else {
                    val pidHex = pid.toString(16)
                    val preview = String(data, Charsets.ISO_8859_1).take(80)
                    val logStr = "[AGW RX] $from>$to pid=0x$pidHex: $preview"
                    AppLogger.d(TAG, "AGWPE UI non-APRS: $logStr")
                    onRawDebug?.invoke(logStr)
                }
            }

            'K', 'k' -> {
                // Raw AX.25 frame — decode and re-emit as APRS.
                if (data.size < 18) {
                    // Shorter frames are likely supervisory (S/RR/RNR …) — ignore.
                    AppLogger.d(TAG, "AGWPE K frame too short (${data.size} bytes) — likely S/RR supervisory, skipping")
                    return
                }
                // The first data byte precedes the AX.25 address field; skip it
                val payload = data.sliceArray(1 until data.size)
                val decoded = if (payload.size > 14) decodeAx25(payload) else null
                if (decoded != null) {
                    onRawDebug?.invoke("[AGW RX] $decoded")
                    // Only forward text packets: no '[' anywhere, and info starting with a printable character.
                    val colon = decoded.indexOf(':')
                    // The first ':' ends the address part. "N0CALL>APRS:!4903…" passes, while any
                    // '[' or an info starting with a control byte drops the packet after the debug
                    // hook has seen it.
                    val hasText = colon > 0 && !decoded.contains('[') &&
                                  decoded.substring(colon + 1).let { it.isNotEmpty() && it[0].code in 0x20..0x7E }
                    if (hasText) {
                        AppLogger.i(TAG, "AGWPE K UI: $decoded")
                        scope.launch { _rawFrames.emit(decoded) }
                        scope.launch { _packets.emit(decoded) }
                    }
                } else {
                    // Undecodable payloads only reach the debug hook and log as hex, never the
                    // flows.
                    val hex = payload.joinToString(" ") { "%02X".format(it) }
                    onRawDebug?.invoke("[AGW RX] <raw AX.25> $hex")
                    AppLogger.d(TAG, "AGWPE K AX.25 decode failed (${payload.size} bytes)")
                }
            }

            'S', 's' -> {
                // Connected-mode supervisory frame (RR, RNR, REJ …) — no information,
                // no callsign in the data field worth decoding.  Ignore.
                AppLogger.d(TAG, "AGWPE S (supervisory) from=$from to=$to — ignored")
            }

            'I', 'i' -> {
                // Connected-mode I-frame — ignore.
                val pidHex = pid.toString(16)
                AppLogger.d(TAG, "AGWPE I (connected mode) from=$from to=$to pid=0x$pidHex len=${data.size} — ignored")
            }

            'G' -> {
                val text = String(data, Charsets.ISO_8859_1)
                AppLogger.i(TAG, "AGWPE port info: $text")
            }

            'R' -> {
                AppLogger.i(TAG, "AGWPE version: ${String(data, Charsets.ISO_8859_1)}")
            }

            'X' -> {
                AppLogger.i(TAG, "AGWPE register ack: from='$from'")
            }

            else -> {
                AppLogger.d(TAG, "AGWPE unhandled kind='$kind' from='$from' to='$to' len=${data.size}")
            }
        }
    }

    // ── Wire helpers ──────────────────────────────────────────────────────────

    private fun buildAprsString(from: String, to: String, info: String): String =
        buildString { append(from); append('>'); append(to); append(':'); append(info) }

    private fun putCall(buf: ByteBuffer, call: String) {
        val bytes = call.toByteArray(Charsets.US_ASCII)
        // Always writes exactly 10 bytes. Longer calls are cut, shorter ones are zero-padded, and
        // "" gives ten zeros, as in the 'G' and 'k' requests.
        for (i in 0 until 10) {
            buf.put(if (i < bytes.size) bytes[i] else 0.toByte())
        }
    }

    private fun readNullTerminated(buf: ByteArray, offset: Int, maxLen: Int): String {
        val sb = StringBuilder()
        // Stops at the first zero byte or after maxLen bytes. Callers keep offset + maxLen within
        // the 36-byte header: 8 + 10 and 18 + 10.
        for (i in offset until offset + maxLen) {
            val c = buf[i].toInt() and 0xFF
            if (c == 0) break
            sb.append(c.toChar())
        }
        return sb.toString().trim()
    }

    // ── Async read/send primitives ────────────────────────────────────────────

    private suspend fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var offset = 0
        while (offset < buf.size) {
            // Read exceptions, including the one a close from disconnect causes, become -1, so
            // they end the loop like an orderly end of stream.
            val read = withContext(Dispatchers.IO) {
                try {
                    input.read(buf, offset, buf.size - offset)
                } catch (e: Exception) {
                    -1
                }
            }
            // Partial data read before the end of the stream is discarded.
            if (read < 0) return false
            offset += read
        }
        return true
    }

    private suspend fun readLoop(input: InputStream) {
        val hdr = ByteArray(HEADER_SIZE)
        var frameCount = 0
        AppLogger.d(TAG, "AGWPE read loop started, awaiting frames…")
        while (currentCoroutineContext().isActive) {
            if (!readFully(input, hdr)) {
                AppLogger.w(TAG, "AGWPE read loop: connection closed after $frameCount frames")
                return
            }
            val buf = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN)
            buf.get(0)                             // radio port (ignored)
            val kindChar = buf.get(4).toInt().toChar()
            val pid      = buf.get(6).toInt() and 0xFF
            val from     = readNullTerminated(hdr, 8, 10)
            val to       = readNullTerminated(hdr, 18, 10)
            // Signed little-endian int, so a length with the top bit set reads as negative.
            val dataLen  = buf.getInt(28)
            frameCount++
            AppLogger.d(TAG, "AGWPE frame #$frameCount: kind='$kindChar' from='$from' to='$to' pid=0x${pid.toString(16)} dataLen=$dataLen")

            // Lengths of zero, negative, or 65536 and above get an empty data array and no body
            // read.
            val data = if (dataLen > 0 && dataLen < 65536) {
                val body = ByteArray(dataLen)
                // A body cut short by the end of the stream ends the loop without the warning
                // above.
                if (!readFully(input, body)) return
                body
            } else ByteArray(0)

            processFrame(kindChar, pid, from, to, data)
        }
    }

    private fun sendFrame(
        out: OutputStream, radioPort: Int, kind: Char,
        from: String, to: String, data: ByteArray
    ) {
        // Each put advances the buffer position: 4 + 1 + 1 + 1 + 1 + 10 + 10 + 4 + 4 fills exactly
        // 36 bytes. The PID is 0xF0 for every kind.
        val buf = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(radioPort.toByte())    // radio port
        buf.put(0)                     // reserved
        buf.put(0)
        buf.put(0)
        buf.put(kind.code.toByte())    // data kind
        buf.put(0)                     // reserved
        buf.put(0xF0.toByte())         // PID (AX.25 no-layer-3)
        buf.put(0)                     // reserved
        putCall(buf, from)             // source
        putCall(buf, to)               // destination
        buf.putInt(data.size)          // data length
        buf.putInt(0)                  // reserved
        // Header and body go out in two writes, then one flush.
        out.write(buf.array())
        if (data.isNotEmpty()) out.write(data)
        out.flush()
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun connect(host: String, tcpPort: Int = 8000, radioPort: Int = 0) {
        // Any earlier connection is torn down before the new coroutine starts.
        disconnect()
        port = radioPort
        job = scope.launch {
            var socket: Socket? = null
            try {
                AppLogger.i(TAG, "Connecting to AGWPE $host:$tcpPort port=$radioPort")
                // A timeout of 0 lets reads block with no limit; only closing the socket or the
                // remote end stops them.
                socket = Socket(host, tcpPort).also { it.soTimeout = 0 }
                // link is set before the requests go out, so the cleanup below can tell whether
                // this socket is still current.
                link = socket
                outputStream = socket.getOutputStream()
                _connected.value = true
                AppLogger.i(TAG, "AGWPE TCP connected, sending registration frames")

                // G → get port info; k → enable raw frame mode. Monitor ('m') is not asked for:
                // its 'U' text would repeat every raw 'K' frame.
                sendFrame(socket.getOutputStream(), radioPort, 'G', "", "", ByteArray(0))
                sendFrame(socket.getOutputStream(), radioPort, 'k', "", "", ByteArray(0))
                AppLogger.i(TAG, "AGWPE registration frames sent, entering read loop")

                readLoop(socket.getInputStream())
            } catch (e: Exception) {
                AppLogger.e(TAG, "AGWPE error: ${e.message}")
            } finally {
                // Runs on every exit path, including cancellation and connection errors: the socket
                // is closed, and connected is reset while it is still the open connection. A read
                // loop that ends after a reconnect leaves the newer connection alone.
                runCatching { socket?.close() }
                // If connect is called twice, the first coroutine's cleanup finds link pointing at
                // the second socket, so connected and outputStream stay as the second connection
                // set them.
                if (link === socket) {
                    _connected.value = false
                    outputStream = null
                }
                AppLogger.i(TAG, "AGWPE disconnected")
            }
        }
    }

    fun disconnect() {
        // Cancelling comes before closing; the close unblocks the pending read so the coroutine
        // reaches its finally block.
        job?.cancel()
        job = null
        runCatching { link?.close() }
        link = null
        outputStream = null
        _connected.value = false
    }

    fun sendAprs(
        aprsString: String,
        callFrom: String,
        dest: String = "APZGJJ",
        path: String = "WIDE1-1,WIDE2-1"
    ) {
        // With no connection the message is dropped silently. The captured stream is used even if
        // disconnect runs meanwhile; a write to it after it is closed throws and is logged below.
        val out = outputStream ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val info = aprsString.toByteArray(Charsets.ISO_8859_1)
                // 'V' data is the digipeater count, each digipeater in 10 bytes, then the info.
                val digis = path.split(",").map { it.trim() }.filter { it.isNotBlank() }
                val data = ByteBuffer.allocate(1 + 10 * digis.size + info.size)
                data.put(digis.size.toByte()); digis.forEach { putCall(data, it) }; data.put(info)
                // port is read when the coroutine runs, so it reflects the latest connect.
                sendFrame(out, port, 'V', callFrom, dest, data.array())
                AppLogger.d(TAG, "AGWPE TX: $aprsString")
            } catch (e: Exception) {
                AppLogger.e(TAG, "AGWPE send error: ${e.message}")
            }
        }
    }
}
