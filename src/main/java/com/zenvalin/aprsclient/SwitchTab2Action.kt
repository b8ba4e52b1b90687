package com.zenvalin.aprsclient

import android.view.View
import android.widget.FrameLayout

/**
 * Switches to fixed tab index 2, passing the HUD list and frames captured at construction on every
 * call.
 */
private class SwitchTab2Action(
    private val activity: MainActivity,
    private val allHuds: List<View>,
    private val settingsFrame: FrameLayout,
    private val bulletinsFrame: FrameLayout,
    private val heardFrame: FrameLayout,
) : () -> Unit {
    override fun invoke() = activity.switchTab(
        idx = 2,
        allHuds = allHuds,
        settingsFrame = settingsFrame,
        bulletinsFrame = bulletinsFrame,
        heardFrame = heardFrame,
    )
}
