package com.zenvalin.aprsclient

/**
 * Holds no state; calls showCallsignProfiles wherever a () -> Unit is expected.
 */
private class ShowCallsignProfilesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showCallsignProfiles() }
}
