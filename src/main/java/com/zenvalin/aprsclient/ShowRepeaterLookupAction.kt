/*
 * Exposes the activity's showRepeaterLookup as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowRepeaterLookupAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showRepeaterLookup()
}
