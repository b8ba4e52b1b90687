package com.zenvalin.aprsclient

/**
 * Holds no state; calls showAudioTnc wherever a () -> Unit is expected.
 */
private class ShowAudioTncAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showAudioTnc() }
}
