/*
 * Keeps a newest-first, in-memory log of transmitted packets, capped at 200 entries. `add` labels
 * each packet with a type from substring checks. Every read and write locks on the deque, and
 * readers get snapshot copies.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant
import kotlin.collections.ArrayDeque

// ── TX Log ────────────────────────────────────────────────────────────────
object TxLog {
    private val entries = ArrayDeque<TxEntry>(MAX + 1)
    private const val MAX = 200

    fun add(raw: String, interface_: String = "APRS_IS") {
        val type = when {
            // The first matching case wins. `&&` binds tighter than `||`, so this reads as `:!` OR
            // (`=` AND `N/`) OR `S/`.
            raw.contains(":!") || raw.contains("=") && raw.contains("N/") || raw.contains("S/") -> "BEACON"
            raw.contains(":;") -> "OBJECT"
            raw.contains(":BLN") -> "BULLETIN"
            raw.contains(":ack") -> "ACK"
            raw.contains("::") && !raw.contains(":ack") -> "MESSAGE"
            else -> "RAW"
        }
        synchronized(entries) {
            entries.addFirst(TxEntry(Instant.now(), raw.trim(), interface_, type))
            // New entries go at the head, so dropping from the tail removes the oldest.
            while (entries.size > MAX) entries.removeLast()
        }
    }

    val all: List<TxEntry> get() = synchronized(entries) { entries.toList() }
    fun size(): Int = synchronized(entries) { entries.size }
    fun clear()     { synchronized(entries) { entries.clear() } }
}
