package com.zenvalin.aprsclient

/**
 * Holds no state; calls showSunriseSunset wherever a () -> Unit is expected.
 */
private class ShowSunriseSunsetAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showSunriseSunset() }
}
