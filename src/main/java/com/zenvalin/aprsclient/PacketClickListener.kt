/*
 * Click listener that forwards the packet, holder, activity, callsign and view to the info handler
 * for action 0. Any other action goes to the map handler.
 */
package com.zenvalin.aprsclient

import android.view.View
import com.zenvalin.aprsclient.data.AprsPacket
import kotlin.jvm.internal.Ref

class PacketClickListener(
    val packet: AprsPacket,
    val holder: Ref.ObjectRef<*>,
    val activity: MainActivity,
    val callsign: String,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> onPacketInfoClick(packet, holder, activity, callsign, v)

            else -> onPacketMapClick(packet, holder, activity, callsign, v)
        }
    }
}
