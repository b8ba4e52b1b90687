package com.zenvalin.aprsclient

/**
 * Holds no state; calls showEmailGateway wherever a () -> Unit is expected.
 */
private class ShowEmailGatewayAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showEmailGateway() }
}
