/*
 * Holds the DX spot rows and builds each row in code. update swaps in either every spot or only
 * those of one band, keeping their order, and then notifies the list. getView ignores convertView
 * and builds a new two-line row on every call.
 */
package com.zenvalin.aprsclient

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.DxSpot
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Rows of the DX cluster dialog: the spots of DxCluster.spots (newest first), narrowed to one band
 * unless the band is "ALL".
 */
class DxSpotsAdapter(private val ctx: Context) : BaseAdapter() {
    private var shown: List<DxSpot> = emptyList()
    // Spot times are shown in UTC, as clusters give them.
    private val fmt = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)

    fun update(spots: List<DxSpot>, band: String) {
        // The band is compared exactly. Example: "20m" keeps only spots whose band equals "20m",
        // and a band with no spots leaves the list empty.
        shown = if (band == "ALL") spots else spots.filter { it.band == band }
        notifyDataSetChanged()
    }

    override fun getCount() = shown.size
    override fun getItem(position: Int): DxSpot = shown[position]
    /**
     * Ids are positions, so the same spot can get a different id after an update.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Each call creates fresh views. convertView is never reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val s = shown[position]
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14, 8, 14, 8)
            // Even and odd rows take different backgrounds, so neighbouring rows stay apart.
            setBackgroundColor(if (position % 2 == 0) c.background else c.surface)
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(ctx).apply {
                    // Frequencies are in kHz, e.g. "14025.0".
                    text = String.format(Locale.ROOT, "%9.1f", s.freq)
                    setTextColor(c.cyan); textSize = 13f; typeface = Typeface.MONOSPACE
                })
                addView(TextView(ctx).apply {
                    text = s.dxCall; setTextColor(c.accent); textSize = 14f
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    setPadding(16, 0, 0, 0)
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(TextView(ctx).apply {
                    // Example: band "20m" at 14:05 UTC gives "20m  14:05Z".
                    text = "${s.band}  ${fmt.format(s.time)}Z"; setTextColor(c.onSurfaceDim); textSize = 10f
                })
            })
            addView(TextView(ctx).apply {
                // A blank comment leaves out the " · " separator, so the line shows only "de" and
                // the spotter.
                text = if (s.comment.isBlank()) "de ${s.spotter}" else "de ${s.spotter} · ${s.comment}"
                setTextColor(c.onSurfaceDim); textSize = 11f
            })
        }
    }
}
