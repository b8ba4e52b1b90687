/*
 * Keeps per-callsign telemetry in memory. parse turns a T# packet into a TelemetryReading, scales
 * the analog values with any equations parseEqns stored earlier, and hands the reading to record,
 * which appends it to a bounded per-callsign deque. Readings parsed before an EQNS line arrives
 * stay raw. parseParm and parseUnit keep name and unit lists for display. getHistory, hasData and
 * toJson read the stored readings back, and clearAll empties every map at once.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object TelemetryHistory {

    /**
     * Cap per callsign: adding a 2001st reading drops the oldest one.
     */
    private const val MAX_PER_STATION = 2000

    private val store = ConcurrentHashMap<String, ArrayDeque<TelemetryReading>>()

    /** Parm names per callsign (index 0 = A1 … index 4 = A5). */
    val paramNames = ConcurrentHashMap<String, List<String>>()

    /** Unit labels per callsign. */
    val paramUnits = ConcurrentHashMap<String, List<String>>()

    /** Y=ax²+bx+c equations per callsign: list of up to 5 Triples (a, b, c). */
    val equations = ConcurrentHashMap<String, List<Triple<Double, Double, Double>>>()

    fun clearAll() {
        store.clear(); paramNames.clear(); paramUnits.clear(); equations.clear()
    }

    fun record(callsign: String, reading: TelemetryReading) {
        val deque = store.getOrPut(callsign) { ArrayDeque() }
        deque.addLast(reading)
        // Trims from the front, so only the newest readings are kept.
        while (deque.size > MAX_PER_STATION) deque.removeFirst()
    }

    /**
     * Copies the deque into a new list; an unknown callsign gives an empty list.
     */
    fun getHistory(callsign: String): List<TelemetryReading> =
        store[callsign]?.toList() ?: emptyList()

    fun hasData(callsign: String): Boolean = (store[callsign]?.size ?: 0) > 0

    /**
     * Parse an APRS telemetry packet (`T#seq,v1,v2,v3,v4,v5,bits`).
     * Applies any stored EQNS equations, then records to the store.
     */
    fun parse(callsign: String, body: String) {
        try {
            if (!body.startsWith("T#")) return
            val content = body.substring(2)
            val fields = content.split(",")
            // Needs the sequence number, five analog values and the digital field, so a short
            // packet such as "T#1,2,3" is ignored.
            if (fields.size < 7) return
            // A non-numeric sequence or digital field becomes 0, and a non-numeric analog value
            // stays null.
            val seq = fields[0].toIntOrNull() ?: 0
            var analogs = fields.subList(1, 6).map { it.toDoubleOrNull() }
            val digital = fields[6].trimEnd('\r', '\n').toIntOrNull() ?: 0

            // Apply Y=ax²+bx+c equations if defined
            val eqs = equations[callsign]
            if (eqs != null) {
                analogs = analogs.mapIndexed { i, raw ->
                    if (raw == null) return@mapIndexed null
                    // Channels past the stored equation count keep their raw value; with a=0,
                    // b=0.5, c=10, a raw 40 becomes 30.
                    val (a, b, c) = eqs.getOrNull(i) ?: return@mapIndexed raw
                    a * raw * raw + b * raw + c
                }
            }

            record(
                callsign,
                TelemetryReading(
                    time    = Instant.now(),
                    seq     = seq,
                    a1      = analogs.getOrNull(0),
                    a2      = analogs.getOrNull(1),
                    a3      = analogs.getOrNull(2),
                    a4      = analogs.getOrNull(3),
                    a5      = analogs.getOrNull(4),
                    digital = digital
                )
            )
        } catch (_: Exception) {}
    }

    /**
     * Parse EQNS.a1,b1,c1,a2,b2,c2,a3,b3,c3,a4,b4,c4,a5,b5,c5
     */
    fun parseEqns(callsign: String, text: String) {
        if (!text.uppercase().startsWith("EQNS.")) return
        // Non-numeric coefficients become 0.0 and only complete triples are kept, so seven numbers
        // give two equations.
        val fields = text.substring(5).split(",").map { it.trim().toDoubleOrNull() ?: 0.0 }
        val eqs = mutableListOf<Triple<Double, Double, Double>>()
        for (i in 0 until 5) {
            val base = i * 3
            if (base + 2 < fields.size) eqs.add(Triple(fields[base], fields[base + 1], fields[base + 2]))
        }
        equations[callsign] = eqs
    }

    /**
     * Parse PARM.name1,name2,name3,name4,name5
     */
    fun parseParm(callsign: String, text: String) {
        // The prefix check ignores case; any number of names is stored as given.
        if (!text.uppercase().startsWith("PARM.")) return
        val names = text.substring(5).split(",").map { it.trim() }
        paramNames[callsign] = names
    }

    /**
     * Parse UNIT.unit1,unit2,unit3,unit4,unit5
     */
    fun parseUnit(callsign: String, text: String) {
        if (!text.uppercase().startsWith("UNIT.")) return
        val units = text.substring(5).split(",").map { it.trim() }
        paramUnits[callsign] = units
    }

    /** Serialize one channel's history to a JS array literal: [{time,v,seq},...] */
    fun toJson(callsign: String, channel: Int): String {
        // An unknown callsign gives "[]".
        val readings = store[callsign]?.toList() ?: return "[]"
        val sb = StringBuilder("[")
        var first = true
        for (r in readings) {
            val v = when (channel) {
                0 -> r.a1; 1 -> r.a2; 2 -> r.a3; 3 -> r.a4; 4 -> r.a5
                else -> null
            } ?: continue
            if (!first) sb.append(",")
            sb.append("{\"time\":${r.time.epochSecond},\"v\":$v,\"seq\":${r.seq}}")
            first = false
        }
        sb.append("]")
        return sb.toString()
    }
}
