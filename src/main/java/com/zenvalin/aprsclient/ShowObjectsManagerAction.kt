package com.zenvalin.aprsclient

/**
 * Holds no state; calls showObjectsManager wherever a () -> Unit is expected.
 */
private class ShowObjectsManagerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showObjectsManager() }
}
