package com.zenvalin.aprsclient.audio

import kotlin.math.PI
import kotlin.math.cos

/**
 * Bell 202 FSK demodulator at 22050 Hz using Goertzel tone detectors.
 */
internal class Bell202Demodulator(private val onFrame: (ByteArray) -> Unit) {

    /**
     * 22050 / 1200 = 18.375 samples per bit.
     */
    private val sPerBit: Double = Bell202Modulator.SAMPLE_RATE / Bell202Modulator.BAUD_RATE

    // Goertzel coefficient: 2·cos(2π·f/fs) per tone
    private val cosMark: Double  = 2.0 * cos(2.0 * PI * Bell202Modulator.TONE_MARK  / Bell202Modulator.SAMPLE_RATE)
    private val cosSpace: Double = 2.0 * cos(2.0 * PI * Bell202Modulator.TONE_SPACE / Bell202Modulator.SAMPLE_RATE)

    /**
     * The last 18 samples, about one bit, kept as a ring; bitPos is the oldest.
     */
    private val bitBuf = DoubleArray(sPerBit.toInt())
    private var bitPos = 0
    private var samplePhase = 0.0
    private var lastBit = 1
    private var lastTone = 1

    private var shiftReg = 0
    private var ones = 0
    private var inFrame = false
    private val frameBuf = mutableListOf<Int>()
    private var frameByte = 0
    private var frameBitIdx = 0

    private fun goertzel(cosCoeff: Double): Double {
        var s0 = 0.0; var s1 = 0.0
        // Goertzel runs over the last bit's worth of samples, oldest first.
        for (i in bitBuf.indices) { val s2 = s1; s1 = s0; s0 = cosCoeff * s1 - s2 + bitBuf[(bitPos + i) % bitBuf.size] }
        return s0 * s0 + s1 * s1 - cosCoeff * s0 * s1
    }

    private fun demodBit(): Int = if (goertzel(cosMark) > goertzel(cosSpace)) 1 else 0

    private fun finishFrame() {
        val raw = frameBuf.map { it.toByte() }.toByteArray()
        // 18 bytes is the 16-byte minimum header plus the 2-byte FCS.
        if (raw.size < 18) return
        // FCS arrives low byte first.
        val received = (raw[raw.size - 2].toInt() and 0xFF) or
                       ((raw[raw.size - 1].toInt() and 0xFF) shl 8)
        if (Ax25Decoder.crc(raw, raw.size - 2) != received) return
        onFrame(raw.copyOf(raw.size - 2))
    }

    private fun receiveBit(toneBit: Int) {
        // NRZI: an unchanged tone is 1, a tone change is 0.
        val nrzi = if (toneBit == lastBit) 1 else 0
        lastBit = toneBit

        // A 0 after exactly five 1s is a stuffed bit and is not data; a flag's six 1s skip this.
        if (nrzi == 1) { ones++ }
        else { if (ones == 5) { ones = 0; shiftReg = 0; return }; ones = 0 }

        shiftReg = ((shiftReg shr 1) or (nrzi shl 7)) and 0xFF

        if (shiftReg == AfskModem.FLAG) {
            // A flag both closes the current frame and opens the next; back-to-back flags leave an
            // empty buffer, which is skipped.
            if (inFrame && frameBuf.size >= 2) finishFrame()
            inFrame = true; frameBuf.clear(); frameByte = 0; frameBitIdx = 0; ones = 0; return
        }
        if (!inFrame) return

        frameByte = frameByte or (nrzi shl frameBitIdx); frameBitIdx++
        if (frameBitIdx == 8) { frameBuf += frameByte; frameByte = 0; frameBitIdx = 0 }

        // Frames over 400 bytes are abandoned as noise.
        if (frameBuf.size > 400) { inFrame = false; frameBuf.clear() }
    }

    fun process(samples: ShortArray, n: Int) {
        for (i in 0 until n) {
            bitBuf[bitPos] = samples[i] / 32768.0
            bitPos = (bitPos + 1) % bitBuf.size
            val tone = demodBit()
            // The window sees a tone change when it lies half a bit back, so the next bit is taken
            // half a bit later, when the window holds that bit whole: the bit clock follows the
            // sender's bit boundaries and clock instead of the stream's first sample.
            if (tone != lastTone) { lastTone = tone; samplePhase = sPerBit / 2 }
            samplePhase += 1.0
            // Carrying the fractional remainder keeps 18.375 samples per bit between tone changes.
            if (samplePhase >= sPerBit) {
                samplePhase -= sPerBit
                receiveBit(tone)
            }
        }
    }
}
