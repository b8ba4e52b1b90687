/*
 * Records track points in memory only while recording is on, keeps at most 10,000 by dropping the
 * oldest, and saves them as a compact JSON array in filesDir/track_log.json. startRecording clears
 * the deque and stamps the session start, and addPoint ignores calls until then. saveToFile and
 * loadFromFile share the short keys t, la, lo, a, s, c and src, and loadFromFile appends to any
 * points already held. totalDistanceKm sums legs over a snapshot, and exportGpx writes every point
 * as one GPX 1.1 track segment.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * GPS track recorder.
 * Accumulates [TrackPoint]s while recording is active.
 * Exports to GPX format for sharing or import into other apps.
 */
object TrackLog {

    /**
     * A concurrent deque lets getPoints, saveToFile and exportGpx iterate while addPoint appends
     * at the tail and trims at the head.
     */
    val points = ConcurrentLinkedDeque<TrackPoint>()
    private var isRecording = false
    val recording: Boolean get() = isRecording
    /**
     * Read only by exportGpx as the metadata time; startRecording resets it.
     */
    private var sessionStart: Instant = Instant.now()

    private const val MAX_POINTS = 10_000   // maximum number of points kept

    /** Snapshot of the recorded points. */
    fun getPoints(): List<TrackPoint> = points.toList()

    fun startRecording() {
        isRecording = true
        sessionStart = Instant.now()
        points.clear()
    }

    fun stopRecording() { isRecording = false }

    fun addPoint(
        lat: Double,
        lon: Double,
        altM: Double?      = null,
        speedMph: Float?   = null,
        courseDeg: Float?  = null,
        source: String     = "GPS"
    ) {
        if (!isRecording) return
        val pt = TrackPoint(lat, lon, altM, speedMph, courseDeg, Instant.now(), source)
        // Oldest points leave from the front, so once 10,000 are held each new point evicts the
        // earliest one.
        points.addLast(pt)
        // Trim to cap
        while (points.size > MAX_POINTS) points.removeFirst()
    }

    /**
     * Without a context only memory is cleared; the saved file stays until saveToFile runs with an
     * empty deque and deletes it.
     */
    fun clear(ctx: Context? = null) {
        points.clear()
        ctx?.filesDir?.resolve("track_log.json")?.delete()
    }

    /** Save points to JSON in filesDir so they survive app restart. */
    fun saveToFile(ctx: Context) {
        try {
            // An empty deque deletes the file instead of writing an empty array, so a later
            // loadFromFile returns early.
            if (points.isEmpty()) { ctx.filesDir.resolve("track_log.json").delete(); return }
            val sb = StringBuilder("[")
            var first = true
            for (p in points) {
                if (!first) sb.append(",")
                first = false
                // Time is stored as whole epoch seconds, so sub-second precision is lost on
                // reload.
                sb.append("{\"t\":${p.time.epochSecond},\"la\":${p.lat},\"lo\":${p.lon}")
                if (p.altM != null) sb.append(",\"a\":${p.altM}")
                if (p.speedMph != null) sb.append(",\"s\":${p.speedMph}")
                if (p.courseDeg != null) sb.append(",\"c\":${p.courseDeg}")
                // Absent optional fields are omitted, e.g. {"t":1,"la":1.5,"lo":-2.0,"src":"GPS"}.
                sb.append(",\"src\":\"${p.source}\"}")
            }
            sb.append("]")
            ctx.filesDir.resolve("track_log.json").writeText(sb.toString())
        } catch (_: Exception) {}
    }

    /** Load previously saved points from JSON. */
    fun loadFromFile(ctx: Context) {
        try {
            val file = ctx.filesDir.resolve("track_log.json")
            if (!file.exists()) return
            val json = file.readText()
            // Minimal JSON array parse — match each {...} object
            val re = Regex("""\{([^}]+)\}""")
            // A value is either a number made of digits, dots, minus signs and an exponent's E
            // (-5.0E-4), or a quoted string. The quotes are trimmed below.
            val kvRe = Regex(""""(\w+)":([\d.\-E]+|"[^"]+")""")
            // Each brace-delimited object's inner text is scanned for key/value pairs into a fresh
            // map.
            for (match in re.findAll(json)) {
                val map = mutableMapOf<String, String>()
                for (kv in kvRe.findAll(match.groupValues[1])) {
                    map[kv.groupValues[1]] = kv.groupValues[2].trim('"')
                }
                // Objects missing t, la or lo, or with unparsable values, are skipped; optional
                // fields fall back to null and src to GPS.
                val t   = map["t"]?.toLongOrNull() ?: continue
                val la  = map["la"]?.toDoubleOrNull() ?: continue
                val lo  = map["lo"]?.toDoubleOrNull() ?: continue
                val a   = map["a"]?.toDoubleOrNull()
                val s   = map["s"]?.toFloatOrNull()
                val c   = map["c"]?.toFloatOrNull()
                val src = map["src"] ?: "GPS"
                points.addLast(TrackPoint(la, lo, a, s, c, Instant.ofEpochSecond(t), src))
            }
        } catch (_: Exception) {}
    }

    val size: Int get() = points.size

    fun totalDistanceKm(): Double {
        // Working on a snapshot keeps the indexed loop stable; n points give n-1 legs, so zero or
        // one point returns 0.0.
        val pts = points.toList()
        var total = 0.0
        for (i in 1 until pts.size) {
            total += AprsParser.distanceKm(
                pts[i-1].lat, pts[i-1].lon,
                pts[i].lat,   pts[i].lon
            )
        }
        return total
    }

    /** Export all recorded points as a GPX XML string. */
    fun exportGpx(name: String = "N0CALL Track"): String {
        // The formatter is pinned to UTC so the literal Z suffix is correct.
        val utcTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC)
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<gpx version="1.1" creator="N0CALL APRS Client" xmlns="http://www.topografix.com/GPX/1/1">""")
        // Only ampersands in the name are escaped.
        sb.appendLine("  <metadata><name>${name.replace("&","&amp;")}</name><time>${utcTimeFmt.format(sessionStart)}</time></metadata>")
        sb.appendLine("  <trk><name>${name.replace("&","&amp;")}</name><trkseg>")
        for (p in points) {
            // Locale.US keeps dots as decimal separators; coordinates round to six places, e.g.
            // 45.1234567 becomes 45.123457.
            sb.append("    <trkpt lat=\"%.6f\" lon=\"%.6f\">".format(Locale.US, p.lat, p.lon))
            if (p.altM != null) sb.append("<ele>%.1f</ele>".format(Locale.US, p.altM))
            sb.append("<time>${utcTimeFmt.format(p.time)}</time>")
            // The extensions element appears only when speed or course exists, holding whichever
            // is present, speed in mph as stored.
            if (p.speedMph != null || p.courseDeg != null) {
                sb.append("<extensions>")
                p.speedMph?.let  { sb.append("<speed>%.1f</speed>".format(Locale.US, it)) }
                p.courseDeg?.let { sb.append("<course>%.1f</course>".format(Locale.US, it)) }
                sb.append("</extensions>")
            }
            sb.appendLine("</trkpt>")
        }
        sb.appendLine("  </trkseg></trk>")
        sb.appendLine("</gpx>")
        return sb.toString()
    }
}
