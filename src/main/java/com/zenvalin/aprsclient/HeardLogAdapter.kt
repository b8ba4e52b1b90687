/*
 * Supplies the heard-stations list. refresh pulls entries from HeardLog, applies the search, sort,
 * source and mode filters, stores the result in the shared heardEntriesRef slot and updates the
 * count label. getView then builds a fresh row from that slot for each position. The query, sort
 * and filter values live in Ref holders that other objects, such as the search watcher, change
 * before calling refresh, so the adapter reads their current values. Until refresh runs, the
 * adapter shows whatever list the slot was given.
 */
package com.zenvalin.aprsclient

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.data.PacketType

import kotlin.jvm.internal.Ref

class HeardLogAdapter(
    private val activity: MainActivity,
    private val searchQuery: Ref.ObjectRef<String>,
    private val sortBy: Ref.ObjectRef<HeardLog.SortBy>,
    private val stationSourceFilter: Ref.ObjectRef<String>,
    private val stationModeFilter: Ref.ObjectRef<String>,
    private val heardEntriesRef: Array<List<HeardEntry>>,
    private val countTv: TextView
) : BaseAdapter() {

    /**
     * Count, item and row views all read slot 0, so the list only changes when refresh replaces
     * that slot.
     */
    override fun getCount(): Int = heardEntriesRef[0].size
    override fun getItem(pos: Int) = heardEntriesRef[0][pos]
    override fun getItemId(pos: Int) = pos.toLong()

    /**
     * Builds the visible list in three passes. For example, with source "RF" and mode "MOBILE", a
     * station last heard over BLE with three packets and a position stays, while one heard only
     * once is dropped.
     */
    fun getFiltered(): List<HeardEntry> {
        val s = getSettingsValue(activity)
        // A non-blank query switches to HeardLog.search, so the chosen sort and the filter centre
        // are not passed in that case.
        val all = if (searchQuery.element.isBlank())
            HeardLog.getAll(sortBy.element, s.filter.centerLat, s.filter.centerLon)
        else
            HeardLog.search(searchQuery.element)

        val rfSources = setOf(PacketSource.KISS, PacketSource.BLUETOOTH,
            PacketSource.BLE, PacketSource.AGW)
        // Unknown sources count as internet, and any filter value other than "RF" or "IS" keeps
        // every source.
        val sourceFiltered = when (stationSourceFilter.element) {
            "RF" -> all.filter { it.lastSource in rfSources }
            "IS" -> all.filter { it.lastSource == PacketSource.APRS_IS || it.lastSource == PacketSource.UNKNOWN }
            else -> all
        }
        // Entries whose best type is STATUS are dropped whatever the filters say.
        val typeFiltered = sourceFiltered.filter { it.bestType != PacketType.STATUS }
        return when (stationModeFilter.element) {
            "POSITIONED" -> typeFiltered.filter { it.hasPosition }
            "WEATHER"    -> typeFiltered.filter { it.hasWeather }
            "MOBILE"     -> typeFiltered.filter { it.hasPosition && it.packetCount > 1 }
            else         -> typeFiltered
        }
    }

    /**
     * A new row is built on every call and convertView is never reused.
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val entry = heardEntriesRef[0][pos]
        // Stacks two horizontal rows, then adds a distance line only when the entry has both
        // coordinates and a comment line only when the comment is not blank.
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
            setPadding(14, 8, 14, 8)

            val row1 = createOrientedLayout(activity, LinearLayout.HORIZONTAL).apply {
                addView(TextView(this@HeardLogAdapter.activity).apply {
                    text = entry.typeIcon
                    textSize = 16f
                    setPadding(0, 0, 8, 0)
                    gravity = Gravity.CENTER_VERTICAL
                })
                addView(TextView(this@HeardLogAdapter.activity).apply {
                    text = entry.callsign
                    setTextColor(c.accent)
                    textSize = 14f
                    typeface = Typeface.MONOSPACE
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (entry.sourceIcon.isNotEmpty()) addView(TextView(
                    this@HeardLogAdapter.activity).apply {
                    text = entry.sourceIcon; textSize = 12f; setPadding(6,0,6,0)
                    gravity = Gravity.CENTER_VERTICAL
                })
                addView(TextView(this@HeardLogAdapter.activity).apply {
                    text = HeardLog.formatTime(entry.lastHeard)
                    setTextColor(c.onSurfaceDim); textSize = 11f
                    typeface = Typeface.MONOSPACE
                })
            }
            addView(row1, lp(this@HeardLogAdapter.activity,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val row2 = createOrientedLayout(activity, LinearLayout.HORIZONTAL
            ).apply {
                addView(TextView(this@HeardLogAdapter.activity).apply {
                    text = "${entry.packetCount} pkts  " +
                           "First: ${HeardLog.formatDateTime(entry.firstHeard)}"
                    setTextColor(c.onSurfaceDim); textSize = 10f
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Flags are appended in the fixed order position, weather, telemetry, and the view
                // is skipped when none apply.
                val flags = buildString {
                    if (entry.hasPosition) append("📍")
                    if (entry.hasWeather)  append("🌤")
                    if (entry.hasTelemetry) append("📊")
                }
                if (flags.isNotEmpty()) addView(TextView(this@HeardLogAdapter.activity).apply {
                    text = flags; textSize = 12f
                })
            }
            addView(row2, lp(this@HeardLogAdapter.activity,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val entryLat = entry.lastLat
            val entryLon = entry.lastLon
            if (entryLat != null && entryLon != null) {
                // Settings are read again for each positioned row, so distances follow the current
                // filter centre and unit.
                val s = getSettingsValue(activity)
                val distKm  = AprsParser.distanceKm(
                    s.filter.centerLat, s.filter.centerLon, entryLat, entryLon)
                // toInt truncates, so a bearing of 359.7 shows as 359.
                val bearing = AprsParser.bearingDeg(
                    s.filter.centerLat, s.filter.centerLon, entryLat, entryLon).toInt()
                // Distance is computed in km and converted only for display: 10 km becomes 6.21371
                // and prints as "6.2 mi".
                val distStr = if (s.distanceUnit == DistanceUnit.MILES)
                    "%.1f mi".format(distKm * 0.621371)
                else "%.1f km".format(distKm)
                val grid = MaidenheadGrid.toGrid(entryLat, entryLon)
                addView(TextView(this@HeardLogAdapter.activity).apply {
                    text = "📍 $distStr  ${bearing}°  [$grid]"
                    setTextColor(c.cyan); textSize = 11f
                })
            }

            if (entry.lastComment.isNotBlank()) addView(TextView(
                this@HeardLogAdapter.activity).apply {
                text = entry.lastComment
                setTextColor(c.onSurfaceDim); textSize = 10f
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
        }
    }

    /**
     * The slot must be replaced before notifyDataSetChanged so that getCount and getView see the
     * new list. The label shows its size, for example "12 stations".
     */
    fun refresh() {
        heardEntriesRef[0] = getFiltered()
        countTv.text = "${heardEntriesRef[0].size} stations"
        notifyDataSetChanged()
    }
}
