/*
 * Refreshes the heard list and a session summary on the UI thread whenever the action is invoked.
 * The adapter first reloads the shared slot, then the summary counts minutes, positioned, weather
 * and total stations from that slot.
 */
package com.zenvalin.aprsclient

import android.widget.TextView

import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog

class HeardLogRefreshAction(
    private val activity: MainActivity,
    private val adapter: HeardLogAdapter,
    private val heardEntriesRef: Array<List<HeardEntry>>,
    private val sessionTv: TextView
) : () -> Unit {
    override fun invoke() = activity.runOnUiThread { refreshSessionStats(adapter, heardEntriesRef, sessionTv) }
}

fun refreshSessionStats(adapter: HeardLogAdapter, heardEntriesRef: Array<List<HeardEntry>>, sessionTv: TextView) {
    // Must run first so the counts below use the freshly filtered list.
    adapter.refresh()
    val entries = heardEntriesRef[0]
    val dur     = HeardLog.sessionDurationMins()
    val posCnt  = entries.count { it.hasPosition }
    val wxCnt   = entries.count { it.hasWeather }
    sessionTv.text = "⏱${dur}m  📍$posCnt  🌤$wxCnt  📻${entries.size}"
}
