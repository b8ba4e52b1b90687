/*
 * Tests for the software AFSK modem: a full loopback through AfskModem, direct Bell 202 modulation
 * and demodulation with AX.25 framing at varied timing, and restarting reception while a read on
 * the previous recorder is still blocked. AfskModem's callbacks are shared global state, so each
 * test clears what it sets in a finally block.
 */
package com.zenvalin.aprsclient.audio

import android.app.Application
import android.media.AudioRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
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
            // The callbacks are shared statics; clearing them stops later tests from feeding these
            // lists.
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
            // The whole buffer goes through one process call, and every decoded frame is
            // collected, so a duplicate or a failed decode changes the list.
            Bell202Demodulator { heard += Ax25Decoder.decode(it) }.process(audio, audio.size)
            assertEquals("audio $n", listOf(sent), heard)
        }
    }

    @Test
    fun rxRestartedWhileTheOldReadIsBlockedKeepsListening() {
        val inRead = CountDownLatch(1)
        val gone = CountDownLatch(1)
        var first: AudioRecord? = null
        var oldReader: Thread? = null
        // The first recorder's read returns only once it has been released, with a released recorder's error
        ShadowAudioRecord.setSourceProvider { rec ->
            if (first == null) first = rec
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    if (rec !== first) { Thread.sleep(10); return size }
                    // Publishes the reader thread, signals that the read has started, and holds it
                    // until the test releases it.
                    oldReader = Thread.currentThread(); inRead.countDown(); gone.await()
                    return AudioRecord.ERROR_INVALID_OPERATION
                }
            }
        }
        try {
            AfskModem.startRx()
            inRead.await()
            // Stop and start happen while the first read is still blocked, so the new session is
            // running when the old read returns its error.
            AfskModem.stopRx()
            AfskModem.startRx()
            gone.countDown()
            oldReader!!.join(5_000)
            // The old reader's error, returned after the restart, must not stop the new session.
            assertTrue(AfskModem.isRunning)
        } finally {
            AfskModem.stopRx()
            // Removes the source provider so later tests get Robolectric's default audio.
            ShadowAudioRecord.clearSource()
        }
    }
}
