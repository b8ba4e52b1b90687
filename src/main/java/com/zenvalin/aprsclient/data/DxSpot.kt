/*
 * Holds one DX spot, stamped when created unless a time is given, and maps its frequency to a band
 * label.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class DxSpot(
    val dxCall: String,
    val freq: Double,
    val spotter: String,
    val comment: String,
    val time: Instant = Instant.now()
) {
    /** Band name derived from frequency. */
    val band: String get() = when {
        // The first bound passed wins: 14025 lands on 20m, and 148000 and up give SHF.
        freq < 2000  -> "160m"
        freq < 4000  -> "80m"
        freq < 5000  -> "60m"
        freq < 7500  -> "40m"
        freq < 11000 -> "30m"
        freq < 15000 -> "20m"
        freq < 19000 -> "17m"
        freq < 22000 -> "15m"
        freq < 25000 -> "12m"
        freq < 30000 -> "10m"
        freq < 52000 -> "6m"
        freq < 148000 -> "2m"
        else -> "SHF"
    }
}
