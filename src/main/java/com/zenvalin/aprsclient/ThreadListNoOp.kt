package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsMessage

/**
 * Thread-list callback that ignores the list it receives.
 */
internal object ThreadListNoOp : (List<AprsMessage>) -> Unit {
    /**
     * Does nothing with the list it receives.
     */
    override fun invoke(threads: List<AprsMessage>) = Unit
}
