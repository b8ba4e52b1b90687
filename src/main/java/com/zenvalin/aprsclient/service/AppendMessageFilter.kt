/*
 * Adds one message to a list, first removing any entry with the same non-blank id, sender and
 * recipient, then keeps only the last 200 entries.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AprsMessage

internal class AppendMessageFilter(
    private val msg: AprsMessage
) : (List<AprsMessage>) -> List<AprsMessage> {

    override fun invoke(current: List<AprsMessage>): List<AprsMessage> {
        val filtered =
            if (msg.id.isNotBlank()) {
                current.filterNot {
                    it.id == msg.id &&
                            it.fromCall == msg.fromCall &&
                            it.toCall == msg.toCall
                }
            } else {
                current
            }

        // The new message is appended before trimming, so it always survives; 200 old entries plus
        // it make 201, and the first is dropped.
        return (filtered + msg).takeLast(200)
    }
}
