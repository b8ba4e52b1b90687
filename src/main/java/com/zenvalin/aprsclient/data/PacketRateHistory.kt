package com.zenvalin.aprsclient.data

import java.time.Instant
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Tracks packet receive rate history, one sample per bucket of at least a minute.
 * Call [tick] each time a packet arrives.
 */
object PacketRateHistory {

    /**
     * Each sample covers a bucket of at least a minute, so 288 samples span at least 288 minutes.
     */
    private const val MAX_SAMPLES = 288   // oldest samples are dropped beyond this
    private const val BUCKET_SECS = 60L   // collect packets for 1 minute, then record rate

    private val samples      = ConcurrentLinkedDeque<RateSample>()
    private var bucketCount  = 0
    private var bucketStart  = Instant.now()

    /** Call this every time a decoded packet arrives. */
    fun tick() {
        val now = Instant.now()
        // A bucket closes only on the first tick after 60 s, so quiet periods stretch it.
        val elapsed = now.epochSecond - bucketStart.epochSecond
        bucketCount++
        if (elapsed >= BUCKET_SECS) {
            // For example, 5 packets over 120 s gives 5/2 = 2.5 per minute. The count includes the
            // closing packet.
            val rate = bucketCount / (elapsed / 60f)   // packets per minute
            samples.addLast(RateSample(now, rate))
            while (samples.size > MAX_SAMPLES) samples.removeFirst()
            bucketCount = 0
            bucketStart = now
        }
    }

    fun getSamples(): List<RateSample> = samples.toList()

    /** Current rate estimate (packets/min) based on time since last bucket flush. */
    fun currentRate(): Float {
        // The floor of 1 s avoids dividing by zero straight after a flush.
        val elapsed = (Instant.now().epochSecond - bucketStart.epochSecond).coerceAtLeast(1)
        return bucketCount / (elapsed / 60f)
    }
}
