package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsPacket
import kotlinx.coroutines.flow.FlowCollector

// Render the packet list on the main thread.
class PacketListCollector(private val activity: MainActivity) : FlowCollector<List<AprsPacket>> {
    override suspend fun emit(value: List<AprsPacket>) {
        activity.runOnUiThread(ActivityListRunnable(activity, value))
    }

    companion object {
        fun emitPacketsToUi(activity: MainActivity, packets: List<AprsPacket>) {
            // Only the newest 300 packets reach the adapter (the list grows at its end); shorter
            // lists pass whole.
            val trimmed = packets.takeLast(300)
            activity.packetAdapter.setPackets(trimmed)
        }
    }
}
