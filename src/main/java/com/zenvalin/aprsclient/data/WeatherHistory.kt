/*
 * Keeps a per-callsign history of weather readings in a shared singleton and saves the last 30
 * days to a JSON file in the app's files directory. record stamps each WeatherData and appends it
 * to that station's deque, keeping the newest 9000. The read methods return copies or single
 * elements of those deques. checkThresholds is separate from record and only reports through
 * onThresholdExceeded. saveToFile writes hand-built JSON and loadFromFile parses it with regular
 * expressions, so both must agree on the short field keys.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import com.zenvalin.aprsclient.AppLogger
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object WeatherHistory {

    // Thread-safe storage, keyed by callsign
    private val store = ConcurrentHashMap<String, ArrayDeque<WeatherReading>>()

    // Maximum readings per station
    private const val MAX_PER_STATION = 9000

    // Optional callback fired when a threshold is exceeded
    var onThresholdExceeded: ((callsign: String, message: String) -> Unit)? = null

    // ── Write ──────────────────────────────────────────────────────

    fun record(callsign: String, wx: WeatherData) {
        // The reading gets the time of recording, not any time from the report, and the integer
        // temperature and wind values become Double.
        val reading = WeatherReading(
            time = Instant.now(),
            tempF = wx.tempF?.toDouble(),
            windSpeedMph = wx.windSpeedMph?.toDouble(),
            windGustMph = wx.windGustMph?.toDouble(),
            windDirDeg = wx.windDirDeg,
            humidity = wx.humidity,
            pressureMbar = wx.baroPressureMbar,
            rainfallHour = wx.rainfallLastHour
        )
        // getOrPut creates the deque on a station's first reading, and readings stay oldest first.
        val deque = store.getOrPut(callsign) { ArrayDeque() }
        // When the 9001st reading arrives, the loop below drops the oldest, so the deque holds
        // exactly 9000.
        deque.addLast(reading)
        // Trim oldest if over limit
        while (deque.size > MAX_PER_STATION) deque.removeFirst()
    }

    // Check thresholds and fire callbacks; true when one was exceeded
    fun checkThresholds(
        callsign: String,
        wx: WeatherData,
        windThreshMph: Int,    // 0 = disabled
        tempLowF: Int          // -999 = disabled
    ): Boolean {
        var exceeded = false
        // Fires when speed is at or above the threshold; for example, threshold 30 and 35 mph
        // gives "Wind 35 mph at CALL". A threshold of 0 or less, or a missing speed, never fires.
        if (windThreshMph > 0 && wx.windSpeedMph != null && wx.windSpeedMph >= windThreshMph) {
            val msg = String.format("Wind %.0f mph at %s", wx.windSpeedMph.toDouble(), callsign)
            onThresholdExceeded?.invoke(callsign, msg)
            exceeded = true
        }
        // Fires at or below tempLowF, so with 32 a reading of 32 fires; both checks run
        // independently, so one call can invoke the callback twice.
        if (tempLowF > -999 && wx.tempF != null && wx.tempF <= tempLowF) {
            val msg = String.format("Temp %.1f°F at %s", wx.tempF.toDouble(), callsign)
            onThresholdExceeded?.invoke(callsign, msg)
            exceeded = true
        }
        return exceeded
    }

    // ── Read ───────────────────────────────────────────────────────

    fun getHistory(callsign: String): List<WeatherReading> =
        store[callsign]?.toList() ?: emptyList()

    // Get readings within the last N seconds
    fun getRecent(callsign: String, seconds: Long): List<WeatherReading> {
        val cutoff = Instant.now().minusSeconds(seconds)
        // The cutoff is inclusive, and an unknown callsign gives an empty list.
        return store[callsign]?.filter { it.time >= cutoff } ?: emptyList()
    }

    fun getLatest(callsign: String): WeatherReading? =
        store[callsign]?.lastOrNull()

    /**
     * toSet returns a separate set, so later record or clear calls don't change it.
     */
    fun getStationsWithHistory(): Set<String> = store.keys.toSet()

    /**
     * False both for an unknown callsign and for an empty deque.
     */
    fun hasHistory(callsign: String): Boolean =
        !store[callsign].isNullOrEmpty()

    fun clear(callsign: String) { store.remove(callsign) }
    fun clearAll() { store.clear() }

    fun allCallsigns(): Set<String> = store.keys.toSet()

    // ── Persistence ────────────────────────────────────────────────
    // Saves and loads the last 30 days

    private const val FILENAME = "weather_history.json"

    fun saveToFile(ctx: Context) {
        try {
            // 30 days in seconds: 30 × 24 × 3600 = 2,592,000.
            val cutoff = Instant.now().minusSeconds(30 * 24 * 3600L)
            val json = buildString {
                append("{")
                var firstStation = true
                store.entries.forEach { (call, readings) ->
                    val recent = readings.filter { it.time >= cutoff }
                    // Stations with no reading in the window are left out, so commas are placed by
                    // the firstStation flag rather than by position.
                    if (recent.isEmpty()) return@forEach
                    if (!firstStation) append(",")
                    firstStation = false
                    // Quotes are stripped so the key can't end the JSON string early; nothing else
                    // is escaped.
                    append("\"${call.replace("\"", "")}\":[")
                    recent.forEachIndexed { i, r ->
                        if (i > 0) append(",")
                        // Each entry holds the epoch-second time and only the non-null fields,
                        // under the keys loadFromFile reads back.
                        append("{\"t\":${r.time.epochSecond}")
                        r.tempF?.let { append(",\"tf\":$it") }
                        r.windSpeedMph?.let { append(",\"ws\":$it") }
                        r.windGustMph?.let { append(",\"wg\":$it") }
                        r.windDirDeg?.let { append(",\"wd\":$it") }
                        r.humidity?.let { append(",\"h\":$it") }
                        r.pressureMbar?.let { append(",\"p\":$it") }
                        r.rainfallHour?.let { append(",\"r\":$it") }
                        append("}")
                    }
                    append("]")
                }
                append("}")
            }
            // writeText replaces any earlier file; exceptions are only logged, so callers get no
            // failure signal.
            File(ctx.filesDir, FILENAME).writeText(json)
            AppLogger.d("WeatherHistory", "Saved ${store.size} stations to file")
        } catch (e: Exception) {
            AppLogger.e("WeatherHistory", "Save failed: ${e.message}")
        }
    }

    fun loadFromFile(ctx: Context) {
        try {
            val file = File(ctx.filesDir, FILENAME)
            if (!file.exists()) return
            val cutoff = Instant.now().minusSeconds(30 * 24 * 3600L)
            val json = file.readText()
            // Simple parser — parse {"CALL":[{entry},...], ...}
            val callPattern = Regex("\"([A-Z0-9\\-]+)\":\\[")
            val entryPattern = Regex("\\{([^}]+)\\}")
            // Values match only runs of digits, dots and minus signs.
            val fieldPattern = Regex("\"(\\w+)\":([\\d.\\-]+)")
            var totalLoaded = 0
            callPattern.findAll(json).forEach { callMatch ->
                val call = callMatch.groupValues[1]
                val startIdx = callMatch.range.last + 1
                // A station's segment runs from after its bracket to the next station key, or to
                // the end of the text.
                val endIdx = callPattern.find(json, startIdx)?.range?.first ?: json.length
                val segment = json.substring(startIdx, endIdx)
                entryPattern.findAll(segment).forEach { entryMatch ->
                    val fields = fieldPattern.findAll(entryMatch.groupValues[1])
                        .associate { it.groupValues[1] to it.groupValues[2] }
                    // Entries without a parsable t are skipped, as are those older than the
                    // cutoff.
                    val epochSec = fields["t"]?.toLongOrNull() ?: return@forEach
                    val time = Instant.ofEpochSecond(epochSec)
                    if (time < cutoff) return@forEach
                    val reading = WeatherReading(
                        time = time,
                        tempF = fields["tf"]?.toDoubleOrNull(),
                        windSpeedMph = fields["ws"]?.toDoubleOrNull(),
                        windGustMph = fields["wg"]?.toDoubleOrNull(),
                        windDirDeg = fields["wd"]?.toIntOrNull(),
                        humidity = fields["h"]?.toIntOrNull(),
                        pressureMbar = fields["p"]?.toDoubleOrNull(),
                        rainfallHour = fields["r"]?.toDoubleOrNull()
                    )
                    // Readings are appended in file order to whatever the store already holds,
                    // without the trim that record applies.
                    store.getOrPut(call) { ArrayDeque() }.addLast(reading)
                    totalLoaded++
                }
            }
            AppLogger.d("WeatherHistory", "Loaded $totalLoaded readings for ${store.size} stations")
        } catch (e: Exception) {
            AppLogger.e("WeatherHistory", "Load failed: ${e.message}")
        }
    }
}
