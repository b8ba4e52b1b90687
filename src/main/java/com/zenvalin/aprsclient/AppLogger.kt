package com.zenvalin.aprsclient

import android.content.Context
import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ═══════════════════════════════════════════════════════
//  LOGGER
// ═══════════════════════════════════════════════════════

object AppLogger {

    private val entries   = java.util.concurrent.ConcurrentLinkedDeque<LogEntry>()
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    private const val MAX_ENTRIES = 500
    private var logFile: File? = null          // persistent file on internal storage
    private val fmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
    private val fileLock = Any()               // guard concurrent file writes

    /**
     * Creates (or resumes) a rolling log file in app internal storage.
     * Entries survive crashes and app restarts.
     */
    fun initFileLog(ctx: Context) {
        logFile = File(ctx.filesDir, "aprs_log.txt")
        // Trim file if it grows too large (keep last 400 lines)
        val f = logFile ?: return
        // Trimming happens only here, so the file can grow past 200_000 bytes until the next call.
        if (f.exists() && f.length() > 200_000) {
            val lines = f.readLines()
            // readLines drops the final newline, so one is added back and later appends start on a
            // fresh line.
            f.writeText(lines.takeLast(400).joinToString("\n") + "\n")
        }
    }

    fun addListener(cb: () -> Unit)    { listeners.add(cb) }
    fun removeListener(cb: () -> Unit) { listeners.remove(cb) }

    // ── Core write ────────────────────────────────────────────────────────

    private fun add(level: LogLevel, tag: String, msg: String) {
        val entry = LogEntry(level = level, tag = tag, msg = msg)
        entries.addLast(entry)
        // Keeps at most 500 entries in memory, dropping the oldest first.
        while (entries.size > MAX_ENTRIES) entries.pollFirst()
        // Listeners run synchronously on the logging thread, before the file write.
        listeners.forEach { it() }
        // Persist to internal file so crash logs survive app termination
        logFile?.let { f ->
            synchronized(fileLock) {
                // Write failures are swallowed so logging never throws to the caller.
                try { f.appendText(format(entry) + "\n") } catch (_: Exception) {}
            }
        }
    }

    /**
     * Returns a snapshot copy; later additions do not affect it.
     */
    fun getEntries(): List<LogEntry> = entries.toList()
    /**
     * Clears only the in-memory entries; the persistent file is untouched.
     */
    fun clear() { entries.clear(); listeners.forEach { it() } }

    fun d(tag: String, msg: String) { add(LogLevel.DEBUG, tag, msg); Log.d(tag, msg) }
    fun i(tag: String, msg: String) { add(LogLevel.INFO,  tag, msg); Log.i(tag, msg) }
    fun w(tag: String, msg: String) { add(LogLevel.WARN,  tag, msg); Log.w(tag, msg) }
    fun e(tag: String, msg: String) { add(LogLevel.ERROR, tag, msg); Log.e(tag, msg) }

    // ── Formatting ────────────────────────────────────────────────────────

    fun format(entry: LogEntry): String {
        val lv = when (entry.level) {
            LogLevel.DEBUG -> "D"
            LogLevel.INFO  -> "I"
            LogLevel.WARN  -> "W"
            LogLevel.ERROR -> "E"
        }
        // Produces lines such as "14:03:07.250 W/AppLocation: msg" in the system time zone.
        return "${fmt.format(entry.time)} $lv/${entry.tag}: ${entry.msg}"
    }

    /**
     * Save this session's log entries to an external file and return the File.
     * (The persistent internal-storage log is managed separately via initFileLog.)
     */
    fun saveToFile(ctx: Context): File? {
        return try {
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // storage is used instead.
            val dir  = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val file = File(dir, "n0call_aprs_debug.txt")
            // Only the in-memory entries (at most 500) are exported, not the persistent file.
            val body = entries.joinToString("\n") { format(it) }
            file.writeText(
                "N0CALL APRS Client Debug Log\n" +
                "Generated: ${LocalDateTime.now()}\n" +
                "${"=".repeat(60)}\n\n" + body
            )
            file
        } catch (_: Exception) { null }
    }

}
