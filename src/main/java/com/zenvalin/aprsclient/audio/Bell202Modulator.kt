package com.zenvalin.aprsclient.audio

import kotlin.math.PI
import kotlin.math.sin

/**
 * Bell 202 AFSK modulator.
 * Produces 22050 Hz, MONO, 16-bit signed PCM samples suitable for AudioTrack.
 *
 * Mark  = 1200 Hz  (NRZI level 1)
 * Space = 2200 Hz  (NRZI level 0)
 * NRZI  : a transition from one tone to the other means "0"; no transition means "1"
 */
object Bell202Modulator {

    internal const val SAMPLE_RATE   = 22050
    internal const val BAUD_RATE     = 1200.0
    internal const val TONE_MARK     = 1200.0   // Hz, binary 1 / idle
    internal const val TONE_SPACE    = 2200.0   // Hz, binary 0

    private fun hdlcBits(frame: ByteArray): IntArray {
        val bits = mutableListOf<Int>()
        // Flag bits go out least significant bit first, like data.
        fun addFlag() { for (i in 0..7) bits += (AfskModem.FLAG shr i) and 1 }
        // Twenty leading flags give the receiver time to lock; five trail the frame.
        repeat(AfskModem.PREAMBLE_FLAGS) { addFlag() }

        var consec = 0
        for (byte in frame) {
            for (bit in 0..7) {
                val b = (byte.toInt() shr bit) and 0x01
                bits += b
                // After five 1s a 0 is inserted so data never forms a flag; the inserted bit
                // resets the count.
                if (b == 1) { consec++; if (consec == 5) { bits += 0; consec = 0 }
                } else consec = 0
            }
        }

        repeat(AfskModem.POSTAMBLE_FLAGS) { addFlag() }
        return bits.toIntArray()
    }

    private fun nrzi(bits: IntArray): IntArray {
        val out = IntArray(bits.size)
        // The line starts at mark level.
        var level = 1
        for (i in bits.indices) {
            if (bits[i] == 0) level = 1 - level
            out[i] = level
        }
        return out
    }

    fun modulate(frame: ByteArray): ShortArray {
        val bits   = nrzi(hdlcBits(frame))
        val spb    = SAMPLE_RATE / BAUD_RATE   // 18.375 samples per bit
        // SAMPLE_RATE / 4 adds 5512 samples of trailing silence.
        val total  = (bits.size * spb).toInt() + SAMPLE_RATE / 4
        val pcm    = ShortArray(total)
        var phase  = 0.0

        for (bi in bits.indices) {
            val tone  = if (bits[bi] == 1) TONE_MARK else TONE_SPACE
            // Truncating fractional boundaries gives 18- or 19-sample bits without cumulative
            // drift.
            val start = (bi * spb).toInt()
            val end   = ((bi + 1) * spb).toInt().coerceAtMost(total)
            for (s in start until end) {
                pcm[s] = (sin(phase) * Short.MAX_VALUE * 0.9).toInt().toShort()
                // Phase carries across bits, keeping the tone continuous at every switch.
                phase += 2.0 * PI * tone / SAMPLE_RATE
                if (phase > 2.0 * PI) phase -= 2.0 * PI
            }
        }
        return pcm
    }

}
