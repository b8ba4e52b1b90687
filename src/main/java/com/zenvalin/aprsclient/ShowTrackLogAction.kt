package com.zenvalin.aprsclient

/**
 * Calls the activity's showTrackLog wherever a () -> Unit is expected.
 */
private class ShowTrackLogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showTrackLog() }
}
