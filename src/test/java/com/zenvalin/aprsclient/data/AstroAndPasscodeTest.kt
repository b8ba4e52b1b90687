/*
 * Checks three things: the APRS-IS passcode and login line built from AppSettings, SunriseSunset
 * times in two time zones, and IssPredictor passes from a fixed TLE against SGP4 peaks. The
 * sunrise test changes the JVM default zone and restores it in finally, because the returned times
 * follow that zone.
 */
package com.zenvalin.aprsclient.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AstroAndPasscodeTest {

    @Test
    fun passcodeAndLogin() {
        assertEquals(13023, aprsPasscode("N0CALL-9"))
        assertEquals(25988, aprsPasscode("w1aw"))
        val s = AppSettings(myCallsign = "w1aw", ssid = 7, passcode = "-1",
            filter = AprsFilter(rangeKm = 50, centerLat = 51.5, centerLon = -0.1))
        // The callsign is upper-cased and SSID 7 is added. The stored passcode -1 gives way to
        // aprsPasscode's 25988, and the filter becomes r/lat/lon/km.
        assertEquals("user W1AW-7 pass 25988 vers N0CALL-AprsClient 1.1 filter r/51.5/-0.1/50\r\n",
            s.loginString())
    }

    @Test
    fun sunriseAndSunsetInLondon() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val t = SunriseSunset.calculate(51.5074, -0.1278, LocalDate.of(2024, 6, 21))
            // Published times: 03:43 and 20:21 UTC.
            assertTrue(abs(ChronoUnit.MINUTES.between(LocalTime.of(3, 43), t.sunrise)) <= 5)
            assertTrue(abs(ChronoUnit.MINUTES.between(LocalTime.of(20, 21), t.sunset)) <= 5)
            // At 78.2° N on the June solstice the sun does not set, so the result is flagged as
            // polar day.
            assertTrue(SunriseSunset.calculate(78.2, 15.6, LocalDate.of(2024, 6, 21)).isPolarDay)
            // In London's zone each date takes its own offset: 04:43 BST in June, 08:04 GMT in December.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
            for ((date, rise) in listOf(LocalDate.of(2024, 6, 21) to LocalTime.of(4, 43), LocalDate.of(2024, 12, 21) to LocalTime.of(8, 4)))
                assertTrue(abs(ChronoUnit.MINUTES.between(rise, SunriseSunset.calculate(51.5074, -0.1278, date).sunrise)) <= 5)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun issPassesFromTle() {
        val tle = IssPredictor.TLE("ISS (ZARYA)",
            "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927",
            "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537")
        // The window is one day from second 1221913540, and only passes that rise above 10° are
        // kept.
        val passes = IssPredictor.predict(tle, 51.5074, -0.1278, 0.1,
            fromEpochSec = 1221913540L, daysAhead = 1, minElevDeg = 10.0).passes
        // Peaks (Unix s) and elevations from an SGP4 propagation of the same TLE.
        val expected = listOf(1221940580L to 27.7, 1221946290L to 82.5, 1221952010L to 84.7, 1221957720L to 29.2)
        assertEquals(expected.size, passes.size)
        // zip pairs the passes with the expected peaks in order, so the count check above must
        // pass first.
        passes.zip(expected).forEach { (p, e) ->
            assertTrue("peak ${p.maxTime} vs ${e.first}", abs(p.maxTime - e.first) <= 60)
            // The predictor samples every 30 s, so a high pass's peak is read a few degrees low.
            assertTrue("elevation ${p.maxElevDeg} vs ${e.second}", abs(p.maxElevDeg - e.second) <= 10.0)
        }
    }
}
