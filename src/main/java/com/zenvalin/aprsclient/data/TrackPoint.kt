/*
 * An immutable track sample; altitude, speed and course are optional, and time defaults to
 * creation.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val altM: Double?      = null,
    val speedMph: Float?   = null,
    val courseDeg: Float?  = null,
    val time: Instant      = Instant.now(),
    val source: String     = "GPS"
)
