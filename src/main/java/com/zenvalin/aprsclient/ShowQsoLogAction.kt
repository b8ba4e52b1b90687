package com.zenvalin.aprsclient

/**
 * Calls the activity's showQsoLog wherever a () -> Unit is expected.
 */
private class ShowQsoLogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showQsoLog() }
}
