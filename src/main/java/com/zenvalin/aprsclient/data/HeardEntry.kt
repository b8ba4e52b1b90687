package com.zenvalin.aprsclient.data

import java.time.Instant

/**
 * One entry per heard station.
 */
data class HeardEntry(
    val callsign: String,
    val firstHeard: Instant,
    var lastHeard: Instant,
    var packetCount: Int,
    var bestType: PacketType,
    var lastComment: String,
    var hasPosition: Boolean,
    var hasWeather: Boolean,
    var hasTelemetry: Boolean,
    var lastLat: Double?,
    var lastLon: Double?,
    var lastSource: PacketSource = PacketSource.UNKNOWN,
    val packetHistory: ArrayDeque<AprsPacket> = ArrayDeque()
) {
    /** Last heard over KISS, Bluetooth, BLE or AGW, as HeardLogAdapter's "RF" filter counts it. */
    val isRf: Boolean get() = lastSource in setOf(PacketSource.KISS, PacketSource.BLUETOOTH, PacketSource.BLE, PacketSource.AGW)

    /** Positioned and heard more than once, as HeardLogAdapter's "MOBILE" filter counts it. */
    val isMobile: Boolean get() = hasPosition && packetCount > 1

    /**
     * UNKNOWN yields an empty string, so no source icon is shown.
     */
    val sourceIcon: String get() = when (lastSource) {
        PacketSource.KISS        -> "\ud83d\udd0c"
        PacketSource.BLUETOOTH   -> "\ud83d\udcf6"
        PacketSource.BLE         -> "\ud83d\udcf2"
        PacketSource.AGW         -> "\ud83d\udce1"
        PacketSource.APRS_IS     -> "\ud83c\udf10"  // Internet
        PacketSource.AUDIO_TNC   -> "\ud83c\udfb5"  // Audio TNC
        PacketSource.UNKNOWN     -> ""
    }

    /**
     * Order sets priority: weather beats telemetry, telemetry beats position, and bestType is
     * checked only when all three flags are false, so a station shows just one icon.
     */
    val typeIcon: String get() = when {
        hasWeather    -> "\ud83c\udf24"
        hasTelemetry  -> "\ud83d\udcca"
        hasPosition   -> "\ud83d\udccd"
        bestType == PacketType.MESSAGE -> "\u2709"
        bestType == PacketType.STATUS  -> "\ud83d\udcac"
        else          -> "\ud83d\udce1"
    }
}
