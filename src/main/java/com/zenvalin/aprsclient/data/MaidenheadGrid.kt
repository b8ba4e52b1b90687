package com.zenvalin.aprsclient.data

import java.util.Locale

/**
 * Converts between lat/lon and Maidenhead Locator (grid square) strings.
 * Supports 4-character (e.g. "IO90") and 6-character (e.g. "IO90ab") grids.
 */
object MaidenheadGrid {

    /** Convert lat/lon (decimal degrees) to a Maidenhead grid string (6 chars). */
    fun toGrid(lat: Double, lon: Double): String {
        // Shift to non-negative ranges, longitude 0..360 and latitude 0..180. For example, lat
        // 51.5 and lon -0.1 become 141.5 and 179.9.
        val lonF = lon + 180.0
        val latF = lat + 90.0

        // Fields are 20° of longitude by 10° of latitude: 179.9/20 = 8 gives 'I', and 141.5/10 =
        // 14 gives 'O'.
        val lonField = (lonF / 20.0).toInt()
        val latField = (latF / 10.0).toInt()

        val lonInField = lonF % 20.0
        val latInField = latF % 10.0

        // Squares are 2° by 1°: 19.9/2 gives 9, and 1.5 gives 1.
        val lonSquare = (lonInField / 2.0).toInt()
        val latSquare = (latInField / 1.0).toInt()

        // Subsquares are 1/12° by 1/24°: 1.9*12 = 22 gives 'w', and 0.5*24 = 12 gives 'm', so the
        // result is "IO91wm".
        val lonSubsquare = (lonInField % 2.0 / (2.0 / 24.0)).toInt()
        val latSubsquare = (latInField % 1.0 / (1.0 / 24.0)).toInt()

        return buildString {
            append(('A' + lonField))
            append(('A' + latField))
            append(lonSquare)
            append(latSquare)
            append(('a' + lonSubsquare))
            append(('a' + latSubsquare))
        }
    }

    /**
     * Convert a Maidenhead grid string to the CENTRE of the grid square.
     * Returns null if the string is invalid.
     */
    fun toLatLon(grid: String): Pair<Double, Double>? {
        val g = grid.uppercase(Locale.ROOT).trim()
        if (!isValid(g)) return null
        return try {
            // Adding half a cell gives the centre: 1/24° for a subsquare, or 1° for a square.
            val lonF = (g[0] - 'A')  * 20.0 - 180.0 +
                       (g[2] - '0')  * 2.0 +
                       if (g.length >= 6) ((g[4].lowercaseChar() - 'a') * (1.0/12.0) + (1.0/24.0)) else 1.0

            // The latitude half-cells are 1/48° for a subsquare and 0.5° for a square.
            val latF = (g[1] - 'A')  * 10.0 - 90.0 +
                       (g[3] - '0')  * 1.0 +
                       if (g.length >= 6) ((g[5].lowercaseChar() - 'a') * (1.0/24.0) + (1.0/48.0)) else 0.5

            Pair(latF, lonF)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns true for a 4- to 6-char Maidenhead grid. The subsquare letters are checked only at 6
     * chars, so a 5-char string passes on its first four.
     */
    fun isValid(grid: String): Boolean {
        val g = grid.uppercase(Locale.ROOT).trim()
        return g.length in 4..6 &&
            g[0] in 'A'..'R' && g[1] in 'A'..'R' &&
            g[2] in '0'..'9' && g[3] in '0'..'9' &&
            (g.length < 6 || (g[4].lowercaseChar() in 'a'..'x' &&
                              g[5].lowercaseChar() in 'a'..'x'))
    }
}
