package com.zenvalin.aprsclient

/**
 * Calls the activity's showBleTncConnect wherever a () -> Unit is expected.
 */
private class ShowBleTncConnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showBleTncConnect() }
}
