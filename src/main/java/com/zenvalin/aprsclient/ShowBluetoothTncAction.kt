package com.zenvalin.aprsclient

/**
 * Calls the activity's showBluetoothTnc wherever a () -> Unit is expected.
 */
private class ShowBluetoothTncAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showBluetoothTnc() }
}
