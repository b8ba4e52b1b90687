/*
 * Exposes the activity's loadKmlOverlay as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class LoadKmlOverlayAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.loadKmlOverlay()
}
