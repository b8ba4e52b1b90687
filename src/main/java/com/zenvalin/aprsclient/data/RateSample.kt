/*
 * Pairs a rate value with the instant it was sampled.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class RateSample(val time: Instant, val rate: Float)
