package com.zenvalin.aprsclient

/**
 * Holds no state; calls showKissTncConnect wherever a () -> Unit is expected.
 */
private class ShowKissTncConnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showKissTncConnect() }
}
