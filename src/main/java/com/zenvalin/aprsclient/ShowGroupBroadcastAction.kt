package com.zenvalin.aprsclient

/**
 * Holds no state; calls showGroupBroadcast wherever a () -> Unit is expected.
 */
private class ShowGroupBroadcastAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showGroupBroadcast() }
}
