/*
 * True once more than 60000 ms separate now and gatedAtMs.
 */
package com.zenvalin.aprsclient.service

private class TxIgateAgeCheck(private val now: Long) : (Long) -> Boolean {
    override fun invoke(gatedAtMs: Long) = now - gatedAtMs > 60_000L
}
