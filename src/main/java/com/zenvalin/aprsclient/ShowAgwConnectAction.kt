package com.zenvalin.aprsclient

/**
 * Holds no state; calls showAgwConnect wherever a () -> Unit is expected.
 */
private class ShowAgwConnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showAgwConnect() }
}
