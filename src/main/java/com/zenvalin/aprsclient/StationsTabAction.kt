/*
 * Stores the current size of the view model's station map as the count at the last log view, then
 * switches to tab index 6.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.FrameLayout

private class StationsTabAction(
    private val activity: MainActivity,
    private val allHuds: List<View>,
    private val settingsFrame: FrameLayout,
    private val bulletinsFrame: FrameLayout,
    private val heardFrame: FrameLayout
) : () -> Unit {
    override fun invoke() {
        activity.stationCountAtLastLogView = activity.vm.stationMap.value.size
        activity.switchTab(6)
    }
}
