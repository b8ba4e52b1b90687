/*
 * Collects whole lists of log lines and posts each list, with the adapter, to a `DispatchRunnable`
 * run on the UI thread.
 */
package com.zenvalin.aprsclient

import kotlinx.coroutines.flow.FlowCollector

class CommsLinesCollector(
    private val activity: MainActivity,
    private val commsAdapter: CommsAdapter,
) : FlowCollector<List<String>> {
    companion object {
        fun refreshAdapter(adapter: CommsAdapter, lines: List<String>) {
            adapter.refresh(lines)
        }
    }

    override suspend fun emit(value: List<String>) {
        activity.runOnUiThread(DispatchRunnable(3, commsAdapter, value))
    }
}
