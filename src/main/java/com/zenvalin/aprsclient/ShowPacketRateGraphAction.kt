package com.zenvalin.aprsclient

/**
 * Holds no state; calls showPacketRateGraph wherever a () -> Unit is expected.
 */
private class ShowPacketRateGraphAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showPacketRateGraph() }
}
