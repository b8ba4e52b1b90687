package com.zenvalin.aprsclient.data

import android.app.Application
import com.zenvalin.aprsclient.testing.Direwolf
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
        private lateinit var dw: Direwolf

        @JvmStatic @BeforeClass fun startDirewolf() { dw = Direwolf() }

        @JvmStatic @AfterClass fun stopDirewolf() = dw.close()
    }

    private val heard = "N0CALL-9>APZGJJ,WIDE1-1:!5309.00N/00059.64W>test one"

    @Test
    fun kissFramesBothWays() = runBlocking {
        KissTnc.connect("127.0.0.1", dw.kissPort)
        dw.waitFor("KISS connect") { KissTnc.connected.value }
        val rx = withTimeout(15_000) { KissTnc.packets.onSubscription { dw.play(heard, decoded = false) }.first() }
        assertEquals(heard, rx)

        KissTnc.sendFrame(":N0CALL-1 :hello via kiss{1", from = "N0CALL-9", path = "WIDE1-1,WIDE2-1")
        dw.waitFor("KISS TX") { dw.log.contains("N0CALL-9>APZGJJ,WIDE1-1,WIDE2-1::N0CALL-1 :hello via kiss{1") }
        KissTnc.disconnect()
    }

    @Test
    fun kissLinkThatBeginsMidFrame() = runBlocking {
        ServerSocket(0).use { server ->
            KissTnc.connect("127.0.0.1", server.localPort)
            server.accept().use { link ->
                val frame = KissTnc.buildKissFrame(KissTnc.buildAx25Frame(heard.substringAfter(':'), "N0CALL-9", "WIDE1-1"))
                // The first bytes the app gets are the last of a frame.
                val rx = withTimeout(5_000) { KissTnc.packets.onSubscription { link.getOutputStream().write(frame.copyOfRange(20, frame.size) + frame) }.first() }
                assertEquals(heard, rx)
            }
            KissTnc.disconnect()
        }
    }

    @Test
    fun agwFramesBothWaysEachPacketOnce() = runBlocking {
        AgwInterface.connect("127.0.0.1", dw.agwPort)
        dw.waitFor("AGW connect") { AgwInterface.connected.value }
        // direwolf attaches a new AGW client's settings ('k') only after a moment.
        Thread.sleep(2_000)
        val first = withTimeout(15_000) { AgwInterface.packets.onSubscription { dw.play(heard, decoded = false) }.first() }
        // A second (monitor) copy of the same packet would arrive right behind the first.
        val extra = withTimeoutOrNull(2_000) { AgwInterface.packets.first() }
        assertEquals(heard, first)
        assertNull(extra)

        AgwInterface.sendAprs(":N0CALL-1 :hello via agw{2", callFrom = "N0CALL-9", path = "WIDE1-1,WIDE2-1")
        dw.waitFor("AGW TX") { dw.log.contains("N0CALL-9>APZGJJ,WIDE1-1,WIDE2-1::N0CALL-1 :hello via agw{2") }
        assertTrue(!dw.log.contains("Failed to create frame"))
        AgwInterface.disconnect()
    }

    @Test
    fun droppedTncLinkClearsConnected() {
        ServerSocket(0).use { server ->
            KissTnc.connect("127.0.0.1", server.localPort)
            AgwInterface.connect("127.0.0.1", server.localPort)
            val links = List(2) { server.accept() }
            dw.waitFor("links up") { KissTnc.connected.value && AgwInterface.connected.value }
            // The TNC ends its stream; the app then closes its end too.
            links.forEach { it.shutdownOutput() }
            dw.waitFor("links dropped") { !KissTnc.connected.value && !AgwInterface.connected.value }
            links.forEach { it.use { link -> link.soTimeout = 5_000; link.getInputStream().readBytes() } }
        }
    }

    @Test
    fun disconnectClosesTheTncLinksAndAReconnectOutlivesTheOldReaders() {
        ServerSocket(0).use { server ->
            // The KISS link, then the AGW link.
            fun open(): List<Socket> {
                KissTnc.connect("127.0.0.1", server.localPort)
                val kiss = server.accept()
                AgwInterface.connect("127.0.0.1", server.localPort)
                return listOf(kiss, server.accept()).also { dw.waitFor("links up") { KissTnc.connected.value && AgwInterface.connected.value } }
            }
            // Disconnect closes each link (the TNC reads to its end), which ends the blocked read.
            val first = open()
            KissTnc.disconnect(); AgwInterface.disconnect()
            first.forEach { it.use { link -> link.soTimeout = 5_000; link.getInputStream().readBytes() } }

            // The old readers are still busy with a frame (a slow debug log) when the links are opened again.
            val busy = CountDownLatch(2)
            val release = CountDownLatch(1)
            val hold: (String) -> Unit = { busy.countDown(); release.await() }
            KissTnc.onRawDebug = hold; AgwInterface.onRawDebug = hold
            val old = open()
            old[0].getOutputStream().write(KissTnc.buildKissFrame(KissTnc.buildAx25Frame("!5309.00N/00059.64W>busy", "N0CALL-9", "")))
            old[1].getOutputStream().write(ByteArray(36).also { it[4] = 'U'.code.toByte() })  // an AGW 'U' frame, no data
            val held = busy.await(5, TimeUnit.SECONDS)
            KissTnc.onRawDebug = null; AgwInterface.onRawDebug = null
            assertTrue(held)
            val new = open()
            release.countDown()
            Thread.sleep(500)
            assertTrue(KissTnc.connected.value && AgwInterface.connected.value)
            (old + new).forEach { it.close() }
            KissTnc.disconnect(); AgwInterface.disconnect()
        }
    }
}
