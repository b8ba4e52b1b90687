/*
 * Immutable record of one weather observation at an instant; each measurement is nullable, so any
 * value may be absent.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class WeatherReading(
    val time: Instant,
    val tempF: Double?,
    val windSpeedMph: Double?,
    val windGustMph: Double?,
    val windDirDeg: Int?,
    val humidity: Int?,
    val pressureMbar: Double?,
    val rainfallHour: Double?
)
