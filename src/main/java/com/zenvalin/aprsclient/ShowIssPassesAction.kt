package com.zenvalin.aprsclient

/**
 * Calls the activity's showIssPasses wherever a () -> Unit is expected.
 */
private class ShowIssPassesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showIssPasses() }
}
