/*
 * Process-wide list of watched callsigns, held in a copy-on-write list and matched
 * case-insensitively. `onPacketReceived` updates the matching entry's last-heard time, position
 * and comment, then calls `onAlert` if that entry alerts. Gson persists the list as a JSON file in
 * the app's files directory.
 */
package com.zenvalin.aprsclient.data

import java.util.concurrent.CopyOnWriteArrayList

object WatchList {
    /** Java bridge (FilterPredicate) for the removeIf test in remove. */
    @JvmStatic fun matchesFilter(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)

    private val entries = CopyOnWriteArrayList<WatchEntry>()

    fun add(callsign: String, label: String = "", alert: Boolean = true) {
        // A duplicate callsign is ignored, and the existing label and alert flag are kept.
        if (entries.any { it.callsign.equals(callsign, ignoreCase = true) }) return
        entries.add(WatchEntry(callsign.uppercase(), label, alert))
    }

    fun remove(callsign: String) {
        entries.removeIf { it.callsign.equals(callsign, ignoreCase = true) }
    }

    val all: List<WatchEntry> get() = entries.toList()

    /** Returns true if this callsign, with or without its SSID, is on the watch list */
    fun isWatching(callsign: String) =
        entries.any {
            // Heard `W1AW-9` matches a watched `W1AW`, but heard `W1AW` does not match a watched
            // `W1AW-9`.
            it.callsign.equals(callsign.substringBefore("-"), ignoreCase = true) ||
            it.callsign.equals(callsign, ignoreCase = true)
        }

    /** Invoked with the updated entry and the packet when a watched callsign that alerts is heard */
    var onAlert: ((WatchEntry, AprsPacket) -> Unit)? = null

    fun onPacketReceived(packet: AprsPacket) {
        // Only the first matching entry is updated, and packets from stations not on the list
        // return early.
        val idx = entries.indexOfFirst {
            it.callsign.equals(packet.fromCall, ignoreCase = true) ||
            it.callsign.equals(packet.fromCall.substringBefore("-"), ignoreCase = true)
        }
        if (idx < 0) return
        // If the packet has no position or a blank comment, the previous values are kept.
        val updated = entries[idx].copy(
            lastHeardEpoch = java.time.Instant.now().epochSecond,
            lastLat = packet.position?.lat ?: entries[idx].lastLat,
            lastLon = packet.position?.lon ?: entries[idx].lastLon,
            lastComment = if (packet.comment.isNotBlank()) packet.comment else entries[idx].lastComment,
        )
        entries[idx] = updated
        if (updated.alertOnHear) onAlert?.invoke(updated, packet)
    }

    fun loadFromFile(ctx: android.content.Context) {
        try {
            val f = java.io.File(ctx.filesDir, "watch_list.json")
            if (!f.exists()) return
            val listType = object : com.google.gson.reflect.TypeToken<List<WatchEntry>>() {}.type
            // A null parse result returns before clearing, so the current list survives; any
            // exception is swallowed the same way.
            val loaded: List<WatchEntry> = com.google.gson.Gson().fromJson(f.readText(), listType) ?: return
            entries.clear()
            entries.addAll(loaded)
        } catch (_: Exception) {}
    }

    fun saveToFile(ctx: android.content.Context) {
        try {
            val f = java.io.File(ctx.filesDir, "watch_list.json")
            // Writes a snapshot of the list, replacing the previous file.
            f.writeText(com.google.gson.Gson().toJson(entries.toList()))
        } catch (_: Exception) {}
    }
}
