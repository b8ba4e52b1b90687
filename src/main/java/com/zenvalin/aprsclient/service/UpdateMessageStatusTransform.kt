/*
 * Gives the app's own messages that have a given id a new status, as a function over a message
 * list; every other entry comes back unchanged.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AprsMessage
import com.zenvalin.aprsclient.data.MessageStatus

private class UpdateMessageStatusTransform(
    private val msgId: String,
    private val status: MessageStatus
) : (List<AprsMessage>) -> List<AprsMessage> {
    override fun invoke(current: List<AprsMessage>) =
        current.map { m ->
            if (m.id == msgId && m.isOwn) m.copy(status = status) else m
        }
}
