/*
 * Collects single raw log lines and posts each one, with the adapter, to a `DispatchRunnable` run
 * on the UI thread.
 */
package com.zenvalin.aprsclient

import kotlinx.coroutines.flow.FlowCollector

class CommsLineCollector(
    private val activity: MainActivity,
    private val commsAdapter: CommsAdapter,
) : FlowCollector<String> {
    companion object {
        fun appendAdapterLine(adapter: CommsAdapter, line: String) {
            adapter.appendLine(line)
        }
    }

    override suspend fun emit(value: String) {
        activity.runOnUiThread(DispatchRunnable(4, commsAdapter, value))
    }
}
