/*
 * Appends the outgoing message and keeps the newest 200; beyond that, the oldest drops.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AprsMessage

private class SendMessageViaIsAppender(private val outMsg: AprsMessage) : (List<AprsMessage>) -> List<AprsMessage> {
    override fun invoke(current: List<AprsMessage>) = (current + outMsg).takeLast(200)
}
