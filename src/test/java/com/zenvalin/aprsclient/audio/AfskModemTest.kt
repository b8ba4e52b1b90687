package com.zenvalin.aprsclient.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class AfskModemTest {

    @Test
    fun modulateThenDemodulateRoundTrip() {
        val sent = "N0CALL-9>APZGJJ,WIDE1-1,WIDE2-1::N0CALL-1 :round trip{7"
        val heard = mutableListOf<String>()
        val status = mutableListOf<String>()
        AfskModem.onPacketReceived = { heard += it }
        AfskModem.onStatusChange = { status += it }
        try {
            AfskModem.runLoopbackTest(sent)
        } finally {
            AfskModem.onPacketReceived = null; AfskModem.onStatusChange = null
        }
        assertEquals(listOf(sent), heard)
        assertEquals("✓ Loopback OK: $sent", status.last())
    }

    @Test
    fun packetHeardWhereverItsBitsFallAndFromAFastSender() {
        val sent = "N0CALL-9>APZGJJ,WIDE1-1,WIDE2-1::N0CALL-1 :in step{8"
        val pcm = Bell202Modulator.modulate(Ax25Encoder.encodeUi(sent))
        // Each lead-in of up to one bit (18.4 samples), and a sender whose clock runs 1 % fast
        val audios = (0..18).map { ShortArray(it) + pcm } + pcm.filterIndexed { i, _ -> i % 100 != 99 }.toShortArray()
        for ((n, audio) in audios.withIndex()) {
            val heard = mutableListOf<String?>()
            Bell202Demodulator { heard += Ax25Decoder.decode(it) }.process(audio, audio.size)
            assertEquals("audio $n", listOf(sent), heard)
        }
    }
}
