package com.zenvalin.aprsclient

/**
 * Holds no state; calls showStreamLogs wherever a () -> Unit is expected.
 */
private class ShowStreamLogsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showStreamLogs() }
}
