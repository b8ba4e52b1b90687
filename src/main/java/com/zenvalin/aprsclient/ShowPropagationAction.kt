package com.zenvalin.aprsclient

/**
 * Calls the activity's showPropagation wherever a () -> Unit is expected.
 */
private class ShowPropagationAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showPropagation() }
}
