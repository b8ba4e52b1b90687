package com.zenvalin.aprsclient.data

import java.time.Instant

/**
 * One sent packet; type is derived from the raw text by TxLog.add.
 */
data class TxEntry(
    val timestamp: Instant,
    val raw:       String,
    val interface_: String,   // e.g. "APRS_IS"
    val type:      String,    // "BEACON", "MESSAGE", "OBJECT", "BULLETIN", "ACK", "RAW"
)
