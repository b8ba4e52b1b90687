/*
 * Turns an AX.25 UI frame, CRC already removed, back into a TNC-2 line "SRC>DEST,VIA:info",
 * returning null on short, truncated, non-UI or malformed input. decode walks the 7-byte address
 * fields with decCall, and crc forwards to the encoder so both directions use one checksum.
 */
package com.zenvalin.aprsclient.audio

import kotlin.text.Charsets

object Ax25Decoder {

    private fun decCall(frame: ByteArray, off: Int): String {
        val sb = StringBuilder()
        for (i in 0..5) sb.append(((frame[off + i].toInt() shr 1) and 0x7F).toChar())
        var s = sb.toString().trim()
        // The SSID sits in bits 1–4 of the seventh byte: 0x72 shifts to 0x39 and masks to 9,
        // giving "-9".
        val ssid = (frame[off + 6].toInt() shr 1) and 0x0F
        if (ssid != 0) s += "-$ssid"
        return s
    }

    fun crc(data: ByteArray, len: Int): Int = Ax25Encoder.crc(data, len)

    /**
     * Decode an AX.25 frame (CRC already stripped) into a TNC-2 string.
     * Returns null for anything we don't understand.
     */
    fun decode(frame: ByteArray): String? {
        return try {
            if (frame.size < 16) return null
            val dest = decCall(frame, 0)
            val src  = decCall(frame, 7)
            val via  = mutableListOf<String>()
            var p = 14
            // A clear bit 0 on the previous address byte means another address follows.
            while (p < frame.size && (frame[p - 1].toInt() and 0x01) == 0) {
                if (p + 7 > frame.size) break
                var call = decCall(frame, p); p += 6
                if ((frame[p].toInt() and 0x80) != 0) call += "*"
                via.add(call); p++
            }
            if (p + 2 > frame.size) return null
            if ((frame[p].toInt() and 0xFF) != 0x03) return null  // must be UI
            p += 2  // skip control + PID
            val info = String(frame, p, frame.size - p, Charsets.US_ASCII)
                .filter { it.code >= 32 && it.code < 127 }
            val viaStr = if (via.isEmpty()) "" else "," + via.joinToString(",")
            "$src>$dest$viaStr:$info"
        } catch (_: Exception) { null }
    }
}
