/*
 * Click listener that passes the callsign, activity, holder and view to one station handler chosen
 * by action: 0 copy, 1 track, 2 follow, 3 info, 4 map, any other value delete.
 */
package com.zenvalin.aprsclient

import android.view.View
import kotlin.jvm.internal.Ref

class StationActionListener(
    val callsign: String,
    val activity: MainActivity,
    val holder:   Ref.ObjectRef<*>,
    val action: Int = 4
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0    -> onStationCopyClick(callsign, activity, holder, v)
            1    -> onStationTrackClick(callsign, activity, holder, v)
            2    -> onStationFollowClick(callsign, activity, holder, v)
            3    -> onStationInfoClick(callsign, activity, holder, v)
            4    -> onStationMapClick(callsign, activity, holder, v)
            else -> onStationDeleteClick(callsign, activity, holder, v)
        }
    }
}
