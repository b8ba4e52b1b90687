/*
 * A circular alert zone, given as a centre point and a radius in kilometres, with separate flags
 * for alerting on entry and on exit.
 */
package com.zenvalin.aprsclient

import java.util.UUID

data class GeoFence(
    val id:        String  = UUID.randomUUID().toString(),
    val name:      String,
    val lat:       Double,
    val lon:       Double,
    val radiusKm:  Double,
    val callsign:  String  = "",    // empty = alert for all stations
    val alertOnEnter: Boolean = true,
    val alertOnExit:  Boolean = false
)
