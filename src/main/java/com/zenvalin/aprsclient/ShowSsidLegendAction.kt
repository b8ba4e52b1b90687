/*
 * Exposes the activity's showSsidLegend as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowSsidLegendAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showSsidLegend()
}
