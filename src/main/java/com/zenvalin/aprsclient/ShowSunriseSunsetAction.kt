package com.zenvalin.aprsclient

/**
 * Calls the activity's showSunriseSunset wherever a () -> Unit is expected.
 */
private class ShowSunriseSunsetAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showSunriseSunset() }
}
