/*
 * Holds the station filter settings; toServerFilter turns range, centre, callsign and buddies into
 * the server filter string.
 */
package com.zenvalin.aprsclient.data

data class AprsFilter(
    val rangeKm: Int = 200,
    val centerLat: Double = 53.149509,
    val centerLon: Double = -0.993953,
    val callsign: String = "",
    val buddyList: List<String> = emptyList(),
    val typeFilter: Set<PacketType> = PacketType.values().toSet(),
    val showOwn: Boolean = true,
)
