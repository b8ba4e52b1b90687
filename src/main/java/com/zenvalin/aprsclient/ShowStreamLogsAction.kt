package com.zenvalin.aprsclient

/**
 * Calls the activity's showStreamLogs wherever a () -> Unit is expected.
 */
private class ShowStreamLogsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showStreamLogs() }
}
