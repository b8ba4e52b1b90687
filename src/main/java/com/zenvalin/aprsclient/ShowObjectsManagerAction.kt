package com.zenvalin.aprsclient

/**
 * Calls the activity's showObjectsManager wherever a () -> Unit is expected.
 */
private class ShowObjectsManagerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showObjectsManager() }
}
