/*
 * Rebuilds the status line from each emitted packet list. It lists the active RF links, the packet
 * count and the average packets per minute over the heard-log session.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.audio.AfskModem
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.KissTnc
import kotlinx.coroutines.flow.FlowCollector

// Updates the status bar with live RF connection badges and packet rate.
class PacketStatusCollector(private val activity: MainActivity) : FlowCollector<List<AprsPacket>> {
    override suspend fun emit(value: List<AprsPacket>) {
        // Nothing is shown until the view model reports a logged-in state or while there is no
        // status view.
        if (activity.vm.connectionState.value !is ConnectionState.LoggedIn) return
        if (activity.statusTv == null) return
        val rfParts = mutableListOf<String>()
        if (KissTnc.connected.value) rfParts.add("KISS")
        if (BluetoothTnc.connected.value) rfParts.add("BT")
        if (BleTnc.connected.value) rfParts.add("BLE")
        if (AgwInterface.connected.value) rfParts.add("AGW")
        if (AfskModem.isRunning) rfParts.add("Audio")
        // With KISS and BT connected this gives " + KISS+BT", so the line reads "IS + KISS+BT ·
        // …". With no link it is just "IS · …".
        val rfStr = if (rfParts.isEmpty()) "" else " + ${rfParts.joinToString("+")}"
        // The session length is floored at one minute, so a fresh session never divides by zero.
        // For example, 90 packets over 30 minutes shows 3.0/min.
        val mins     = HeardLog.sessionDurationMins().coerceAtLeast(1)
        val ratePerMin = value.size.toFloat() / mins
        activity.runOnUiThread {
            // statusTv is read again with ?. because it may be null by the time the UI thread runs
            // this.
            activity.statusTv?.text =
                "IS$rfStr · ${value.size} pkts · ${"%.1f".format(ratePerMin)}/min"
        }
    }
}
