package com.zenvalin.aprsclient

/**
 * Holds no state; calls showBluetoothTnc wherever a () -> Unit is expected.
 */
private class ShowBluetoothTncAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showBluetoothTnc() }
}
