/*
 * Appends the outgoing message and keeps only the newest 200, dropping the oldest.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AprsMessage

private class SendMessageAppender(private val outMsg: AprsMessage) : (List<AprsMessage>) -> List<AprsMessage> {
    override fun invoke(current: List<AprsMessage>) = (current + outMsg).takeLast(200)
}
