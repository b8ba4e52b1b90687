/*
 * Ignores each emitted Boolean and refreshes the activity's status bar on the UI thread instead.
 */
package com.zenvalin.aprsclient

import kotlinx.coroutines.flow.FlowCollector

internal class StatusBarFlowCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.runOnUiThread { activity.updateStatusBar() }
    }
}
