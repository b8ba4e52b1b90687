/*
 * Exposes the activity's showAbout as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowAboutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showAbout()
}
