/*
 * Invoking this posts a `DispatchRunnable` carrying the adapter and list to the UI thread. The
 * companion helper reloads the adapter and jumps to row 0 when there is at least one entry.
 */
package com.zenvalin.aprsclient

import android.widget.ListView

class DebugRefreshAction(
    private val activity: MainActivity,
    private val debugAdapter: DebugLogAdapter,
    private val debugList: ListView,
) : () -> Unit {
    companion object {
        fun refreshAndScrollDebug(adapter: DebugLogAdapter, list: ListView) {
            adapter.refresh()
            if (adapter.count > 0) list.setSelection(0)
        }
    }

    override fun invoke() {
        activity.runOnUiThread(DispatchRunnable(5, debugAdapter, debugList))
    }
}
