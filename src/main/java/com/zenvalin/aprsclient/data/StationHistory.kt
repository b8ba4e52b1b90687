package com.zenvalin.aprsclient.data

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Singleton that stores position history for all stations seen in this session.
 * Each station keeps up to MAX_PER_STATION position records.
 * Not persisted — cleared on app restart.
 */
object StationHistory {

    private const val MAX_PER_STATION = 500

    // callsign -> list of position records in arrival order
    private val store = ConcurrentHashMap<String, ArrayDeque<PositionRecord>>()

    /** Record a new position packet for a station. */
    fun record(
        callsign: String,
        lat: Double,
        lon: Double,
        comment: String = "",
        speedKnots: Int? = null,
        courseDeg: Int? = null
    ) {
        val rec = PositionRecord(lat, lon, Instant.now(), comment, speedKnots, courseDeg)
        val deque = store.getOrPut(callsign) { ArrayDeque() }
        // Don't add duplicate positions (within ~10m of the same point)
        val last = deque.lastOrNull()
        // 0.0001 degrees is about 11 m of latitude, and less east-west away from the equator. Only
        // the latest record is compared, so a station returning to an earlier spot is still
        // recorded.
        if (last != null && abs(last.lat - lat) < 0.0001 && abs(last.lon - lon) < 0.0001) return
        deque.addLast(rec)
        // The oldest records go first, so at most 500 of the newest points remain.
        while (deque.size > MAX_PER_STATION) deque.removeFirst()
    }

    /** Get full history for a station as a copy list. */
    fun getHistory(callsign: String): List<PositionRecord> =
        store[callsign]?.toList() ?: emptyList()

    /** List all known callsigns with history. */
    fun getAllCallsigns(): Set<String> = store.keys.toSet()

    /** Clear history for a single station. */
    fun clear(callsign: String) { store.remove(callsign) }

    /** Clear all history. */
    fun clearAll() { store.clear() }

    /**
     * Serialise a station's track as a compact JSON array.
     * Format: [{"lat":51.5,"lon":-0.1,"t":1234567890},...]
     */
    fun toJson(callsign: String, limitPoints: Int = 100): String {
        val records = store[callsign]?.toList() ?: return "[]"
        // This keeps the newest points. With 500 stored and the default limit, only the last 100
        // are written. A negative limit throws.
        val subset  = records.takeLast(limitPoints)
        val sb = StringBuilder("[")
        subset.forEachIndexed { i, r ->
            if (i > 0) sb.append(",")
            // Times are in whole epoch seconds and record when the packet arrived, not the
            // station's own timestamp.
            sb.append("{\"lat\":${r.lat},\"lon\":${r.lon},\"t\":${r.time.epochSecond}}")
        }
        sb.append("]")
        return sb.toString()
    }
}
