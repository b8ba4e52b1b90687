/*
 * Keeps one mutable entry per sender callsign, created or updated by record() for each packet and
 * read back as sorted or filtered snapshots by getAll, search and getHistory. Each entry holds
 * counters, sticky capability flags, the last known position and a packet history capped at 500.
 * Listeners are called synchronously after record, remove and clear, but not after loadFromFile.
 * saveToFile writes a compact JSON array with short keys, and loadFromFile parses it with Gson,
 * merging into the map and dropping stations last heard more than seven days ago.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

// Tracks all stations heard this session, with persistence across sessions.
// Records callsign, first/last seen, count, packet types, and source.
object HeardLog {

    /**
     * Keys are the callsign exactly as received, so callsigns differing only in letter case become
     * separate entries.
     */
    private val store = ConcurrentHashMap<String, HeardEntry>()
    /**
     * Callbacks run on whichever thread called record, remove or clear, before that call returns.
     */
    val listeners = mutableListOf<() -> Unit>()

    /**
     * Read only by sessionDurationMins; clear() does not reset it.
     */
    private var sessionStart = Instant.now()

    /**
     * ZoneId.systemDefault() is read once when the object initialises, so a later device time zone
     * change is not reflected.
     */
    private val timeFmt     = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    private val dateFmt     = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())
    private val timestampFmt = DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yy").withZone(ZoneId.systemDefault())

    fun formatTime(instant: Instant): String = timeFmt.format(instant)
    fun formatDateTime(instant: Instant): String = dateFmt.format(instant)
    fun formatTimestamp(instant: Instant): String = timestampFmt.format(instant)

    fun record(packet: AprsPacket, source: PacketSource = PacketSource.UNKNOWN) {
        val now = Instant.now()
        val existing = store[packet.fromCall]
        if (existing == null) {
            val newEntry = HeardEntry(
                callsign    = packet.fromCall,
                firstHeard  = now,
                lastHeard   = now,
                packetCount = 1,
                bestType    = packet.type,
                lastComment = packet.comment,
                hasPosition = packet.position != null,
                hasWeather  = packet.weather != null,
                hasTelemetry = packet.type == PacketType.TELEMETRY,
                lastLat     = packet.position?.lat,
                lastLon     = packet.position?.lon,
                lastSource  = source
            )
            // A new entry starts with exactly this one packet, so no trimming is needed in this
            // branch.
            newEntry.packetHistory.addLast(packet)
            store[packet.fromCall] = newEntry
        } else {
            existing.lastHeard   = now
            existing.packetCount++
            existing.lastSource  = source
            existing.bestType    = bestType(existing.bestType, packet.type)
            // A blank comment keeps the previous non-blank one, so a station that once sent "QRV"
            // keeps it until a new non-blank comment arrives.
            existing.lastComment = packet.comment.takeIf { it.isNotBlank() }
                                   ?: existing.lastComment
            // Position and the has-flags are only ever set, never cleared, so an entry reflects
            // anything the station has sent at least once.
            if (packet.position != null) {
                existing.hasPosition = true
                existing.lastLat = packet.position.lat
                existing.lastLon = packet.position.lon
            }
            if (packet.weather != null)              existing.hasWeather   = true
            if (packet.type == PacketType.TELEMETRY) existing.hasTelemetry = true
            // Append to history, trimming to 500 packets per station
            existing.packetHistory.addLast(packet)
            // One packet is added per call, so this runs at most once in practice, e.g. 501
            // packets drop back to 500 by removing the oldest.
            while (existing.packetHistory.size > MAX_HISTORY_PER_STATION) {
                existing.packetHistory.removeFirst()
            }
        }
        listeners.forEach { it() }
    }

    fun remove(callsign: String) {
        store.remove(callsign)
        listeners.forEach { it() }
    }

    fun getAll(
        sortBy: SortBy = SortBy.LAST_HEARD,
        homeLat: Double = 0.0,
        homeLon: Double = 0.0
    ): List<HeardEntry> {
        // Copies the values first so the sort works on a fixed list while record() may still be
        // inserting.
        val entries = store.values.toList()
        return when (sortBy) {
            SortBy.LAST_HEARD  -> entries.sortedByDescending { it.lastHeard }
            SortBy.FIRST_HEARD -> entries.sortedBy { it.firstHeard }
            SortBy.CALLSIGN    -> entries.sortedBy { it.callsign }
            SortBy.COUNT       -> entries.sortedByDescending { it.packetCount }
            // Entries without coordinates score Double.MAX_VALUE and sort last; with the default
            // home of 0,0, distance is measured from latitude 0, longitude 0.
            SortBy.DISTANCE    -> entries.sortedBy { entry ->
                val lat = entry.lastLat ?: return@sortedBy Double.MAX_VALUE
                val lon = entry.lastLon ?: return@sortedBy Double.MAX_VALUE
                // Haversine distance in km
                val R = 6371.0
                val dLat = Math.toRadians(lat - homeLat)
                val dLon = Math.toRadians(lon - homeLon)
                val a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                    Math.cos(Math.toRadians(homeLat)) * Math.cos(Math.toRadians(lat)) *
                    Math.sin(dLon/2) * Math.sin(dLon/2)
                // A one-degree latitude difference at equal longitude gives 6371 × π/180 ≈ 111.2
                // km.
                R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))
            }
        }
    }

    /**
     * Results keep last-heard order, and matching is a case-insensitive substring test on callsign
     * or last comment, so an empty query returns every entry.
     */
    fun search(query: String, homeLat: Double = 0.0, homeLon: Double = 0.0): List<HeardEntry> =
        getAll(homeLat = homeLat, homeLon = homeLon).filter {
            it.callsign.contains(query, ignoreCase = true) ||
            it.lastComment.contains(query, ignoreCase = true)
        }

    /**
     * Returns a copy so callers can iterate while record() appends; an unknown callsign yields an
     * empty list.
     */
    fun getHistory(callsign: String): List<AprsPacket> =
        store[callsign]?.packetHistory?.toList() ?: emptyList()

    fun clear() { store.clear(); listeners.forEach { it() } }

    fun startNewSession() { sessionStart = Instant.now() }

    /**
     * toMinutes truncates, so 89 seconds reports 1.
     */
    fun sessionDurationMins(): Long =
        Duration.between(sessionStart, Instant.now()).toMinutes()

    fun count() = store.size

    private const val MAX_HISTORY_PER_STATION = 500

    // ── Persistence ──────────────────────────────────────────────────────────
    // Saved to filesDir/heard_log.json — survives app restart.
    // Written as hand-rolled JSON; read back with Gson.

    fun loadFromFile(ctx: Context) {
        try {
            val file = ctx.filesDir.resolve("heard_log.json")
            // With no file the map is left as it was; loaded records overwrite any existing entry
            // with the same callsign.
            if (!file.exists()) return
            val json = file.readText()
            // Gson maps JSON numbers into a Map<String, Any> as Double, which is why the numeric
            // fields below are cast to Double and then converted.
            val listType = object : TypeToken<List<Map<String, Any>>>() {}.type
            val list: List<Map<String, Any>> = Gson().fromJson(json, listType) ?: return
            // 7 × 86400 = 604800 seconds, measured against the saved last-heard time.
            val cutoff = Instant.now().minusSeconds(7 * 86400L)   // keep last 7 days only
            for (rec in list) {
                // A malformed record is skipped without aborting the remaining ones.
                try {
                    val cs = rec["cs"] as? String ?: continue
                    val lh = (rec["lh"] as? Double)?.toLong()?.let { Instant.ofEpochSecond(it) }
                        ?: continue
                    if (lh.isBefore(cutoff)) continue
                    // A missing first-heard time falls back to last-heard, a missing count to 1,
                    // and unrecognised enum names to UNKNOWN.
                    val fh  = (rec["fh"] as? Double)?.toLong()?.let { Instant.ofEpochSecond(it) } ?: lh
                    val pc  = (rec["pc"] as? Double)?.toInt() ?: 1
                    val bt  = try { PacketType.valueOf(rec["bt"] as? String ?: "UNKNOWN") }
                              catch (_: Exception) { PacketType.UNKNOWN }
                    val src = try { PacketSource.valueOf(rec["src"] as? String ?: "UNKNOWN") }
                              catch (_: Exception) { PacketSource.UNKNOWN }
                    // No packet history is saved or passed here, so reloaded stations are rebuilt
                    // from summary fields only.
                    store[cs] = HeardEntry(
                        callsign    = cs,
                        firstHeard  = fh,
                        lastHeard   = lh,
                        packetCount = pc,
                        bestType    = bt,
                        lastComment = rec["lc"] as? String ?: "",
                        hasPosition = rec["hp"] as? Boolean ?: false,
                        hasWeather  = rec["hw"] as? Boolean ?: false,
                        hasTelemetry= rec["ht"] as? Boolean ?: false,
                        lastLat     = rec["lat"] as? Double,
                        lastLon     = rec["lon"] as? Double,
                        lastSource  = src
                    )
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    fun saveToFile(ctx: Context) {
        try {
            // Only the comment is escaped and truncated to 80 characters; callsign and enum names
            // are written as-is inside quotes.
            val sb = StringBuilder("[")
            var i = 0
            for (e in store.values) {
                // Puts a comma before every object except the first.
                if (i++ > 0) sb.append(",")
                sb.append("{")
                sb.append("\"cs\":\"${e.callsign}\",")
                sb.append("\"fh\":${e.firstHeard.epochSecond},")
                sb.append("\"lh\":${e.lastHeard.epochSecond},")
                sb.append("\"pc\":${e.packetCount},")
                sb.append("\"bt\":\"${e.bestType}\",")
                sb.append("\"lc\":\"${e.lastComment.take(80).replace("\\","\\\\").replace("\"","\\\"")}\",")
                sb.append("\"hp\":${e.hasPosition},")
                sb.append("\"hw\":${e.hasWeather},")
                sb.append("\"ht\":${e.hasTelemetry},")
                sb.append("\"src\":\"${e.lastSource}\"")
                // Coordinates are omitted when null, which the loader reads back as null through
                // its as? Double casts.
                if (e.lastLat != null) sb.append(",\"lat\":${e.lastLat}")
                if (e.lastLon != null) sb.append(",\"lon\":${e.lastLon}")
                sb.append("}")
            }
            sb.append("]")
            // Replaces the whole file each time, so it always holds just the current map.
            ctx.filesDir.resolve("heard_log.json").writeText(sb.toString())
        } catch (_: Exception) {}
    }

    private fun bestType(existing: PacketType, incoming: PacketType): PacketType {
        // POSITION ranks highest, so once a station has sent one its best type no longer changes.
        val rank = mapOf(
            PacketType.POSITION  to 5,
            PacketType.WEATHER   to 4,
            PacketType.TELEMETRY to 3,
            PacketType.MESSAGE   to 2,
            PacketType.STATUS    to 1
        )
        // Unranked types score 0. Only a higher rank replaces the existing type: WEATHER (4)
        // followed by STATUS (1) stays WEATHER, and a tie keeps the existing type too.
        return if ((rank[incoming] ?: 0) > (rank[existing] ?: 0)) incoming else existing
    }

    enum class SortBy { LAST_HEARD, FIRST_HEARD, CALLSIGN, COUNT, DISTANCE }
}
