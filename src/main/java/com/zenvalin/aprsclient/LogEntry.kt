/*
 * A log record with level, tag and message, timestamped at construction by default.
 */
package com.zenvalin.aprsclient

import java.time.Instant

data class LogEntry(
    val time:  Instant = Instant.now(),
    val level: LogLevel,
    val tag:   String,
    val msg:   String
)
