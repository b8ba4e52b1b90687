/*
 * Holds one snapshot of solar and geomagnetic indices and text conditions, and derives an HF
 * rating and a K-index colour from the numbers.
 */
package com.zenvalin.aprsclient.data

data class PropData(
    val solarFlux: Int = 0,
    val aIndex: Int = 0,
    val kIndex: Int = 0,
    val sunspots: Int = 0,
    val xray: String = "",
    val updated: String = "",
    val condHf: String = "Unknown",
    val condVhf: String = "Unknown",
    val condAurora: String = "No",
) {
    /**
     * The first matching row wins, and both limits must hold: SFI 160 with K 3 misses Excellent
     * and lands on Good.
     */
    val hfCondDescription: String get() = when {
        solarFlux >= 150 && kIndex <= 2 -> "Excellent"
        solarFlux >= 120 && kIndex <= 3 -> "Good"
        solarFlux >= 90  && kIndex <= 4 -> "Fair"
        solarFlux >= 70                 -> "Poor"
        else                            -> "Very Poor"
    }
    val kColor get() = when {
        kIndex <= 1 -> 0xFF43A047.toInt()   // green — quiet
        kIndex <= 3 -> 0xFFFFCA28.toInt()   // yellow — active
        kIndex <= 5 -> 0xFFFF8F00.toInt()   // orange — minor storm
        else        -> 0xFFE53935.toInt()   // red — storm
    }
}
