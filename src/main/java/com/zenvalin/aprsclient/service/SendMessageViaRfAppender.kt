/*
 * Adds the outgoing message at the end, trimming the list to its newest 200.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AprsMessage

private class SendMessageViaRfAppender(private val outMsg: AprsMessage) : (List<AprsMessage>) -> List<AprsMessage> {
    override fun invoke(current: List<AprsMessage>) = (current + outMsg).takeLast(200)
}
