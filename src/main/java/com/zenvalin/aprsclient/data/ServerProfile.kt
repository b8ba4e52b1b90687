package com.zenvalin.aprsclient.data

/**
 * The name works as the profile's key, because ServerProfiles.add replaces any stored profile with
 * the same name.
 */
data class ServerProfile(
    val name: String,           // Display name, e.g. "UK/EU (default)"
    val server: String,         // Hostname
    val port: Int,              // Port
    val callsign: String,       // User callsign
    val ssid: Int,              // SSID
    val passcode: String,       // APRS-IS passcode
    val rangeKm: Int,           // Filter radius in km
    val centerLat: Double,      // Center latitude
    val centerLon: Double,      // Center longitude
    val symbol: String = ">",   // APRS symbol char
    val symbolTable: String = "/", // '/' = primary, '\\' = alternate
    val beaconComment: String = "N0CALL APRS Client",
    val beaconIntervalSecs: Int = 300
)
