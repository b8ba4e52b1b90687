package com.zenvalin.aprsclient

/**
 * Calls the activity's showKissTncConnect wherever a () -> Unit is expected.
 */
private class ShowKissTncConnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showKissTncConnect() }
}
