/*
 * Switches the saved theme between dark and light, updates the button symbol, then calls the
 * night-mode-off callback if one is set.
 */
package com.zenvalin.aprsclient

import android.widget.Button
import com.zenvalin.aprsclient.data.AppTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.toggleTheme(
    activity: MainActivity,
    themeBtn: Button,
    onNightModeOff: Ref.ObjectRef<(() -> Unit)?>
) {
    // Any theme other than DARK switches to DARK.
    val newTheme = if (getSettingsValue(activity).theme == AppTheme.DARK) AppTheme.LIGHT else AppTheme.DARK
    activity.vm.updateSettings(getSettingsValue(activity).copy(theme = newTheme))
    themeBtn.text = if (newTheme == AppTheme.DARK) "☀" else "◑"
    onNightModeOff.element?.invoke()
}
