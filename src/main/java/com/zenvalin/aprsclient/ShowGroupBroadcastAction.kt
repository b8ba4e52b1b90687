package com.zenvalin.aprsclient

/**
 * Calls the activity's showGroupBroadcast wherever a () -> Unit is expected.
 */
private class ShowGroupBroadcastAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showGroupBroadcast() }
}
