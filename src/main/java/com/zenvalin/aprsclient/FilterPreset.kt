package com.zenvalin.aprsclient

/**
 * A named APRS-IS filter preset of the Settings tab: the range it sets and the extra filter clauses
 * (customFilterExtra, appended verbatim to the login filter) it sets. The range clause r/ is always
 * part of the login filter and filter clauses add up, so the type and symbol presets narrow the feed
 * with exclusion clauses ("-t/", "-s/").
 */
data class FilterPreset(val name: String, val rangeKm: Int, val extra: String = "") {
    companion object {
        val ALL = listOf(
            FilterPreset("Local", 25),
            FilterPreset("County", 75),
            FilterPreset("Region", 200),
            FilterPreset("Wide", 500),
            // Every packet type but weather (w) is dropped.
            FilterPreset("Weather-only", 200, "-t/poimqstun"),
            // Fixed stations are dropped: house, weather station, digipeater, gateway, repeater.
            FilterPreset("Mobiles-only", 200, "-s/-_#&r"),
            // A small circle, so the callsign (p/) and buddy (b/) clauses carry the friends.
            FilterPreset("Friend-tracking", 10),
        )
    }
}
