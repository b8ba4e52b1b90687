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
}
