package com.zenvalin.aprsclient.data

import android.app.Application
import com.zenvalin.aprsclient.audio.Ax25Encoder
import com.zenvalin.aprsclient.audio.Bell202Modulator
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * KISS and AGW framing against Debian's direwolf on 127.0.0.1: it hears packets the app's own
 * modulator writes to its audio input, and logs the frames it is asked to transmit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TncDirewolfTest {

    companion object {
        private lateinit var dw: Process
        private val log = StringBuffer()
        private var kissPort = 0
        private var agwPort = 0

        private fun freePort() = ServerSocket(0).use { it.localPort }

        @JvmStatic @BeforeClass fun startDirewolf() {
            kissPort = freePort(); agwPort = freePort()
            val conf = File.createTempFile("direwolf", ".conf").apply {
                writeText("ADEVICE stdin null\nARATE 22050\nMYCALL N0CALL-1\nMODEM 1200\n" +
                    "AGWPORT $agwPort\nKISSPORT $kissPort\n")
                deleteOnExit()
            }
            dw = ProcessBuilder("direwolf", "-c", conf.path, "-t", "0", "-r", "22050", "-")
                .redirectErrorStream(true).start()
            Thread { dw.inputStream.bufferedReader().forEachLine { log.append(it).append('\n') } }
                .apply { isDaemon = true }.start()
            waitFor("direwolf ready") { log.contains("KISS TCP client application 0 on port") }
        }

        @JvmStatic @AfterClass fun stopDirewolf() { dw.destroy() }

        private fun waitFor(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out: $what\n$log" }
                Thread.sleep(50)
            }
        }

        /** Plays one packet into direwolf's audio input, with silence around it. */
        private fun play(tnc2: String) {
            val pcm = Bell202Modulator.modulate(Ax25Encoder.encodeUi(tnc2))
            val silence = ShortArray(11025)
            val buf = ByteBuffer.allocate((pcm.size + 2 * silence.size) * 2).order(ByteOrder.LITTLE_ENDIAN)
            (silence + pcm + silence).forEach { buf.putShort(it) }
            dw.outputStream.write(buf.array()); dw.outputStream.flush()
        }
    }

    private val heard = "N0CALL-9>APZGJJ,WIDE1-1:!5309.00N/00059.64W>test one"

    @Test
    fun kissFramesBothWays() = runBlocking {
        KissTnc.connect("127.0.0.1", kissPort)
        waitFor("KISS connect") { KissTnc.connected.value }
        val rx = withTimeout(15_000) { KissTnc.packets.onSubscription { play(heard) }.first() }
        assertEquals(heard, rx)

        KissTnc.sendFrame(":N0CALL-1 :hello via kiss{1", from = "N0CALL-9", path = "WIDE1-1,WIDE2-1")
        waitFor("KISS TX") { log.contains("N0CALL-9>APZGJJ,WIDE1-1,WIDE2-1::N0CALL-1 :hello via kiss{1") }
        KissTnc.disconnect()
    }

    @Test
    fun agwFramesBothWaysEachPacketOnce() = runBlocking {
        AgwInterface.connect("127.0.0.1", agwPort)
        waitFor("AGW connect") { AgwInterface.connected.value }
        // direwolf attaches a new AGW client's settings ('k') only after a moment.
        Thread.sleep(2_000)
        val first = withTimeout(15_000) { AgwInterface.packets.onSubscription { play(heard) }.first() }
        // A second (monitor) copy of the same packet would arrive right behind the first.
        val extra = withTimeoutOrNull(2_000) { AgwInterface.packets.first() }
        assertEquals(heard, first)
        assertNull(extra)

        AgwInterface.sendAprs(":N0CALL-1 :hello via agw{2", callFrom = "N0CALL-9", path = "WIDE1-1,WIDE2-1")
        waitFor("AGW TX") { log.contains("N0CALL-9>APZGJJ,WIDE1-1,WIDE2-1::N0CALL-1 :hello via agw{2") }
        assertTrue(!log.contains("Failed to create frame"))
        AgwInterface.disconnect()
    }

    @Test
    fun droppedTncLinkClearsConnected() {
        ServerSocket(0).use { server ->
            KissTnc.connect("127.0.0.1", server.localPort)
            AgwInterface.connect("127.0.0.1", server.localPort)
            val links = List(2) { server.accept() }
            waitFor("links up") { KissTnc.connected.value && AgwInterface.connected.value }
            // The TNC goes away.
            links.forEach { it.close() }
            waitFor("links dropped") { !KissTnc.connected.value && !AgwInterface.connected.value }
        }
    }
}
