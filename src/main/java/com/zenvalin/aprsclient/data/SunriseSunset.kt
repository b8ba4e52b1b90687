package com.zenvalin.aprsclient.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/** Sunrise/sunset calculator using simple solar equations. No external dependencies. */
object SunriseSunset {

    data class SunTimes(
        val sunrise: LocalTime?,
        val sunset: LocalTime?,
        val solarNoon: LocalTime?,
        val dayLengthHours: Double,
        val isPolarDay: Boolean,
        val isPolarNight: Boolean
    )

    /** Convert decimal minutes-since-midnight to a LocalTime, handling values outside 0–1440. */
    private fun minutesToTime(minutes: Double): LocalTime {
        /**
         * Fractional minutes are truncated, and negative or overflowing values wrap into one day:
         * -30 gives 23:30, and 1500 gives 01:00.
         */
        val totalMinutes = ((minutes % 1440) + 1440).toInt() % 1440
        return LocalTime.of(totalMinutes / 60, totalMinutes % 60)
    }

    /**
     * Calculate sunrise, sunset, and solar noon for the given coordinates and date.
     * Times are in the device's system-time zone, with the offset it has on that date.
     * Polar latitudes where the sun doesn't rise or set return isPolarDay / isPolarNight flags.
     */
    fun calculate(lat: Double, lon: Double, date: LocalDate = LocalDate.now()): SunTimes {
        val N = date.dayOfYear.toDouble()

        val latRad = Math.toRadians(lat)

        // Solar declination
        val declRad = Math.toRadians(23.45 * sin(Math.toRadians(360.0 / 365.0 * (N - 81))))

        // Hour angle — cos H = (cos 90.833° − sin φ · sin δ) / (cos φ · cos δ)
        val cosH = (cos(Math.toRadians(90.833)) - sin(latRad) * sin(declRad)) / (cos(latRad) * cos(declRad))

        // The sun never sinks below the horizon on this date, so there is no sunrise or sunset and
        // the day lasts 24 hours.
        if (cosH < -1) return SunTimes(null, null, null, 24.0, isPolarDay = true, isPolarNight = false)
        // The sun never clears the horizon, so the day length is zero.
        if (cosH > 1) return SunTimes(null, null, null, 0.0, isPolarDay = false, isPolarNight = true)

        // acos returns 0–180°, so H is the half-arc of daylight in degrees.
        val H = Math.toDegrees(acos(cosH))

        // Equation of time in minutes
        val B = Math.toRadians(360.0 / 365.0 * (N - 81))
        val eot = 9.87 * sin(2 * B) - 7.53 * cos(B) - 1.5 * sin(B)

        // Local clock time when the sun is at its highest for this location.
        // Standard formula: 720 − 4·lon − eot (then shift UTC → local time below).
        val deviceOffsetHours = ZonedDateTime.of(date, LocalTime.NOON, ZoneId.systemDefault()).offset.totalSeconds / 3600.0
        val localShiftMin = deviceOffsetHours * 60.0

        // Each degree of longitude is 4 minutes (1440 min / 360°). For example, with lon = -2, eot
        // = 0 and offset +1h, 720 + 8 + 60 = 788, which is 13:08.
        val noonMinutes = 720.0 - 4.0 * lon - eot + localShiftMin
        // Sunrise and sunset sit symmetric about noon, 4 minutes per degree of hour angle.
        val sunriseMinutes = noonMinutes - 4.0 * H
        val sunsetMinutes = noonMinutes + 4.0 * H

        return SunTimes(
            sunrise = minutesToTime(sunriseMinutes),
            sunset = minutesToTime(sunsetMinutes),
            solarNoon = minutesToTime(noonMinutes),
            dayLengthHours = (sunsetMinutes - sunriseMinutes) / 60.0,
            isPolarDay = false,
            isPolarNight = false
        )
    }

    /** Format a LocalTime for display, or "--:--" if null (polar conditions). */
    fun formatTime(t: LocalTime?): String =
        t?.toString()?.substring(0, 5) ?: "--:--"
}
