/*
 * Lists nearby stations from the packet-distance pairs given at construction, one row each with
 * callsign, distance and a shortened comment. Each row's click listener is built from the dialog,
 * the activity and the packet. The companion helper closes the dialog and opens the station's
 * details by its callsign.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvalin.aprsclient.data.AprsPacket

class NearbyStationAdapter(
    private val nearby: List<Pair<AprsPacket, Double>>,
    private val useMiles: Boolean,
    private val ctx: MainActivity,
    private val nearDialog: AlertDialog,
    private val activity: MainActivity,
) : BaseAdapter() {
    companion object {
        fun dismissAndShowStation(
            dialog: AlertDialog,
            activity: MainActivity,
            pkt: AprsPacket,
            view: View?,
        ) {
            dialog.dismiss()
            activity.showStationDetail(pkt.fromCall)
        }
    }

    override fun getCount() = nearby.size
    override fun getItem(position: Int) = nearby[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val (pkt, dist) = nearby[position]
        // Distance is treated as kilometres. With `useMiles`, 10.0 becomes "6.2 mi" (10 × 0.621371
        // = 6.21); otherwise it shows as "10.0 km".
        val distStr = if (useMiles)
            "%.1f mi".format(dist * 0.621371)
        else
            "%.1f km".format(dist)

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(20, 14, 20, 14)
            setBackgroundColor(if (position % 2 == 0) c.background else c.surface)
        }
        row.addView(TextView(ctx).apply {
            text = pkt.fromCall
            textSize = 13f
            setTextColor(c.accent)
            setTypeface(Typeface.DEFAULT_BOLD)
            // A minimum width of 140 pixels keeps the distance column starting near the same place
            // on every row.
            minWidth = 140
        })
        row.addView(TextView(ctx).apply {
            text = distStr
            textSize = 12f
            setTextColor(c.onSurface)
            setPadding(8, 0, 16, 0)
        })
        row.addView(TextView(ctx).apply {
            text = pkt.comment.take(50)
            textSize = 10f
            setTextColor(c.onSurfaceDim)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        row.setOnClickListener(MultiTargetClickListener(nearDialog, activity, pkt))
        return row
    }
}
