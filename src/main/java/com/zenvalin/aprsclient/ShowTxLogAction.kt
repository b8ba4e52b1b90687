package com.zenvalin.aprsclient

/**
 * Holds no state; calls showTxLog wherever a () -> Unit is expected.
 */
private class ShowTxLogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showTxLog() }
}
