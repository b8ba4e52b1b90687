package com.zenvalin.aprsclient.data

/**
 * A simple lat/lon value type.
 *
 * @param ambiguity APRS position ambiguity level (defaults to 0).
 */
data class Position(val lat: Double, val lon: Double, val ambiguity: Int = 0)
