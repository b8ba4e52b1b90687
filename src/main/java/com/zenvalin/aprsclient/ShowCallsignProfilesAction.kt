package com.zenvalin.aprsclient

/**
 * Calls the activity's showCallsignProfiles wherever a () -> Unit is expected.
 */
private class ShowCallsignProfilesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showCallsignProfiles() }
}
