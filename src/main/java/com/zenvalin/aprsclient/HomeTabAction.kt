package com.zenvalin.aprsclient

import android.view.View
import android.widget.FrameLayout

private class HomeTabAction(
    private val activity: MainActivity,
    private val allHuds: List<View>,
    private val settingsFrame: FrameLayout,
    private val bulletinsFrame: FrameLayout,
    private val heardFrame: FrameLayout
) : () -> Unit {
    /**
     * Selects tab index 0, as the other tab actions do.
     */
    override fun invoke() { activity.switchTab(0) }
}
