package com.zenvalin.aprsclient

/**
 * Calls the activity's showAudioTnc wherever a () -> Unit is expected.
 */
private class ShowAudioTncAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showAudioTnc() }
}
