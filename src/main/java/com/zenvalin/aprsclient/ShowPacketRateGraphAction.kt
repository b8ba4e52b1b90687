package com.zenvalin.aprsclient

/**
 * Calls the activity's showPacketRateGraph wherever a () -> Unit is expected.
 */
private class ShowPacketRateGraphAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showPacketRateGraph() }
}
