/*
 * Keeps contact entries in a shared in-memory list, persists them as a hand-built JSON array in
 * the app files directory, and exports them as ADIF text. Entries are matched by id for update and
 * removal. loadFromFile appends to whatever is already held. All file errors are swallowed
 * silently.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList

object QsoLog {
    /** Java bridge (FilterPredicate) for the removeIf test in update. */
    @JvmStatic fun matchesUpdatedEntry(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)
    /** Java bridge (FilterPredicate) for the removeIf test in remove. */
    @JvmStatic fun matchesEntry(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)

    /**
     * Iteration in saveToFile and exportAdif works on a snapshot, so concurrent add or remove
     * calls cannot break a loop in progress.
     */
    private val entries = CopyOnWriteArrayList<QsoEntry>()

    fun add(e: QsoEntry) {
        entries.add(e)
    }

    fun update(e: QsoEntry) {
        // If no entry has this id, the result is a plain add; a replaced entry moves to the end of
        // insertion order.
        entries.removeIf { it.id == e.id }
        entries.add(e)
    }

    fun remove(id: Long) {
        entries.removeIf { it.id == id }
    }

    /**
     * Returns a new list, newest first; the stored order is left unchanged.
     */
    fun getAll(): List<QsoEntry> = entries.sortedByDescending { it.time }

    fun getSize(): Int = entries.size

    fun saveToFile(ctx: Context) {
        try {
            val sb = StringBuilder("[")
            var first = true
            for (e in entries) {
                if (!first) sb.append(",")
                first = false
                // Quotes are removed or turned into apostrophes because the field regex in
                // loadFromFile ends a value at the first quote.
                val callsign = e.callsign.replace("\"", "")
                val name = e.name.replace("\"", "'")
                val qth = e.qth.replace("\"", "'")
                val grid = e.grid.replace("\"", "")
                val freq = e.freq.replace("\"", "")
                val mode = e.mode.replace("\"", "")
                val rst = e.rst.replace("\"", "")
                // Notes are cut to 120 characters.
                val notes = e.notes.replace("\"", "'").take(120)
                // Time is stored as epoch seconds, so sub-second precision is lost on reload.
                sb.append("""{"id":${e.id},"ts":${e.time.epochSecond},"call":"$callsign","name":"$name","qth":"$qth","grid":"$grid","freq":"$freq","mode":"$mode","rst":"$rst","notes":"$notes"}""")
            }
            sb.append("]")
            File(ctx.filesDir, "qso_log.json").writeText(sb.toString())
        } catch (_: Exception) {}
    }

    fun loadFromFile(ctx: Context) {
        try {
            val f = File(ctx.filesDir, "qso_log.json")
            if (!f.exists()) return
            val text = f.readText()
            val objRegex   = Regex("""\{([^{}]+)\}""")
            // A string value lands in group 2 and a number in group 3; for "id":1700, group 2 is
            // empty, so ifEmpty picks "1700".
            val fieldRegex = Regex(""""(\w+)":(?:"([^"]*)"|(-?\d+))""")
            for (obj in objRegex.findAll(text)) {
                val fields = mutableMapOf<String, String>()
                for (fm in fieldRegex.findAll(obj.groupValues[1])) {
                    fields[fm.groupValues[1]] = fm.groupValues[2].ifEmpty { fm.groupValues[3] }
                }
                // Objects without a numeric ts or a non-blank call are skipped.
                val ts = fields["ts"]?.toLongOrNull() ?: continue
                val call = fields["call"]?.ifBlank { null } ?: continue
                // Loaded entries are appended without clearing, so a second load duplicates them;
                // a missing id falls back to ts.
                entries.add(QsoEntry(
                    id       = fields["id"]?.toLongOrNull() ?: ts,
                    callsign = call,
                    name     = fields["name"] ?: "",
                    qth      = fields["qth"] ?: "",
                    grid     = fields["grid"] ?: "",
                    freq     = fields["freq"]?.ifBlank { "144.800" } ?: "144.800",
                    mode     = fields["mode"]?.ifBlank { "APRS" } ?: "APRS",
                    rst      = fields["rst"]?.ifBlank { "59" } ?: "59",
                    notes    = fields["notes"] ?: "",
                    time     = Instant.ofEpochSecond(ts)
                ))
            }
        } catch (_: Exception) {}
    }

    fun exportAdif(): String {
        val dateFmt = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)
        val timeFmt = DateTimeFormatter.ofPattern("HHmm").withZone(ZoneOffset.UTC)
        val sb     = StringBuilder()
        sb.append("ADIF Export from Sample APRS Client\n")
        // Each length prefix counts the value's characters: "3.1.0" has 5 and "Sample APRS Client"
        // has 18.
        sb.append("<ADIF_VER:5>3.1.0\n<PROGRAMID:18>Sample APRS Client\n")
        sb.append("<EOH>\n")
        entries.forEach { e ->
            fun f(tag: String, v: String) { if (v.isNotBlank()) sb.append("<$tag:${v.length}>$v ") }
            f("CALL", e.callsign)
            f("NAME", e.name)
            f("QTH", e.qth)
            f("GRIDSQUARE", e.grid)
            f("FREQ", e.freq)
            f("MODE", e.mode)
            f("RST_SENT", e.rst)
            f("RST_RCVD", e.rst)
            f("QSO_DATE", dateFmt.format(e.time))
            f("TIME_ON", timeFmt.format(e.time))
            f("COMMENT", e.notes)
            // "144.800" becomes 144800.0 before it is passed to DxSpot; a non-numeric freq gives
            // "2m".
            f("BAND", e.freq.toDoubleOrNull()?.let { DxSpot("", it * 1000, "", "").band } ?: "2m")
            sb.append("<EOR>\n")
        }
        return sb.toString()
    }
}
