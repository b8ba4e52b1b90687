/*
 * Exposes the activity's showGeoFenceManager as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowGeoFenceManagerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showGeoFenceManager()
}
