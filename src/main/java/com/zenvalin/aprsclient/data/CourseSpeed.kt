/*
 * Pairs a course in whole degrees with a speed in knots.
 */
package com.zenvalin.aprsclient.data

data class CourseSpeed(val courseDeg: Int, val speedKnots: Double)
