/*
 * Holds one weather report's optional values, with pressure in millibars or hectopascals.
 */
package com.zenvalin.aprsclient.data

data class WeatherData(
    val windDirDeg: Int?,
    val windSpeedMph: Int?,
    val windGustMph: Int?,
    val tempF: Int?,
    val rainfallLastHour: Double?,
    val humidity: Int?,
    val baroPressureMbar: Double?    // millibars/hPa
)
