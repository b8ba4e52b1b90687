package com.zenvalin.aprsclient.data

import java.time.Instant

/** A single recorded position fix. */
data class PositionRecord(
    val lat: Double,
    val lon: Double,
    val time: Instant,
    val comment: String = "",
    val speedKnots: Int? = null,
    val courseDeg: Int? = null
)
