/*
 * Leaves night mode. It clears the flag, restores the moon symbol, hands screen brightness back to
 * the system and re-saves the pre-night theme in a lifecycle coroutine.
 */
package com.zenvalin.aprsclient

import android.view.WindowManager
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AppTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

fun restoreBrightness(
    nightModeActive: Ref.BooleanRef,
    activity: MainActivity,
    nightBtn: Button,
    preNightTheme: Ref.ObjectRef<AppTheme>
) {
    // When night mode is already off, the call does nothing.
    if (nightModeActive.element) {
        nightModeActive.element = false
        nightBtn.text = "☽"
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        activity.lifecycleScope.launch {
            restoreTheme(activity, preNightTheme.element)
        }
    }
}
