/*
 * Collects settings emissions. Each one looks up the chosen theme through Themes.get and stores
 * the result, then has MainActivity re-apply its theme on the UI thread.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class ThemeCollector(private val activity: MainActivity) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        c = Themes.get(settings.theme)
        activity.runOnUiThread {
            applyTheme(activity)
        }
    }

    companion object {
        fun applyTheme(activity: MainActivity) {
            activity.applyTheme()
        }
    }
}
