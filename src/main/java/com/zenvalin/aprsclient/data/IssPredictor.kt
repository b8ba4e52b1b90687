package com.zenvalin.aprsclient.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * ISS pass predictor using a simple Keplerian propagator with J2 secular perturbations.
 *
 * TLE data is fetched from the network and cached for 12 hours.
 */
object IssPredictor {

    // ── Data classes ──────────────────────────────────────────────────────────

    data class TLE(val name: String, val line1: String, val line2: String)

    data class PassEvent(
        /** Unix seconds of each phase */
        val riseTime:     Long,
        val maxTime:      Long,
        val setTime:      Long,
        /** Peak elevation, degrees above horizon */
        val maxElevDeg:   Double,
        /** Compass azimuth at rise / max / set, degrees */
        val riseAzDeg:    Double,
        val maxAzDeg:     Double,
        val setAzDeg:     Double,
        /** true when the Sun is below -6° at the observer at rise */
        val visible:      Boolean,
        /** Range rate at peak elevation in km/s; positive = receding (frequency down) */
        val peakRangeRateKmS: Double = 0.0
    )

    data class PredictResult(val passes: List<PassEvent>)

    // ── TLE fetch & cache ─────────────────────────────────────────────────────

    /**
     * Returns the current ISS TLE: cached if fresh (< 12 h), otherwise fetched
     * from the network. Returns null when no source delivers a TLE.
     */
    suspend fun fetchTle(ctx: Context): TLE? {
        val prefs     = ctx.getSharedPreferences("iss_tle", Context.MODE_PRIVATE)
        val cachedRaw = prefs.getString("tle_json", null)
        val cachedAge = System.currentTimeMillis() - prefs.getLong("tle_time", 0L)

        if (cachedRaw != null && cachedAge < 12 * 3_600_000L)
            return parseCachedTle(cachedRaw)

        val urls = listOf(
            "https://celestrak.org/SOCRATES/query.php?CODE=25544&TLE=true",
            "https://celestrak.org/satcat/tle.php?CATNR=25544",
            "https://live.ariss.org/iss.txt"
        )
        for (urlStr in urls) {
            try {
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = 8_000
                conn.readTimeout    = 8_000
                conn.setRequestProperty("User-Agent", "N0CALL-AprsClient/1.1 (Android)")
                if (conn.responseCode == 200) {
                    val lines = conn.inputStream.bufferedReader().readText().trim().lines()
                        .map { it.trim() }.filter { it.isNotBlank() }
                    for (i in lines.indices) {
                        if (lines[i].startsWith("1 ") && i + 1 < lines.size &&
                            lines[i + 1].startsWith("2 ")) {
                            val name = if (i > 0) lines[i - 1] else "ISS (ZARYA)"
                            val tle  = TLE(name, lines[i], lines[i + 1])
                            prefs.edit()
                                .putString("tle_json", "${tle.name}\n${tle.line1}\n${tle.line2}")
                                .putLong("tle_time", System.currentTimeMillis())
                                .apply()
                            return tle
                        }
                    }
                }
            } catch (_: Exception) { /* try next source */ }
        }
        return null
    }

    private fun parseCachedTle(raw: String): TLE? {
        val lines = raw.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (lines.size < 3) return null
        return TLE(lines[0], lines[1], lines[2])
    }

    // ── Propagator ────────────────────────────────────────────────────────────

    private val TWOPI   = 2.0 * PI
    private val DEG2RAD = PI / 180.0
    private val RAD2DEG = 180.0 / PI
    private const val GM      = 398600.4418
    private const val RE      = 6378.137   // Earth equatorial radius, km
    private const val J2      = 1.08262668e-3
    private const val F       = 1.0 / 298.257223563  // WGS-84 flattening

    data class SatState(
        val epochJd:   Double,   // Julian Date of TLE epoch
        val incl:      Double,   // inclination (rad)
        val raan:      Double,   // RAAN at epoch (rad)
        val ecc:       Double,   // eccentricity
        val argPe:     Double,   // argument of perigee at epoch (rad)
        val meanAnom:  Double,   // mean anomaly at epoch (rad)
        val meanMotion:Double,   // rev/day
        val bstar:     Double    // BSTAR drag term
    )

    fun parseTle(tle: TLE): SatState? {
        return try {
            val l1 = tle.line1; val l2 = tle.line2
            val epochStr = l1.substring(18, 32).trim()
            var yr  = epochStr.substring(0, 2).toInt()
            yr = if (yr < 57) yr + 2000 else yr + 1900
            val dayOfYear = epochStr.substring(2).toDouble()
            val epochJd   = julianDay(yr, 1, 1) - 0.5 + dayOfYear - 1.0  // JDN is noon; day 1.0 is 0h

            val incl  = l2.substring(8,  16).trim().toDouble() * DEG2RAD
            val raan  = l2.substring(17, 25).trim().toDouble() * DEG2RAD
            val ecc   = ("0." + l2.substring(26, 33).trim()).toDouble()
            val argPe = l2.substring(34, 42).trim().toDouble() * DEG2RAD
            val mAnom = l2.substring(43, 51).trim().toDouble() * DEG2RAD
            val mMot  = l2.substring(52, 63).trim().toDouble()
            val bstar = parseBstar(l1.substring(53, 61).trim())

            SatState(epochJd, incl, raan, ecc, argPe, mAnom, mMot, bstar)
        } catch (e: Exception) { null }
    }

    /** Parses TLE "assumed decimal" format, e.g. " 12345-3" = 0.12345e-3 */
    private fun parseBstar(bs: String): Double {
        if (bs.isBlank()) return 0.0
        return try {
            val sign = if (bs.startsWith('-')) -1.0 else 1.0
            val unsigned = bs.trimStart('-', '+', ' ')
            val mantExp  = unsigned.split('+', '-')
            if (mantExp.size < 2) return 0.0
            sign * ("0." + mantExp[0]).toDouble() *
                10.0.pow((mantExp[1].toInt() * (if (unsigned.contains('-')) -1 else 1)).toDouble())
        } catch (_: Exception) { 0.0 }
    }

    /**
     * Propagates the satellite state to [tMin] minutes after TLE epoch.
     * Returns (ECI position [km], ECI velocity [km/s], isEclipsed).
     * Uses a Keplerian orbit with J2 secular perturbations.
     */
    fun propagate(state: SatState, tMin: Double): Triple<DoubleArray, DoubleArray, Boolean> {
        val n    = state.meanMotion * TWOPI / 86400.0        // rad/s
        val a    = (GM / (n * n)).pow(1.0 / 3.0)             // semi-major axis, km
        val p    = a * (1.0 - state.ecc * state.ecc)         // semi-latus rectum, km
        val cosI = cos(state.incl)
        val pRe  = p / RE
        val pRe2 = pRe * pRe
        val t    = 60.0 * tMin                               // seconds since epoch

        // Secular rates due to J2
        val mAnom = state.meanAnom + n * t
        val argPe = state.argPe + 0.75 * J2 * n * (5.0 * cosI * cosI - 1.0) / pRe2 * t
        val raan  = state.raan - 1.5 * J2 * n * cosI / pRe2 * t

        // Kepler's equation
        var ecc_anom = mAnom
        for (k in 0 until 10) ecc_anom = mAnom + state.ecc * sin(ecc_anom)

        val sinE = sin(ecc_anom)
        val cosE = cos(ecc_anom)
        val nu   = atan2(sinE * sqrt(1.0 - state.ecc * state.ecc), cosE - state.ecc)      // true anomaly
        val r    = a * (1.0 - state.ecc * cosE)              // orbital radius

        // Position
        val u   = argPe + nu
        val cosRaan = cos(raan); val sinRaan = sin(raan)
        val cosU    = cos(u);    val sinU    = sin(u)
        val sinI    = sin(state.incl)

        val x = r * (cosRaan * cosU - sinRaan * sinU * cosI)
        val y = r * (sinRaan * cosU + cosRaan * sinU * cosI)
        val z = r * sinU * sinI

        // Velocity
        val coef    = sqrt(GM / p)
        val sinTerm = state.ecc * sin(argPe) + sinU
        val cosTerm = state.ecc * cos(argPe) + cosU
        val vx = coef * (-cosRaan * sinTerm - sinRaan * cosI * cosTerm)
        val vy = coef * (cosRaan * cosI * cosTerm - sinRaan * sinTerm)
        val vz = coef * (sinI * cosTerm)

        val eclipsed = isEclipsed(x, y, z)
        return Triple(doubleArrayOf(x, y, z), doubleArrayOf(vx, vy, vz), eclipsed)
    }

    // ── Coordinate transforms ─────────────────────────────────────────────────

    /** Julian Date (whole + fraction) → GMST in radians */
    private fun gmst(jd: Double): Double {
        val d  = jd - 2451545.0
        val t  = d / 36525.0
        val g  = 280.46061837 + 360.98564736629 * d +
                 0.000387933 * t * t
        return Math.toRadians(g % 360.0)
    }

    /** Greenwich sidereal time in radians, used for topocentric conversions */
    fun greenwichSiderealTime(jd: Double): Double {
        val t = (floor(jd + 0.5) - 0.5 - 2451545.0) / 36525.0  // centuries at 0h UT
        return ((100.4606184 + 36000.77004 * t + 0.000387933 * t * t +
                 360.98564724 * (jd + 0.5 - floor(jd + 0.5))) % 360.0) * DEG2RAD
    }

    /** Local sidereal time in radians for an east longitude in degrees */
    private fun localSiderealTime(lonDeg: Double, jd: Double): Double =
        (Math.toRadians(lonDeg) + gmst(jd)) % TWOPI

    fun julianDay(year: Int, month: Int, day: Int): Double {
        val a = (14 - month) / 12
        val y = year + 4800 - a
        val m = month + 12 * a - 3
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045.0
    }

    fun unixToJd(epochSec: Long): Double = 2440587.5 + epochSec / 86400.0
    fun jdToUnix(jd: Double): Long      = ((jd - 2440587.5) * 86400.0).toLong()

    /** ECI → azimuth (0–360°) and elevation (degrees above horizon) */
    fun eciToAzEl(
        eciPos: DoubleArray, lat: Double, lon: Double, altKm: Double, jd: Double
    ): Pair<Double, Double> {
        val theta = greenwichSiderealTime(jd)
        val phi   = lat * DEG2RAD
        val lam   = lon * DEG2RAD + theta

        // Observer position in ECI (WGS-84)
        val e2 = 2 * F - F * F
        val N  = RE / sqrt(1 - e2 * sin(phi).pow(2.0))
        val obsX = (N + altKm) * cos(phi) * cos(lam)
        val obsY = (N + altKm) * cos(phi) * sin(lam)
        val obsZ = (N * (1 - e2) + altKm) * sin(phi)

        // Range vector in ECI
        val dx = eciPos[0] - obsX
        val dy = eciPos[1] - obsY
        val dz = eciPos[2] - obsZ

        // Rotate ECI → ENU (East-North-Up) at observer
        val sinPhi = sin(phi); val cosPhi = cos(phi)
        val sinLam = sin(lam); val cosLam = cos(lam)

        val east  = -sinLam * dx + cosLam * dy
        val north = -sinPhi * cosLam * dx - sinPhi * sinLam * dy + cosPhi * dz
        val up    =  cosPhi * cosLam * dx + cosPhi * sinLam * dy + sinPhi * dz

        val range = sqrt(dx * dx + dy * dy + dz * dz)
        val az    = (atan2(east, north) * RAD2DEG + 360.0) % 360.0
        val el    = asin(up / range) * RAD2DEG
        return Pair(az, el)
    }

    /**
     * Computes the line-of-sight range-rate from the observer to the satellite.
     * Positive value = satellite is receding → received frequency is lower (negative Doppler offset).
     * Negative value = satellite is approaching → received frequency is higher (positive Doppler offset).
     * Both position and velocity must be in the same ECI reference frame (km and km/s).
     */
    fun rangeRate(satPos: DoubleArray, satVel: DoubleArray, obsEci: DoubleArray): Double {
        val dx = satPos[0] - obsEci[0]
        val dy = satPos[1] - obsEci[1]
        val dz = satPos[2] - obsEci[2]
        val range = sqrt(dx * dx + dy * dy + dz * dz)
        if (range < 1e-3) return 0.0
        return (dx * satVel[0] + dy * satVel[1] + dz * satVel[2]) / range
    }

    /**
     * Returns the apparent downlink frequency of a transmission shifted by Doppler.
     * @param nominalMHz Nominal transmit frequency in MHz
     * @param rangeRateKmS Range-rate in km/s (positive = receding)
     * @return shifted receive frequency in MHz
     */
    fun dopplerMHz(nominalMHz: Double, rangeRateKmS: Double): Double =
        nominalMHz * (1.0 - rangeRateKmS / 299792.458)  // speed of light, km/s

    /** Returns the observer position in ECI coordinates (km), spherical Earth. */
    private fun obsEci(obs_lat: Double, obs_lon: Double, jd: Double): DoubleArray {
        val theta = localSiderealTime(obs_lon, jd)
        val phi   = Math.toRadians(obs_lat)
        return doubleArrayOf(
            RE * cos(phi) * cos(theta),
            RE * cos(phi) * sin(theta),
            RE * sin(phi)
        )
    }

    /** Simplified eclipse test: position within 1.01 Earth radii of the centre */
    private fun isEclipsed(x: Double, y: Double, z: Double): Boolean =
        sqrt(x * x + y * y + z * z) < RE * 1.01

    /** True when the Sun is above -6° at the observer (simplified Sun position) */
    private fun isSunlit(obs_lat: Double, obs_lon: Double, jd: Double): Boolean {
        val t     = (jd - 2451545.0) / 36525.0
        val m     = DEG2RAD * (357.52911 + 35999.05029 * t)
        val l     = DEG2RAD * (280.46646 + 36000.76983 * t)
        val eclLon = l + DEG2RAD * (1.914602 - 0.004817 * t) * sin(m)
        val eps    = DEG2RAD * 23.4393
        val sunDec = asin(sin(eps) * sin(eclLon))
        val sunRa  = atan2(cos(eps) * sin(eclLon), cos(eclLon))
        val gmstVal = greenwichSiderealTime(jd)
        val sunHa  = gmstVal + obs_lon * DEG2RAD - sunRa
        val sunAlt = asin(sin(obs_lat * DEG2RAD) * sin(sunDec) +
                          cos(obs_lat * DEG2RAD) * cos(sunDec) * cos(sunHa)) * RAD2DEG
        return sunAlt > -6.0   // civil twilight threshold
    }

    // ── Pass prediction ───────────────────────────────────────────────────────

    /**
     * Predicts ISS passes over the next [daysAhead] days from [fromEpochSec].
     *
     * @param tle           Current ISS TLE
     * @param lat           Observer latitude, degrees N
     * @param lon           Observer longitude, degrees E
     * @param altKm         Observer altitude, km above sea level
     * @param fromEpochSec  Start time, Unix seconds (default: now)
     * @param daysAhead     How many days to predict
     * @param minElevDeg    Minimum peak elevation to report (degrees)
     */
    fun predict(
        tle: TLE,
        lat: Double,
        lon: Double,
        altKm: Double = 0.1,
        fromEpochSec: Long = System.currentTimeMillis() / 1000L,
        daysAhead: Int = 5,
        minElevDeg: Double = 10.0
    ): PredictResult {
        val state  = parseTle(tle) ?: return PredictResult(emptyList())
        val jdStart = unixToJd(fromEpochSec)
        val jdEnd   = jdStart + daysAhead
        val step    = 0.5 / 1440.0   // 30-second steps (fraction of a day)

        val passes       = mutableListOf<PassEvent>()
        var inPass       = false
        var riseJd       = 0.0
        var maxElev      = 0.0
        var maxJd        = 0.0
        var riseAz       = 0.0
        var maxAz        = 0.0

        var jd = jdStart
        while (jd < jdEnd) {
            val tMin    = (jd - state.epochJd) * 1440.0
            val (pos, _, _) = propagate(state, tMin)
            val (az, el) = eciToAzEl(pos, lat, lon, altKm, jd)

            if (!inPass && el > 0.0) {
                inPass  = true
                riseJd  = jd
                maxElev = el; maxAz = az; riseAz = az; maxJd = jd
            } else if (inPass) {
                if (el > maxElev) { maxElev = el; maxAz = az; maxJd = jd }
                if (el <= 0.0) {
                    inPass = false
                    if (maxElev >= minElevDeg) {
                        val visible = !isSunlit(lat, lon, riseJd)
                        val (pMaxPos, pMaxVel, _) = propagate(state, (maxJd - state.epochJd) * 1440.0)
                        val peakRangeRate = rangeRate(pMaxPos, pMaxVel, obsEci(lat, lon, maxJd))
                        passes.add(PassEvent(
                            riseTime         = jdToUnix(riseJd),
                            maxTime          = jdToUnix(maxJd),
                            setTime          = jdToUnix(jd),
                            maxElevDeg       = maxElev,
                            riseAzDeg        = riseAz,
                            maxAzDeg         = maxAz,
                            setAzDeg         = az,
                            visible          = visible,
                            peakRangeRateKmS = peakRangeRate
                        ))
                    }
                }
            }
            jd += step
        }
        return PredictResult(passes.sortedBy { it.riseTime })
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    /** Convert a compass bearing (0–360°) to 16-point compass string */
    fun azDirName(deg: Double): String {
        val dirs = listOf("N", "NNE", "NE", "ENE",
                          "E", "ESE", "SE", "SSE",
                          "S", "SSW", "SW", "WSW",
                          "W", "WNW", "NW", "NNW")
        return dirs[((deg / 22.5) + 0.5).toInt() % 16]
    }
}
