package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsMessage

/** Default message filter: returns the messages unchanged. */
internal object MessageFilterIdentity : (List<AprsMessage>) -> List<AprsMessage> {
    /**
     * Returns the same list instance without copying it.
     */
    override fun invoke(messages: List<AprsMessage>): List<AprsMessage> = messages
}
