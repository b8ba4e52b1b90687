/*
 * Watched station: the callsign and alert flag are set on add, and the last-heard fields are
 * filled from received packets.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

// ── Watch list ────────────────────────────────────────────────────────────
data class WatchEntry(
    val callsign:    String,        // uppercase, may include SSID e.g. "W1AW-9"
    val label:       String = "",
    val alertOnHear: Boolean = true,
    val lastHeardEpoch: Long? = null,
    val lastLat:     Double? = null,
    val lastLon:     Double? = null,
    val lastComment: String = "",
) {
    /**
     * Converts stored epoch seconds to an Instant; it is null until the station is first heard.
     */
    val lastHeard: Instant? get() = lastHeardEpoch?.let { Instant.ofEpochSecond(it) }
}
