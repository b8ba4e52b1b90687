package com.zenvalin.aprsclient

/**
 * Holds no state; calls showIssPasses wherever a () -> Unit is expected.
 */
private class ShowIssPassesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showIssPasses() }
}
