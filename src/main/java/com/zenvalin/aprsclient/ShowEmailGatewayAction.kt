package com.zenvalin.aprsclient

/**
 * Calls the activity's showEmailGateway wherever a () -> Unit is expected.
 */
private class ShowEmailGatewayAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showEmailGateway() }
}
