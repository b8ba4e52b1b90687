package com.zenvalin.aprsclient

/**
 * Holds no state; calls showQsoLog wherever a () -> Unit is expected.
 */
private class ShowQsoLogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showQsoLog() }
}
