/*
 * Builds AX.25 UI frame bytes from a TNC-2 line and computes the frame checksum that the decoder
 * and demodulator also use. encodeUi splits the header into source, destination and vias, packs
 * each as a 7-byte address with encCall, and appends control, PID and ASCII info. It then adds the
 * CRC, low byte first.
 */
package com.zenvalin.aprsclient.audio

object Ax25Encoder {

    private fun encCall(call: String, isLast: Boolean): ByteArray {
        val parts = call.split("-")
        val base  = parts[0].padEnd(6).take(6)
        val ssid  = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val b = ByteArray(7)
        for (i in base.indices) b[i] = (base[i].code shl 1).toByte()
        // 0x60 = 011 flags + H-bit=0; bit0=0x01 marks last address
        b[6]  = (0x60 or (ssid and 0x0F shl 1) or (if (isLast) 0x01 else 0x00)).toByte()
        return b
    }

    fun crc(data: ByteArray, len: Int): Int {
        var c = 0xFFFF
        for (i in 0 until len) {
            var byte = data[i].toInt() and 0xFF
            for (j in 0 until 8) {
                // This is a bit-reflected CRC: the low bit of register xor data decides whether
                // the polynomial is applied after the right shift, starting from 0xFFFF and
                // inverted at the end.
                var bit = (c xor byte) and 1; c = c shr 1; if (bit != 0) c = c xor AfskModem.FCS_POLY
                byte = byte shr 1
            }
        }
        return c xor 0xFFFF
    }

    /** Encode a TNC-2 line (e.g. "N0CALL-9>APAND1:!4916.84N/00052.00W>") to AX.25 UI frame bytes. */
    fun encodeUi(aprs: String): ByteArray {
        val hdrInfo = aprs.split(":", limit = 2)
        val hdr = hdrInfo[0]
        val info = if (hdrInfo.size > 1) hdrInfo[1] else ""
        val hdrFields = hdr.split(",")
        val srcDest = hdrFields[0].split(">")
        val src  = srcDest[0].trim().uppercase().ifBlank { "NOCALL" }
        val dest = if (srcDest.size > 1) srcDest[1].trim().uppercase().ifBlank { "APZGJJ" } else "APZGJJ"
        val vias = hdrFields.drop(1)

        val out = mutableListOf<Byte>()
        out += encCall(dest, false).toList()
        // The source carries the end-of-address bit only when no via follows.
        out += encCall(src,  vias.isEmpty()).toList()
        vias.forEachIndexed { i, v ->
            val h = v.endsWith("*")
            out += encCall(v.trimEnd('*'), i == vias.lastIndex).let { b ->
                if (h) b[6] = (b[6].toInt() or 0x80).toByte()  // set H-bit
                b.toList()
            }
        }
        out += 0x03.toByte()  // UI control
        out += 0xF0.toByte()  // PID: no layer 3
        out += info.toByteArray(Charsets.US_ASCII).toList()
        val crc = crc(out.toByteArray(), out.size)
        out += (crc and 0xFF).toByte()
        out += ((crc shr 8) and 0xFF).toByte()
        return out.toByteArray()
    }
}
