/*
 * Builds the APRS-IS login line from app settings: the callsign with its SSID, an entered or
 * computed passcode, and the filter terms from AprsFilter plus optional extras.
 */
package com.zenvalin.aprsclient.data

fun aprsPasscode(callsign: String): Int {
    // hash the base callsign two characters at a time (initial 0x73e2)
    val base = callsign.uppercase().substringBefore('-').trim()
    var fcs = 0x73e2
    var i = 0
    while (i < base.length) {
        fcs = fcs xor (base[i].code shl 8)
        // An odd-length callsign leaves its last character unpaired.
        if (i + 1 < base.length) fcs = fcs xor base[i + 1].code
        i += 2
    }
    // The 15-bit mask keeps the passcode non-negative.
    return fcs and 0x7FFF
}

fun AppSettings.loginString(): String {
    val cs = fullCallsign()
    val extras = buildString {
        if (msgFilterOnly) append(" t/m/$cs")
        if (customFilterExtra.isNotBlank()) append(" ${customFilterExtra.trim()}")
    }
    // The line ends in CRLF for the server's line protocol.
    return "user $cs pass ${effectivePasscode()} vers N0CALL-AprsClient 1.1 filter ${filter.toServerFilter(cs)}$extras\r\n"
}

/**
 * SSID 0 gives the bare callsign; SSID 7 gives CALL-7.
 */
fun AppSettings.fullCallsign(): String =
    if (ssid == 0) myCallsign.uppercase() else "${myCallsign.uppercase()}-$ssid"

object APRS {
    /** Same station: case, blanks and a digipeated '*' ignored, a missing SSID taken as -0. */
    fun comparePathCallsigns(a: String, b: String): Boolean {
        fun norm(c: String) = c.trim().removeSuffix("*").uppercase().let { if ('-' in it) it else "$it-0" }
        return norm(a) == norm(b)
    }
}

fun AppSettings.effectivePasscode(): String =
    if (passcode.trim() == "-1" || passcode.isBlank()) aprsPasscode(myCallsign).toString() else passcode.trim()

fun AprsFilter.toServerFilter(myCall: String): String {
    val parts = mutableListOf<String>()
    // Range is always the base filter.
    parts += "r/$centerLat/$centerLon/$rangeKm"
    if (callsign.isNotBlank()) parts += "p/${callsign.uppercase()}"
    // Each non-blank buddy becomes its own b/ term.
    buddyList.filter { it.isNotBlank() }.forEach { parts += "b/$it" }
    return parts.joinToString(" ")
}
