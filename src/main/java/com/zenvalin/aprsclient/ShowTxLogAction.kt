package com.zenvalin.aprsclient

/**
 * Calls the activity's showTxLog wherever a () -> Unit is expected.
 */
private class ShowTxLogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showTxLog() }
}
