/*
 * Choice of kilometres or miles as a distance unit.
 */
package com.zenvalin.aprsclient.data

enum class DistanceUnit { KM, MILES }
