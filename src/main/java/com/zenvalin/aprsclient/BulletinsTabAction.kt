package com.zenvalin.aprsclient

import android.view.View
import android.widget.FrameLayout

/**
 * Switches to fixed tab index 5. The activity's switchTab reaches the same HUD list and frames
 * itself, so the captured ones are not passed.
 */
private class BulletinsTabAction(
    private val activity: MainActivity,
    private val allHuds: List<View>,
    private val settingsFrame: FrameLayout,
    private val bulletinsFrame: FrameLayout,
    private val heardFrame: FrameLayout,
) : () -> Unit {
    override fun invoke() = activity.switchTab(5)
}
