/*
 * Fetches propagation indices on a background IO scope and publishes them as a PropData through a
 * StateFlow that starts as null. fetch first tries the NOAA WWV text bulletin with parse. On any
 * exception it falls back to the hamqsl XML feed with parseHamqsl. Both parsers put 0 in place of
 * missing values and rate HF with hfCond. If both requests fail, the flow keeps its previous
 * value.
 */
package com.zenvalin.aprsclient.data

import com.zenvalin.aprsclient.AppLogger
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object PropFetcher {
    private const val TAG = "PropFetcher"

    private val _data = MutableStateFlow<PropData?>(null)
    val data: StateFlow<PropData?> = _data

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetch calls still
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returns the first run of digits after the first occurrence of the marker, so "SOLAR FLUX 142
     * AND" gives 142. It returns null if the marker or the digits are absent.
     */
    private fun extractInt(line: String, after: String): Int? {
        val markerIdx = line.indexOf(after); if (markerIdx < 0) return null
        return Regex("\\d+").find(line.substring(markerIdx + after.length))?.value?.toIntOrNull()
    }

    private fun hfCond(sfi: Int, k: Int) = when {
        sfi >= 150 && k <= 2 -> "Excellent"; sfi >= 120 && k <= 3 -> "Good"
        sfi >= 90  && k <= 4 -> "Fair";      else -> "Poor"
    }

    internal fun parse(text: String): PropData {
        var sfi = 0; var a = 0; var k = 0
        // Lines are uppercased before matching. A later matching line overwrites an earlier value,
        // and a line that yields no number leaves the value unchanged.
        for (line in text.lines()) {
            val u = line.uppercase()
            if ("SOLAR FLUX" in u) extractInt(u, "SOLAR FLUX")?.let { sfi = it }
            if ("A-INDEX" in u || "A INDEX" in u) extractInt(u, "INDEX")?.let { a = it }
            // When " WAS " is present, the number is read after it, which skips any digits between
            // INDEX and WAS.
            if ("K-INDEX" in u || "K INDEX" in u) extractInt(u, if (" WAS " in u) " WAS " else "INDEX")?.let { k = it }
        }
        return PropData(solarFlux = sfi, aIndex = a, kIndex = k,
            updated = "NOAA WWV", condHf = hfCond(sfi, k))
    }

    // hamqsl.com XML parse
    internal fun parseHamqsl(xml: String): PropData {
        // Extract values from XML like <solarflux>123</solarflux>
        fun extractTag(name: String): String? {
            val open = xml.indexOf("<$name>").takeIf { it >= 0 } ?: return null
            val close = xml.indexOf("</$name>").takeIf { it >= 0 } ?: return null
            // Adding 2 skips the angle brackets around the name: for "<kindex>3</kindex>" at index
            // 0, 6 + 2 gives 8, the position of the 3.
            return xml.substring(open + name.length + 2, close).trim()
        }
        val sfi = extractTag("solarflux")?.toIntOrNull() ?: 0
        val a = extractTag("aindex")?.toIntOrNull() ?: 0
        val k = extractTag("kindex")?.toIntOrNull() ?: 0
        val sunspots = extractTag("sunspots")?.toIntOrNull() ?: 0
        val xray = extractTag("xray") ?: ""
        return PropData(solarFlux = sfi, aIndex = a, kIndex = k, sunspots = sunspots,
            xray = xray, updated = "hamqsl.com", condHf = hfCond(sfi, k))
    }

    fun fetch() {
        scope.launch {
            try {
                val text = URL("https://services.swpc.noaa.gov/text/wwv.txt").readText()
                _data.value = parse(text)
                AppLogger.i(TAG, "Propagation data updated: SFI=${_data.value?.solarFlux} K=${_data.value?.kIndex}")
            } catch (e: Exception) {
                AppLogger.w(TAG, "Prop fetch failed: ${e.message}")
                // Try alternate source
                try {
                    val text = URL("https://www.hamqsl.com/solar.php").readText()
                    _data.value = parseHamqsl(text)
                } catch (e2: Exception) {
                    AppLogger.w(TAG, "Alternate prop fetch failed: ${e2.message}")
                }
            }
        }
    }
}
