/*
 * Immutable per-category packet counters, each defaulting to zero.
 */
package com.zenvalin.aprsclient.service

data class AprsStats(
    val total: Int = 0,
    val positions: Int = 0,
    val messages: Int = 0,
    val weather: Int = 0
)
