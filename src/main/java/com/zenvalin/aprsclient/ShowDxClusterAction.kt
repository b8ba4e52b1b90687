/*
 * Exposes the activity's showDxCluster as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowDxClusterAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showDxCluster()
}
