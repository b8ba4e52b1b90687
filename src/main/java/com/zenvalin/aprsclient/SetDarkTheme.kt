/*
 * Saves the current settings with the theme forced to dark and every other field kept.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AppTheme
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.setDarkTheme(activity: MainActivity) {
    activity.vm.updateSettings(getSettingsValue(activity).copy(theme = AppTheme.DARK))
}
