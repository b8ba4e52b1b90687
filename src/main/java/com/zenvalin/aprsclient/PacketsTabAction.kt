/*
 * Copies the activity's total received-packet count into the count kept for the last packets view,
 * then switches to tab index 1.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.FrameLayout

private class PacketsTabAction(
    private val activity: MainActivity,
    private val allHuds: List<View>,
    private val settingsFrame: FrameLayout,
    private val bulletinsFrame: FrameLayout,
    private val heardFrame: FrameLayout
) : () -> Unit {
    override fun invoke() {
        activity.packetCountAtLastPacketsView = activity.totalPacketsReceived
        activity.switchTab(1)
    }
}
