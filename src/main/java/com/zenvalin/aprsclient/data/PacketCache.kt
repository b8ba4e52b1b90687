/*
 * Writes the most recent packets to a JSON-like file in the app's files directory, and reads them
 * back with regular expressions instead of a JSON library. saveToFile builds each object by hand
 * and strips or swaps out every double quote inside values. loadFromFile depends on that, because
 * its patterns expect flat objects whose string values hold no quotes. Both methods catch
 * exceptions and log them, and a failed load returns an empty list.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import com.zenvalin.aprsclient.AppLogger
import java.time.Instant

/**
 * Persists decoded packets to disk so they can be restored on the next start.
 */
internal object PacketCache {

    private const val TAG = "PacketCache"
    private const val FILENAME = "packet_cache.json"
    /**
     * Each save writes only the last MAX_SAVE entries of the list it is given, so older packets
     * are dropped from disk.
     */
    private const val MAX_SAVE = 100   // keep last N packets on disk

    fun loadFromFile(ctx: Context): List<AprsPacket> {
        return try {
            val f     = ctx.filesDir.resolve(FILENAME)
            if (!f.exists()) return emptyList()
            val raw   = f.readText()
            val list  = mutableListOf<AprsPacket>()

            // Each match is one flat object: '{' and '}' may stand only inside its quoted values.
            val objRe  = Regex("""\{((?:"[^"]*"|[^{}"])+)\}""")
            // A string value runs only up to the next quote, which is why saveToFile removes or
            // replaces every double quote before writing. Numeric keys are unquoted, so this
            // pattern never matches them.
            val strRe  = Regex(""""(\w+)":"([^"]*)"""")
            // A number is an optional minus followed by digits and dots, and the exponent that a
            // Double is written with below 0.001 (-5.0E-4).
            val numRe  = Regex(""""(\w+)":(-?[\d.]+(?:E-?\d+)?)""")

            // Text outside a matched object is ignored. A key that is missing leaves its field at
            // the default shown below.
            objRe.findAll(raw).forEach { m ->
                val body  = m.groupValues[1]
                val sv    = mutableMapOf<String, String>()
                val dv    = mutableMapOf<String, Double>()
                // Undo the backslash escaping applied in saveToFile
                strRe.findAll(body).forEach { sv[it.groupValues[1]] = it.groupValues[2].replace("\\\\", "\\") }
                // A value that fails to parse, such as a lone dot, skips only that match, so its
                // key stays absent.
                numRe.findAll(body).forEach { dv[it.groupValues[1]] = it.groupValues[2].toDoubleOrNull() ?: return@forEach }

                // An object without a timestamp is discarded as a whole, because each object
                // saveToFile writes starts with ts.
                val ts = dv["ts"]?.toLong() ?: return@forEach
                list.add(AprsPacket(
                    raw          = sv["raw"] ?: "",
                    timestamp    = Instant.ofEpochSecond(ts),
                    type         = runCatching { PacketType.valueOf(sv["type"] ?: "") }.getOrDefault(PacketType.UNKNOWN),
                    source       = runCatching { PacketSource.valueOf(sv["src"] ?: "") }.getOrDefault(PacketSource.APRS_IS),
                    fromCall     = sv["from"] ?: "",
                    toCall       = sv["to"] ?: "",
                    path         = sv["path"] ?: "",
                    position     = if (dv["lat"] != null && dv["lon"] != null) Position(dv["lat"]!!, dv["lon"]!!) else null,
                    comment      = sv["comment"] ?: "",
                    courseSpeed  = if (dv["course"] != null && dv["speed"] != null)
                                       CourseSpeed(dv["course"]!!.toInt(), dv["speed"]!!) else null,
                    altitudeFt   = dv["alt"],
                    msgAddressees = sv["msgTo"],
                    msgText      = sv["msgText"]
                ))
            }
            AppLogger.d(TAG, "Loaded ${list.size} cached packets")
            list
        } catch (e: Exception) {
            AppLogger.e(TAG, "Load failed: ${e.message}")
            emptyList()
        }
    }

    fun saveToFile(ctx: Context, packets: List<AprsPacket>) {
        try {
            // With 250 packets, only the last 100 are written. With fewer packets, all of them are
            // written.
            val subset = packets.takeLast(MAX_SAVE)
            val sb = StringBuilder("[")
            subset.forEachIndexed { idx, p ->
                if (idx > 0) sb.append(",")
                // Backslashes are doubled so loadFromFile can halve them again. Double quotes
                // become single quotes and do not come back on load. The text is cut to 500
                // characters after escaping.
                val raw     = p.raw.replace("\\", "\\\\").replace("\"", "'").take(500)
                // Callsigns and the path have their double quotes removed rather than replaced.
                val from    = p.fromCall.replace("\"", "")
                val to      = p.toCall.replace("\"", "")
                val path    = p.path.replace("\"", "")
                val comment = p.comment.replace("\\", "\\\\").replace("\"", "'").take(120)
                sb.append("""{"ts":${p.timestamp.epochSecond}""")
                sb.append(""","type":"${p.type.name}","src":"${p.source.name}"""")
                sb.append(""","from":"$from","to":"$to","path":"$path"""")
                sb.append(""","comment":"$comment"""")
                sb.append(""","raw":"$raw"""")
                // Optional numbers are written only when present, so on load a Position or
                // CourseSpeed is built only when both of its keys come back.
                p.position?.let  { sb.append(""","lat":${it.lat},"lon":${it.lon}""") }
                p.courseSpeed?.let { sb.append(""","course":${it.courseDeg},"speed":${it.speedKnots}""") }
                p.altitudeFt?.let  { sb.append(""","alt":$it""") }
                p.msgAddressees?.let { sb.append(""","msgTo":"${it.replace("\"","")}"""") }
                p.msgText?.let     { sb.append(""","msgText":"${it.replace("\\","\\\\").replace("\"","'")}"""") }
                sb.append("}")
            }
            sb.append("]")
            // The whole file is replaced on each save.
            ctx.filesDir.resolve(FILENAME).writeText(sb.toString())
            AppLogger.d(TAG, "Saved ${subset.size} packets to cache")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Save failed: ${e.message}")
        }
    }

    fun clear(ctx: Context) {
        // If deleting fails or throws, the failure is ignored.
        try { ctx.filesDir.resolve(FILENAME).delete() } catch (_: Exception) {}
    }
}
