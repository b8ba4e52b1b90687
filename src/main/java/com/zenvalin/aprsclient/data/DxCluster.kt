package com.zenvalin.aprsclient.data

import com.zenvalin.aprsclient.AppLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object DxCluster {
    /** Java bridge (FilterPredicate) for the removeIf test in addSpot. */
    @JvmStatic fun matchesFilter(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)

    private const val TAG = "DxCluster"

    private val _spots = MutableStateFlow<List<DxSpot>>(emptyList())
    val spots: StateFlow<List<DxSpot>> = _spots

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    // The open connection: closing it ends a blocked read, which cancelling the job cannot.
    private var link: Socket? = null

    fun connect(host: String = "dxfun.com", port: Int = 8000, callsign: String) {
        // Cancels any earlier session first, so only one reader coroutine ever updates the spot
        // list and the connection flag.
        disconnect()
        job = scope.launch {
            var socket: Socket? = null
            try {
                AppLogger.i(TAG, "Connecting to DX cluster $host:$port")
                socket = Socket(host, port)
                link = socket
                // The flag goes true as soon as the socket opens, before the callsign login is
                // sent.
                _connected.value = true

                val out = PrintWriter(socket.getOutputStream(), true)
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))

                delay(1000)
                out.println(callsign)
                out.println("set/dx")

                while (isActive) {
                    // A null line means the server closed the stream. The loop ends and the
                    // finally block clears the flag.
                    val line = reader.readLine() ?: break
                    parseDxSpot(line)?.let { spot ->
                        addSpot(spot)
                    }
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "DX cluster error: ${e.message}")
            } finally {
                // This runs on error, on end of stream and on cancellation alike: the socket (and
                // its streams) is closed, and the flag cleared while it is still the open
                // connection, so a reader that ends after a reconnect leaves the new session alone.
                runCatching { socket?.close() }
                if (link === socket) _connected.value = false
            }
        }
    }

    fun disconnect() {
        job?.cancel()
        job = null
        runCatching { link?.close() }
        link = null
        // Cleared here at once rather than waiting for the cancelled job's finally block.
        _connected.value = false
    }

    fun clearSpots() { _spots.value = emptyList() }

    private fun addSpot(spot: DxSpot) {
        // A new list is built and assigned so that collectors of the StateFlow see a changed
        // value.
        val current = _spots.value.toMutableList()
        // Remove duplicates (same call + freq)
        current.removeIf { it.dxCall == spot.dxCall && it.freq == spot.freq }
        current.add(0, spot)
        // Spots are added one at a time, so dropping the single oldest entry keeps the list at 200
        // or fewer.
        if (current.size > 200) current.removeAt(current.size - 1)
        _spots.value = current
    }

    private fun parseDxSpot(line: String): DxSpot? {
        // DX spot format: "DX de <spotter>:   <freq>  <dx call>  <comment...>"
        if (!line.startsWith("DX de ")) return null
        return try {
            // For example, "DX de S:  14025.0  D  CW up" gives spotter "S", freq 14025.0, call "D"
            // and comment "CW up". With no colon after "DX de ", indexOf returns -1, substring
            // throws, and null is returned.
            val de = line.substring(6, line.indexOf(':', 6)).trim()
            val rest = line.substring(line.indexOf(':', 6) + 1).trim()
            val parts = rest.split(Regex("\\s+"), limit = 3)
            val freq = parts[0].toDoubleOrNull() ?: return null
            // A missing call becomes an empty string, and the spot is still kept.
            val call = parts.getOrElse(1) { "" }
            val comment = parts.getOrElse(2) { "" }.trim()
            DxSpot(dxCall = call, freq = freq, spotter = de, comment = comment)
        } catch (e: Exception) { null }
    }
}
