package com.zenvalin.aprsclient

/**
 * Calls the activity's showAgwConnect wherever a () -> Unit is expected.
 */
private class ShowAgwConnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showAgwConnect() }
}
