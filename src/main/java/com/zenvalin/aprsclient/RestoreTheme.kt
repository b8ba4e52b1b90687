/*
 * Saves the current settings through the view model with only the theme replaced by the given one.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AppTheme
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.restoreTheme(
    activity: MainActivity,
    preNightTheme: AppTheme
) {
    activity.vm.updateSettings(getSettingsValue(activity).copy(theme = preNightTheme))
}
