/*
 * Turns each emitted connection state into a status label and colour, adding any active RF
 * interfaces, and applies it to the activity on the UI thread. applyConnectionStatus then updates
 * the status text, the connect button, the map and the widget. It also uses wasLoggedIn to carry
 * the previous state between emissions.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.audio.AfskModem
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.KissTnc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(state: ConnectionState) {
        // Names of the RF interfaces that are currently active
        val rfLabels = buildList {
            if (KissTnc.connected.value)      add("KISS")
            if (BluetoothTnc.connected.value) add("BT")
            if (BleTnc.connected.value)       add("BLE")
            if (AgwInterface.connected.value) add("AGW")
            if (AfskModem.isRunning)          add("Audio")
        }
        // Joins the active labels with plus signs. For example, KISS and BT give "KISS+BT". With
        // no active interface the summary is null, so only the plain-state branches can match.
        val rfSummary = if (rfLabels.isEmpty()) null else rfLabels.joinToString("+")
        // The branches are checked in order, so an RF summary changes the text only for LoggedIn,
        // Connected and Error. For example, LoggedIn with KISS and BT active yields "IS + KISS+BT"
        // in green.
        val (label, color) = when {
            state is ConnectionState.LoggedIn  && rfSummary != null -> "IS + $rfSummary"      to c.green
            state is ConnectionState.LoggedIn                    -> "IS Connected"           to c.green
            state is ConnectionState.Connected && rfSummary != null -> "Connected \u00b7 ${state.host} + $rfSummary" to c.green
            state is ConnectionState.Connected                   -> "Connected"              to c.green
            state is ConnectionState.Connecting                  -> "Connecting to ${state.host}\u2026" to c.orange
            state is ConnectionState.Error     && rfSummary != null  -> "Error \u00b7 RF: $rfSummary" to c.cyan
            state is ConnectionState.Error                          -> "Error: ${state.message}"       to c.red
            // Any other state with RF active, such as Disconnected while a TNC is connected, still
            // reports the RF summary in cyan.
            rfSummary != null                                       -> "RF: $rfSummary"                to c.cyan
            else                                                    -> "Disconnected"                  to c.onSurfaceDim
        }

        // Android requires view changes to run on the UI thread, so the updates are handed to it.
        activity.runOnUiThread { applyConnectionStatus(activity, label, color, state) }
    }
}

/** On the UI thread: label, colour and button text, map cleared or replayed, wasLoggedIn, widget. */
fun applyConnectionStatus(activity: MainActivity, label: String, color: Int, state: ConnectionState) {
    activity.statusTv.text = label
    activity.statusTv.setTextColor(color)
    activity.connectBtn.text = if (state is ConnectionState.Connected || state is ConnectionState.LoggedIn) "Disconnect" else "Connect"
    // At this point wasLoggedIn still holds the previous state. The map is therefore cleared only
    // when connecting again after a Connected or LoggedIn state.
    if (state is ConnectionState.Connecting && activity.wasLoggedIn) {
        activity.webView.evaluateJavascript("clearAll();", null)
    }
    if (state is ConnectionState.LoggedIn) {
        // Posted to the WebView, so every station currently in the view model's map is replayed
        // after the current UI work.
        activity.webView.post { replayStations(activity) }
    }
    // Set last, so that the next call sees this state as the previous one.
    activity.wasLoggedIn = state is ConnectionState.LoggedIn
               || state is ConnectionState.Connected
    activity.updateWidget(true)
}

fun replayStations(activity: MainActivity) {
    activity.bridge.replayStations(activity.vm.stationMap.value.values.toList())
}
