/*
 * Collects a Boolean flow and refreshes the activity's status bar on the UI thread for each value.
 */
package com.zenvalin.aprsclient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

private suspend fun collectStatusBar(
    scope: CoroutineScope,
    flow: Flow<Boolean>,
    activity: MainActivity,
) {
    flow.collect(StatusBarFlowCollector(activity))
}
