package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsMessage

/**
 * Message filter that passes the messages through unchanged.
 */
internal object MessagesViewIdentity : (List<AprsMessage>) -> List<AprsMessage> {
    /**
     * Returns the same list instance without copying it.
     */
    override fun invoke(msgs: List<AprsMessage>): List<AprsMessage> = msgs
}
