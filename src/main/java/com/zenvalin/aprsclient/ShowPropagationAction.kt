package com.zenvalin.aprsclient

/**
 * Holds no state; calls showPropagation wherever a () -> Unit is expected.
 */
private class ShowPropagationAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showPropagation() }
}
