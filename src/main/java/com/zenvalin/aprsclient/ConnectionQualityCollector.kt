package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsPacket
import kotlinx.coroutines.flow.FlowCollector

// Refresh the connection quality and the widget whenever the packet map changes.
class ConnectionQualityCollector(private val activity: MainActivity) : FlowCollector<Map<String, AprsPacket>> {
    override suspend fun emit(value: Map<String, AprsPacket>) {
        // The map contents are unused; any change triggers a refresh on the UI thread.
        activity.runOnUiThread(MainActivityActionRunnable(activity, 2))
    }

    companion object {
        fun refreshConnectionQuality(activity: MainActivity) {
            // Quality is updated before the widget.
            activity.updateConnectionQuality()
            activity.updateWidget()
        }
    }
}
