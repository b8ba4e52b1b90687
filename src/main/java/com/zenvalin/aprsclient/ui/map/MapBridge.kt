/*
 * Connects a WebView map page to the app in both directions. JavaScript calls into the annotated
 * methods are reposted to the main looper and handed to the callback properties or shown as a
 * toast. Station data goes the other way as script strings built by pushAll and sent through eval.
 * Scripts sent before the page reports ready wait in a capped queue. postReady marks the bridge
 * ready, flushes that queue, sets home, view and filter circle, and pushes the current stations
 * and own beacon points. After that, station map emissions are throttled and pushed.
 */
package com.zenvalin.aprsclient.ui.map

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Suppress("unused")
class MapBridge(
    private val webView: WebView,
    private val viewModel: MainViewModel,
    private val owner: LifecycleOwner
) {
    /**
     * Receives the page's JSON text unchanged; nothing here parses it.
     */
    var onRepeaterClick:  ((String) -> Unit)? = null
    /**
     * Gets latitude, longitude and the distance label the page sends with a long press.
     */
    var onMapLongPress:   ((Double, Double, String) -> Unit)? = null

    // ── Map moved callback ────────────────────────────────────────────────────
    var onMapMoved:    ((Double, Double, Int) -> Unit)? = null
    /**
     * Called with a callsign for marker clicks, info clicks and home clicks.
     */
    var onStation: ((String) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    private val fmt = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    /**
     * Stays false until postReady runs. While false, eval queues scripts, the collector drops
     * emissions and upsertSingle returns early.
     */
    private var ready = false
    /**
     * Starts at 0, so the first push computes a negative delay and does not wait.
     */
    private var lastPushMs = 0L
    // The calls drawn on the page since its last clearAll
    private val onPage = mutableSetOf<String>()

    // ── Pending eval queue — holds JS calls until onMapReady fires ─────────
    private val pendingEvals = ArrayDeque<String>()

    init {
        owner.lifecycleScope.launch {

            // Emissions that arrive before ready are dropped, not queued. postReady pushes
            // stationMap.value itself instead.
            viewModel.stationMap.collectLatest { map ->
                if (!ready) return@collectLatest
                // Emissions within 1500 ms of the last push wait out the rest of that time; only the
                // newest station map is then pushed.
                delay(lastPushMs + 1500 - System.currentTimeMillis())
                // Example: last push at 10000 ms, emission at 10600 ms gives a delay of 900 ms, so
                // this push is stamped at about 11500 ms.
                lastPushMs = System.currentTimeMillis()
                // Stations gone from the station map are removed by redrawing the page from it.
                if (!map.keys.containsAll(onPage)) { eval("clearAll();"); onPage.clear() }
                // Stations still on the page are sent again through upsertStation. After a
                // clearAll, every station in the map is drawn again.
                pushAll(map.values.toList())
            }
        }
    }

    @JavascriptInterface
    fun onMapReady() {
        // JavascriptInterface methods are called on a WebView background thread, so the work is
        // posted to the main looper.
        main.post { postReady(this) }
    }

    @JavascriptInterface
    fun onMapMoved(lat: Double, lon: Double, zoom: Int): Boolean = main.post {
        onMapMoved?.invoke(lat, lon, zoom)
    }

    @JavascriptInterface
    fun onMarkerClick(call: String): Boolean = main.post { postMarkerClick(this, call) }

    @JavascriptInterface
    fun onInfoClick(call: String): Boolean = main.post { postInfoClick(this, call) }

    @JavascriptInterface
    fun onHomeClick(): Boolean = main.post { postHomeClick(this) }

    @JavascriptInterface
    fun onMeasureResult(label: String): Boolean = main.post { postMeasureResult(this, label) }

    @JavascriptInterface
    fun onStatusMsg(msg: String) { /* the page's status messages are not shown */ }

    @JavascriptInterface
    fun onRepeaterClickJson(json: String) { main.post { postRepeaterClick(this, json) } }

    @JavascriptInterface
    fun onMapLongPress(lat: Double, lon: Double, distInfo: String = ""): Boolean =
        main.post { postMapLongPress(this, lat, lon, distInfo) }

    // ── Push stations to map ──────────────────────────────────────────────────

    private fun pushAll(packets: List<AprsPacket>) {
        // Settings are read once, so every packet in one batch uses the same home point and unit.
        val settings = viewModel.settings.value
        val filter = settings.filter
        val homeLat = filter.centerLat
        val homeLon = filter.centerLon
        val miles = settings.distanceUnit == DistanceUnit.MILES

        packets.forEach { pkt ->
            val pos = pkt.position ?: return@forEach
            // Recorded so the next station map emission can tell whether a drawn station has gone.
            onPage += pkt.fromCall
            val cs = pkt.courseSpeed

            val distKm = AprsParser.distanceKm(homeLat, homeLon, pos.lat, pos.lon)
            // Example: 10 km becomes 6.2137 and is shown as "6.2 mi".
            val distInUnit = if (miles) distKm * 0.621371 else distKm
            val distStr = "%.1f ${if (miles) "mi" else "km"}".format(distInUnit)
            val bearing = AprsParser.bearingDeg(homeLat, homeLon, pos.lat, pos.lon)
            // Example: a bearing of 135.7 becomes "135° SE", because toInt truncates.
            val bearStr = "${bearing.toInt()}° ${bearingName(bearing)}"
            // A packet counts as weather if it has parsed weather data or its type is named
            // WEATHER.
            val hasWeather = pkt.weather != null || pkt.type.name == "WEATHER"

            eval(buildString {
                // Strings go through jsQuote, while coordinates and numbers are inserted as bare
                // literals.
                append("upsertStation({call:${jsQuote(pkt.fromCall)},lat:${pos.lat},lon:${pos.lon},")
                append("type:${jsQuote(pkt.type.name)},comment:${jsQuote(pkt.comment)},")
                // Uses '>' when the packet has no symbol.
                append("symbol_code:${jsQuote(pkt.symbol?.code?.toString() ?: ">")},")
                append(" hasWeather:$hasWeather,")
                append("course:${cs?.courseDeg ?: 0},")
                append("speed:'${"%.1f".format(cs?.speedKnots ?: 0.0)}',")
                // Altitude is a whole number of feet, or an empty string when absent.
                append("alt:'${pkt.altitudeFt?.toInt() ?: ""}',")
                append("dist:${jsQuote(distStr)},bear:${jsQuote(bearStr)},")
                append("timestamp:${jsQuote(fmt.format(pkt.timestamp))}})")
                append(";")
            })
        }
    }

    /**
     * Each sector is 45° wide and centred on its point. For example, 350 gives N and 22.5 gives
     * NE.
     */
    private fun bearingName(deg: Double): String = when {
        deg < 22.5 || deg >= 337.5 -> "N"
        deg < 67.5  -> "NE"
        deg < 112.5 -> "E"
        deg < 157.5 -> "SE"
        deg < 202.5 -> "S"
        deg < 247.5 -> "SW"
        deg < 292.5 -> "W"
        else        -> "NW"
    }

    /**
     * Safe to call from any thread. The queue is locked, and scripts reach the WebView only on the
     * main looper.
     */
    private fun eval(js: String) {
        if (ready) {
            // Post to main thread — evaluateJavascript must be called from UI thread
            // but eval() itself may be called from any thread (e.g. coroutine dispatchers)
            main.post { postScript(this, js) }
        } else {
            // Queue until onMapReady fires
            synchronized(pendingEvals) {
                pendingEvals.addLast(js)
                // When more than 500 scripts are queued, the oldest is dropped first.
                if (pendingEvals.size > 500) pendingEvals.removeFirst()
            }
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled. Example:
     * it's becomes 'it\'s'.
     */
    private fun jsQuote(s: String) =
        "'${s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")}'"

    fun upsertSingle(p: AprsPacket) {
        // Before ready, the packet is dropped rather than queued.
        if (!ready) return
        pushAll(listOf(p))
    }

    fun goHome() {
        val f = viewModel.settings.value.filter
        // Uses the same zoom of 10 as postReady.
        eval("setView(${f.centerLat},${f.centerLon},10);")
        eval("setFilterCircle(${f.centerLat},${f.centerLon},${f.rangeKm});")
    }

    fun toggleLabels() { eval("toggleLabels();") }

    fun replayStations(packets: List<AprsPacket>) {
        // Has no ready check, so before ready its scripts go into the pending queue.
        pushAll(packets)
    }

    // The main.post bodies, also run by the Java Runnables MapBridgeAction and MapBridgeTask.
    companion object {
        @JvmStatic fun postReady(bridge: MapBridge): Unit = with(bridge) {
            // Set before the flush so the evals below are posted rather than queued. They run
            // after this method returns, after the flushed scripts.
            ready = true
            // Flush any queued evals
            synchronized(pendingEvals) {
                pendingEvals.forEach { js -> webView.evaluateJavascript(js, null) }
                pendingEvals.clear()
            }
            val filter = viewModel.settings.value.filter
            // Example: a callsign of abc with ssid 7 gives "ABC-7", while ssid 0 gives "ABC".
            val ownCallDisplay = with(viewModel.settings.value) { if (ssid == 0) myCallsign.uppercase() else "${myCallsign.uppercase()}-$ssid" }
            eval("setHome(${filter.centerLat},${filter.centerLon},${jsQuote(ownCallDisplay)},${jsQuote(viewModel.settings.value.beaconSymbol)});")
            eval("setView(${filter.centerLat},${filter.centerLon},10);")
            eval("setFilterCircle(${filter.centerLat},${filter.centerLon},${filter.rangeKm});")
            // Push existing stations immediately so map isn't empty
            pushAll(viewModel.stationMap.value.values.toList())
            // Restore own beacon dots from received packets with a position
            val ownCallUp = viewModel.settings.value.myCallsign.uppercase()
            // Matches any sender whose callsign contains the own call, SSID variants included.
            // Sorting oldest first adds the dots in time order.
            viewModel.packets.value
                .filter { it.fromCall.uppercase().contains(ownCallUp) && it.position != null }
                .sortedBy { it.timestamp }
                .forEach { pkt ->
                    val pos = pkt.position ?: return@forEach
                    eval("addOwnBeacon(${pos.lat},${pos.lon});")
                }
            eval("setDistanceUnit(${viewModel.settings.value.distanceUnit == DistanceUnit.MILES});")
            // Restore historical track points
            com.zenvalin.aprsclient.data.TrackLog.points.forEach { tp ->
                eval("addOwnBeacon(${tp.lat},${tp.lon});")
            }
        }

        /**
         * Sends the same formatted own call as postReady to onStation.
         */
        @JvmStatic fun postHomeClick(bridge: MapBridge): Unit = with(bridge) {
            val myCall = viewModel.settings.value.let { s ->
                if (s.ssid == 0) s.myCallsign.uppercase() else "${s.myCallsign.uppercase()}-${s.ssid}"
            }
            onStation?.invoke(myCall)
        }

        @JvmStatic fun postMarkerClick(bridge: MapBridge, call: String) { bridge.onStation?.invoke(call) }

        /**
         * Info clicks and marker clicks both lead to onStation.
         */
        @JvmStatic fun postInfoClick(bridge: MapBridge, call: String) { bridge.onStation?.invoke(call) }

        @JvmStatic fun postMeasureResult(bridge: MapBridge, label: String) {
            // Uses the application context from the view model, so the toast does not depend on an
            // activity.
            android.widget.Toast.makeText(
                bridge.viewModel.getApplication(), "📏 $label", android.widget.Toast.LENGTH_LONG
            ).show()
        }

        @JvmStatic fun postRepeaterClick(bridge: MapBridge, json: String) { bridge.onRepeaterClick?.invoke(json) }

        /**
         * The null callback means the script's result is discarded.
         */
        @JvmStatic fun postScript(bridge: MapBridge, js: String) { bridge.webView.evaluateJavascript(js, null) }

        @JvmStatic fun postMapLongPress(bridge: MapBridge, lat: Double, lon: Double, label: String) {
            bridge.onMapLongPress?.invoke(lat, lon, label)
        }
    }
}
