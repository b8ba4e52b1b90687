package com.zenvalin.aprsclient.data

import java.time.Instant

/**
 * isRead is mutable so a stored bulletin can be marked read in place; time defaults to creation.
 */
data class Bulletin(
    val id: String,           // e.g. "BLN6", "BLNWX"
    val fromCall: String,     // originating station
    val type: BulletinType,
    val subject: String,      // e.g. "BLN6" or "NWS-TORNADO"
    val text: String,
    val time: Instant = Instant.now(),
    var isRead: Boolean = false
)
