package com.zenvalin.aprsclient

/**
 * Holds no state; calls showTrackLog wherever a () -> Unit is expected.
 */
private class ShowTrackLogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showTrackLog() }
}
