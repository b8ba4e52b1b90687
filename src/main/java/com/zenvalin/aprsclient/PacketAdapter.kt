package com.zenvalin.aprsclient

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.PacketSource
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The Packets tab list. Rows keep the order of setPackets. A tap runs onTap, a long press opens
 * the packet detail. In raw mode each row is the packet's raw line with its time.
 */
class PacketAdapter(
    private val activity: MainActivity,
    private val settings: () -> AppSettings,
) : BaseAdapter() {
    var onTap: ((AprsPacket) -> Unit)? = null
    private var packets: List<AprsPacket> = emptyList()
    private var rawMode = false
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

    fun setPackets(list: List<AprsPacket>) { packets = list; notifyDataSetChanged() }

    fun setRawMode(raw: Boolean) { rawMode = raw; notifyDataSetChanged() }

    override fun getCount() = packets.size
    override fun getItem(pos: Int): AprsPacket = packets[pos]
    override fun getItemId(pos: Int) = pos.toLong()

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val p = packets[pos]
        val time = timeFmt.format(p.timestamp)
        val row: View = if (rawMode) {
            TextView(activity).apply {
                text = "[$time] ${p.raw}"
                textSize = 10f
                typeface = Typeface.MONOSPACE
                setTextColor(c.onSurface)
                setPadding(12, 4, 12, 4)
            }
        } else {
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(12, 8, 12, 8)
                // Source badge: blue=IS, green=KISS, purple=BT, teal=BLE, brown=AGW, orange=Audio
                addView(TextView(activity).apply {
                    text = "●"
                    textSize = 12f
                    setTextColor(sourceColor(p.source))
                    setPadding(0, 0, 10, 0)
                })
                addView(TextView(activity).apply {
                    text = "$time  ${p.fromCall}  ${p.type.name}"
                    textSize = 12f
                    typeface = Typeface.MONOSPACE
                    setTextColor(c.onSurface)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(activity).apply {
                    text = distanceText(p)
                    textSize = 11f
                    setTextColor(c.onSurfaceDim)
                })
            }
        }
        row.setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
        row.setOnClickListener { handleClick(this, p, it) }
        row.setOnLongClickListener { handleLongClick(this, p, it) }
        return row
    }

    // Distance from the filter centre (the QTH) in the unit of the settings; blank without a position.
    private fun distanceText(p: AprsPacket): String {
        val pos = p.position ?: return ""
        val s = settings()
        val km = AprsParser.distanceKm(s.filter.centerLat, s.filter.centerLon, pos.lat, pos.lon)
        return if (s.distanceUnit == DistanceUnit.MILES) "%.1f mi".format(km * 0.621371) else "%.1f km".format(km)
    }

    private fun sourceColor(source: PacketSource): Int = when (source) {
        PacketSource.APRS_IS   -> 0xFF42A5F5.toInt()
        PacketSource.KISS      -> 0xFF66BB6A.toInt()
        PacketSource.BLUETOOTH -> 0xFFAB47BC.toInt()
        PacketSource.BLE       -> 0xFF26A69A.toInt()
        PacketSource.AGW       -> 0xFF8D6E63.toInt()
        PacketSource.AUDIO_TNC -> 0xFFFFA726.toInt()
        PacketSource.UNKNOWN   -> c.onSurfaceDim
    }

    companion object {
        @JvmStatic
        fun handleClick(adapter: PacketAdapter, packet: AprsPacket, v: View) {
            adapter.onTap?.invoke(packet)
        }

        // Long press → the full decoded packet detail.
        @JvmStatic
        fun handleLongClick(adapter: PacketAdapter, packet: AprsPacket, v: View): Boolean {
            adapter.activity.showPacketDetail(packet)
            return true
        }
    }
}
