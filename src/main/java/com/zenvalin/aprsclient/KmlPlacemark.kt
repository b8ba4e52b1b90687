/*
 * A named, described point at a latitude and longitude.
 */
package com.zenvalin.aprsclient

data class KmlPlacemark(val name: String, val desc: String, val lat: Double, val lon: Double)
