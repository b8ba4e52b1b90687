/*
 * One telemetry sample: arrival time, sequence number, five optional analog values and an integer
 * digital field.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class TelemetryReading(
    val time: Instant,
    val seq: Int,
    val a1: Double?,
    val a2: Double?,
    val a3: Double?,
    val a4: Double?,
    val a5: Double?,
    val digital: Int = 0
)
