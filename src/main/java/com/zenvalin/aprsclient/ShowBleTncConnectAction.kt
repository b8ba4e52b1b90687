package com.zenvalin.aprsclient

/**
 * Holds no state; calls showBleTncConnect wherever a () -> Unit is expected.
 */
private class ShowBleTncConnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showBleTncConnect() }
}
