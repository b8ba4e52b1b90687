/*
 * Holds one APRS text message with its sender, recipient, delivery status, retry count and a send
 * time in epoch seconds.
 */
package com.zenvalin.aprsclient.data

import java.time.Instant

data class AprsMessage(
    val id: String,
    val fromCall: String,
    val toCall: String,
    val text: String,
    val timestampEpoch: Long = System.currentTimeMillis() / 1000,
    val status: MessageStatus = MessageStatus.RECEIVED,
    val retries: Int = 0,
    val isOwn: Boolean = false,
    val forMe: Boolean = false,
) {
    /**
     * Rebuilt on each read from seconds, not milliseconds.
     */
    val timestamp: Instant get() = Instant.ofEpochSecond(timestampEpoch)
}
