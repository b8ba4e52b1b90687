/*
 * Holds one logged contact; the default id is the creation time in milliseconds, so entries
 * created in the same millisecond share an id.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class QsoEntry(
    val id: Long = System.currentTimeMillis(),
    val callsign: String,
    val name: String = "",
    val qth: String = "",
    val grid: String = "",
    val freq: String = "144.800",
    val mode: String = "APRS",
    val rst: String = "59",
    val notes: String = "",
    val time: Instant = Instant.now()
)
