package com.zenvalin.aprsclient.data

import java.time.Instant

/**
 * Only raw is required; other fields default to empty, null, false or UNKNOWN, but source to
 * APRS_IS. Timestamp is taken at construction unless supplied, and copy() keeps it.
 */
data class AprsPacket(
    val raw: String,
    val timestamp: Instant = Instant.now(),
    val type: PacketType = PacketType.UNKNOWN,
    val source: PacketSource = PacketSource.APRS_IS,
    val fromCall: String = "",
    val toCall: String = "",
    val path: String = "",
    val position: Position? = null,
    val symbol: AprsSymbol? = null,
    val comment: String = "",
    val courseSpeed: CourseSpeed? = null,
    val altitudeFt: Double? = null,
    val objectName: String? = null,
    val status: String? = null,
    val weather: WeatherData? = null,
    val msgAddressees: String? = null,
    val msgText: String? = null,
    val msgId: String? = null,
    val phgPower: Int? = null,
    val phgHeight: Int? = null,
    val phgGain: Int? = null,
    val isOwn: Boolean = false
)
