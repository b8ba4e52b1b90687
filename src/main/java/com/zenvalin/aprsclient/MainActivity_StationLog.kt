/*
 * Builds three modal dialogs for the main activity entirely in code: a filterable bulletin list, a
 * packet statistics summary and one station's packet history. The statistics and history dialogs
 * read their data once when opened, from HeardLog, vm.packets and vm.settings. The bulletin list
 * instead re-reads BulletinStore on every rebuild. The bulletin dialog keeps its filter key and
 * search text in two shared holders, so pill taps and typing both call rebuildBulletins with the
 * current pair, and each rebuild marks the bulletins it shows as read. The history dialog lists
 * packets newest first through a BaseAdapter, and a tap opens that packet's raw text with a route
 * on to showStationDetail.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.BulletinStore
import com.zenvalin.aprsclient.data.BulletinType
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.PacketType

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

// ── Bulletins dialog ──────────────────────────────────────────────────────────

fun MainActivity.showBulletins() {
    // Declared before the dialog exists so the Clear handler can close it; the handler reads it at
    // tap time, after create() has assigned it below.
    var dlg: AlertDialog? = null

    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }

    // Header
    val header = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface)
        setPadding(16, 12, 16, 12)
    }
    header.addView(TextView(this).apply {
        text = "📢 Bulletins & Announcements"
        setTextColor(c.onSurface); textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    header.addView(
        Button(this).apply {
            text = "Clear"; textSize = 11f
            setBackgroundColor(c.chipBg); setTextColor(c.onSurface)
            setPadding(16,4,16,4)
            // Clearing empties the store, then closes this dialog and opens a fresh one, which
            // rebuilds every view from the now empty store and so shows the 'No bulletins received
            // yet' text.
            setOnClickListener { BulletinStore.clear(); dlg?.dismiss(); showBulletins() }
        },
        LinearLayout.LayoutParams(WRAP, WRAP)
    )
    root.addView(header, lp(MATCH, WRAP))

    // Filter bar — pill chips in a HorizontalScrollView
    val bulletinFilter = Ref.ObjectRef<String>().apply { element = "ALL" }
    // Mutable holders shared by the pill handler and the search watcher. Both write into them and
    // pass both values to rebuildBulletins, so a pill tap keeps the typed search and typing keeps
    // the selected pill. The filter starts at ALL to match the pill highlighted below.
    val bulletinSearch = Ref.ObjectRef<String>().apply { element = "" }
    root.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))

    // ── Pill row inside a HorizontalScrollView ───────────────────────────────
    val pillScroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(c.surface)
    }
    val pillRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(8, 6, 8, 6)
    }
    val filterViews = mutableMapOf<String, TextView>()
    // Each key must match a case in rebuildBulletins, where ALL or any unmatched key lets every
    // type through; only ALL starts highlighted, in step with the holder's initial value.
    listOf("ALL" to "All", "NWS" to "⛈ NWS", "GENERAL" to "📢 General", "ANNOUNCE" to "📣 Announce").forEach { (key, label) ->
        val tv = TextView(this).apply {
            text = label; textSize = 11f
            setPadding(14, 6, 14, 6)
            setTextColor(if (key == "ALL") c.chipActiveText else c.onSurfaceDim)
            setBackgroundColor(if (key == "ALL") c.chipActive else c.chipBg)
        }
        pillRow.addView(tv, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(4,0,4,0) })
        filterViews[key] = tv
    }
    pillScroll.addView(pillRow)
    root.addView(pillScroll, lp(MATCH, WRAP))

    // ── Search bar ────────────────────────────────────────────────────────────
    val searchBox = EditText(this).apply {
        hint = "Search bulletins…"
        textSize = 12f
        setSingleLine(true)
        setTextColor(c.onSurface)
        setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg)
        setPadding(14, 8, 14, 8)
    }
    root.addView(searchBox, lp(MATCH, WRAP))
    root.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))

    val scroll = ScrollView(this)
    val inner  = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(12, 8, 12, 8)
    }
    scroll.addView(inner)
    // The initial fill with ALL and an empty search lists every stored bulletin and marks each one
    // read.
    rebuildBulletins(inner, this, bulletinFilter.element, bulletinSearch.element)

    // Filter tap handlers — manually update all pills
    filterViews.forEach { (key, tv) ->
        tv.setOnClickListener { bulletinFilterClicked(bulletinFilter, key, filterViews, tv, inner, this, bulletinSearch, it) }
    }

    // Search handler
   searchBox.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Runs on every edit, so each keystroke rebuilds the whole list with the current
            // filter; emptying the box gives a blank search, which matches everything.
            bulletinSearch.element = s.toString()
            rebuildBulletins(inner, this@showBulletins, bulletinFilter.element, bulletinSearch.element)
        }
    })

    // Zero height with weight 1 gives the list all the space left under the header, pills and
    // search bar, so only the list scrolls.
    root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))

    val dialogFrame = FrameLayout(this).apply {
        // Fixed at 70% of the display height, e.g. 1400 px on a 2000 px screen, so the dialog
        // keeps its size whatever the number of bulletins.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.70).toInt())
        addView(root, fp())
    }

    AlertDialog.Builder(this)
        .setView(dialogFrame)
        .setPositiveButton("Close", null)
        .create().apply {
            // Assigned before show() so the Clear button already has a reference by the time it
            // can be tapped.
            dlg = this
            window?.setBackgroundDrawable(ColorDrawable(c.background))
            show()
            // Dialog buttons exist only after show(), so the colour is set after it; the safe call
            // skips it if no button is returned.
            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.accent)
        }

    // Runs after the initial rebuild, so every stored bulletin has already been marked read by
    // then.
    updateMsgTabLabel()
}

/**
 * Replaces the list content with one row per bulletin that passes both the type filter and the
 * search, in BulletinStore.all order. Search is a case-sensitive contains on text, sender and id,
 * and a blank search matches all. E.g. filter NWS with search 'Storm' keeps NWS bulletins
 * containing 'Storm' but not ones with only 'storm'.
 */
private fun rebuildBulletins(
    layout:       LinearLayout,
    activity:     MainActivity,
    bulletinFilter: String,
    bulletinSearch: String
) {
    // Clears earlier rows so repeated rebuilds from pills or typing never stack duplicate lists.
    layout.removeAllViews()
    val all = BulletinStore.all
    val shown = all.filter { b ->
        val typeOk = when (bulletinFilter) {
            "NWS"    -> b.type == BulletinType.NWS
            "ANNOUNCE" -> b.type == BulletinType.ANNOUNCEMENT
            "GENERAL"  -> b.type == BulletinType.BULLETIN
            else       -> true
        }
        val searchOk = bulletinSearch.isBlank() ||
            b.text.contains(bulletinSearch) ||
            b.fromCall.contains(bulletinSearch) ||
            b.id.contains(bulletinSearch)
        typeOk && searchOk
    }
    // The empty text tells an empty store apart from a filter or search that matches nothing.
    if (shown.isEmpty()) {
        layout.addView(TextView(activity).apply {
            text = if (all.isEmpty()) "No bulletins received yet.\nBulletins and NWS alerts will appear here."
                   else "No bulletins match filter."
            setTextColor(c.onSurfaceDim); textSize=13f; setPadding(24,32,24,32)
        })
    } else {
        shown.forEach { b ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Read state is taken before the flag is set below, so a bulletin that was unread
                // shows the background colour on its first rebuild and the surface colour on every
                // later one.
                setBackgroundColor(if (b.isRead) c.surface else c.background)
                setPadding(12,10,12,10)
            }
            // BULLETIN and any other type fall to the accent colour.
            val typeColor = when (b.type) {
                BulletinType.NWS -> c.red
                BulletinType.ANNOUNCEMENT -> c.cyan
                else -> c.accent
            }
            row.addView(TextView(activity).apply {
                text = "${b.id}  ${b.fromCall}"
                setTextColor(typeColor); textSize=12f; typeface=Typeface.DEFAULT_BOLD
            })
            row.addView(TextView(activity).apply {
                text = b.text; setTextColor(c.onSurface); textSize=13f
            })
            row.addView(TextView(activity).apply {
                // The Instant is shown in the device's zone, e.g. 14:05:09 03/07 for the 3rd day
                // of month 7.
                text = LocalDateTime.ofInstant(b.time, ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss dd/MM"))
                setTextColor(c.onSurfaceDim); textSize=10f
            })
            layout.addView(row, activity.lp(MATCH, WRAP))
            layout.addView(View(activity).apply { setBackgroundColor(c.divider) }, activity.lp(MATCH, 1))
            // Set only after the row is built, so the colour above reflects the state before this
            // rebuild; bulletins hidden by the filter or search keep their state.
            b.isRead = true
        }
    }
}

// ── Packet statistics dialog ──────────────────────────────────────────────────

fun MainActivity.showPacketStatistics() {
    // Values are read once, so the dialog shows counts as they were when it opened and does not
    // update while open.
    val packets  = vm.packets.value
    val stations = HeardLog.getAll()
    val settings = vm.settings.value
    val sessionMins = HeardLog.sessionDurationMins()

    // Adds a label that takes all spare width on the left and a monospace value on the right.
    fun row(layout: LinearLayout, label: String, value: String, valueColor: Int = c.onSurface) {
        layout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 4, 0, 4)
            addView(TextView(this@showPacketStatistics).apply {
                text = label
                setTextColor(c.onSurfaceDim); textSize = 13f
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(TextView(this@showPacketStatistics).apply {
                text = value; setTextColor(valueColor); textSize = 13f
                typeface = Typeface.MONOSPACE
            })
        }, lp(MATCH, WRAP))
    }

    // Each section starts with a divider line and a cyan bold title.
    fun section(layout: LinearLayout, title: String) {
        layout.addView(View(this).apply { setBackgroundColor(c.divider) },
                       lp(MATCH, 1).apply { topMargin = 8; bottomMargin = 6 })
        layout.addView(TextView(this).apply {
            text = title; setTextColor(c.cyan); textSize = 12f; typeface = Typeface.DEFAULT_BOLD
        })
    }

    val scroll = ScrollView(this)
    val body   = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 24, 24, 24)
        setBackgroundColor(c.background)
    }

    // Title
    body.addView(TextView(this).apply {
        text = "📊 Packet Statistics"
        setTextColor(c.onSurface); textSize = 18f
        typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, 16)
    })

    // ── Session ──────────────────────────────────────────────────────────────
    section(body, "SESSION")
    // Session totals come from the heard log's per-station counts, while the type breakdown below
    // uses only the rolling packet buffer, so the two totals can differ.
    val totalSessionPackets = stations.sumOf { it.packetCount }
    // Above 60 minutes the duration splits into hours and minutes, e.g. 125 becomes '2h 5m';
    // exactly 60 stays '60m'.
    val durationStr = if (sessionMins > 60) "${sessionMins/60}h ${sessionMins%60}m"
                      else "${sessionMins}m"
    row(body, "Duration", durationStr)
    row(body, "Total stations heard", "${stations.size}", c.accent)
    row(body, "Total packets received", "$totalSessionPackets", c.accent)
    row(body, "In rolling buffer", "${packets.size}", c.onSurface)
    // Counts stations whose entry has a position, not single packets; the same count is shown
    // again in the STATIONS section.
    val withPosition = stations.count { it.hasPosition }
    row(body, "Packets with position", "$withPosition", c.cyan)
    // Zero session minutes gives 0 rather than a division by zero; e.g. 300 packets over 12
    // minutes shows 25.0.
    val ratePerMin = if (sessionMins > 0) totalSessionPackets.toFloat() / sessionMins else 0f
    row(body, "Packets/minute (est.)", "%.1f".format(ratePerMin))

    // ── By packet type ────────────────────────────────────────────────────────
    section(body, "BY PACKET TYPE")
    // Rows follow PacketType declaration order, and types with no packets in the buffer are left
    // out.
    val byType = packets.groupBy { it.type }
    PacketType.entries.forEach { type ->
        val count = byType[type]?.size ?: 0
        if (count > 0) {
            // coerceAtLeast(1) keeps the divisor non-zero, and toInt truncates, so 1 of 3 packets
            // shows 33%.
            val pct = (count * 100f / packets.size.coerceAtLeast(1)).toInt()
            row(body, type.name, "$count  ($pct%)")
        }
    }

    // ── Station summary ───────────────────────────────────────────────────────
    section(body, "STATIONS")
    row(body, "With position", "$withPosition", c.cyan)
    val withWx = stations.count { it.hasWeather }
    row(body, "With weather", "$withWx", c.cyan)
    val withTelem = stations.count { it.hasTelemetry }
    row(body, "With telemetry", "$withTelem", c.cyan)

    // ── Top 5 most heard ──────────────────────────────────────────────────────
    section(body, "TOP 5 MOST HEARD")
    // The sort is stable, so stations with equal counts keep their HeardLog.getAll order; with
    // fewer than five stations all of them are listed.
    val top5 = stations.sortedByDescending { it.packetCount }.take(5)
    top5.forEach { e ->
        row(body, e.callsign, "${e.packetCount} pkts", c.accent)
    }

    // ── Distance extremes ─────────────────────────────────────────────────────
    val withDist = stations.filter { it.hasPosition && it.lastLat != null && it.lastLon != null }
    // The whole section is left out when no station has both coordinates; the filter above is also
    // what makes the non-null assertions below hold.
    if (withDist.isNotEmpty()) {
        section(body, "DISTANCE EXTREMES")
        // Distance is measured from the filter centre in settings, and the ascending sort puts the
        // nearest first and the farthest last; with one station both rows name it.
        val withKm = withDist.map { e ->
            e to AprsParser.distanceKm(
                settings.filter.centerLat, settings.filter.centerLon,
                e.lastLat!!, e.lastLon!!)
        }.sortedBy { it.second }
        val nearest  = withKm.firstOrNull()
        val farthest = withKm.lastOrNull()
        if (nearest != null) {
            val (e, km) = nearest
            // Miles use 0.621371 per km, e.g. 10 km shows '6.2 mi'; any other unit shows
            // kilometres.
            val dist = if (settings.distanceUnit == DistanceUnit.MILES)
                "%.1f mi".format(km * 0.621371) else "%.1f km".format(km)
            row(body, "Nearest", "${e.callsign} $dist", c.green)
        }
        if (farthest != null) {
            val (e, km) = farthest
            val dist = if (settings.distanceUnit == DistanceUnit.MILES)
                "%.1f mi".format(km * 0.621371) else "%.1f km".format(km)
            row(body, "Farthest", "${e.callsign} $dist", c.orange)
        }
    }

    scroll.addView(body)

    // The ScrollView is the dialog's whole view, so long station lists scroll inside it.
    AlertDialog.Builder(this)
        .setView(scroll)
        .setPositiveButton("Close", null)
        .create().apply {
            window?.setBackgroundDrawable(ColorDrawable(c.background))
            show()
            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.accent)
        }
}

// ── Station packet history dialog ─────────────────────────────────────────────

fun MainActivity.showStationPacketHistory(entry: HeardEntry) {
    // History is read once for this callsign; the header count and the list both come from this
    // snapshot.
    val history = HeardLog.getHistory(entry.callsign)

    // Root container
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }

    // ── Header ───────────────────────────────────────────────────────────────
    val header = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface)
        setPadding(16, 12, 16, 12)
    }
    header.addView(TextView(this).apply {
        text = "${entry.typeIcon} ${entry.callsign}"
        setTextColor(c.accent); textSize = 16f
        typeface = android.graphics.Typeface.MONOSPACE
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    header.addView(TextView(this).apply {
        text = "${history.size} packets"
        setTextColor(c.onSurfaceDim); textSize = 11f
    })
    container.addView(header, lp(MATCH, WRAP))

    // ── First/last heard strip ────────────────────────────────────────────────
    val strip = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface)
        setPadding(16, 4, 16, 8)
    }
    strip.addView(TextView(this).apply {
        text = "First: ${HeardLog.formatTimestamp(entry.firstHeard)}"
        setTextColor(c.onSurfaceDim); textSize = 10f
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    strip.addView(TextView(this).apply {
        text = "Last: ${HeardLog.formatTimestamp(entry.lastHeard)}"
        setTextColor(c.onSurfaceDim); textSize = 10f
    })
    container.addView(strip, lp(MATCH, WRAP))

    // ── Divider ───────────────────────────────────────────────────────────────
    container.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))

    // ── Packet list ───────────────────────────────────────────────────────────
    // Most recent first
    val sorted = history.sortedByDescending { it.timestamp }

    // The adapter and the item click handler both index into sorted, so a tapped position opens
    // the same packet that row shows.
    val listView = ListView(this).apply {
        setBackgroundColor(c.background)
        divider        = ColorDrawable(c.divider)
        dividerHeight  = 1
        adapter        = object : BaseAdapter() {
            override fun getItem(position: Int): AprsPacket = sorted[position]

            override fun getCount(): Int = sorted.size

            // Ids are plain positions, so they carry no identity beyond the current order.
            override fun getItemId(position: Int): Long = position.toLong()

            // Builds a new row on each call: a type badge with time, then an optional two-line
            // summary and an optional one-line raw packet.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val pkt = sorted[position]
                val typeColor = when (pkt.type) {
                    PacketType.POSITION  -> c.accent
                    PacketType.WEATHER   -> c.cyan
                    PacketType.MESSAGE   -> c.green
                    // Telemetry uses a fixed opaque ARGB literal rather than a palette colour;
                    // types not listed fall to onSurface.
                    PacketType.TELEMETRY -> 0xFFAB47BC.toInt()
                    PacketType.STATUS    -> c.onSurfaceDim
                    PacketType.OBJECT    -> c.orange
                    else                 -> c.onSurface
                }
                val row = LinearLayout(this@showStationPacketHistory).apply {
                    orientation = LinearLayout.VERTICAL
                    // Even positions get the background colour and odd ones the surface colour,
                    // counted from the newest packet.
                    setBackgroundColor(if (position % 2 == 0) c.background else c.surface)
                    setPadding(14, 8, 14, 8)
                }

                // Type badge + timestamp
                val top = LinearLayout(this@showStationPacketHistory).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                top.addView(TextView(this@showStationPacketHistory).apply {
                    text = pkt.type.name
                    setTextColor(typeColor); textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(6, 2, 6, 2)
                    // A low-alpha white gives a faint tint behind the badge on either row colour.
                    setBackgroundColor(0x22FFFFFF)
                })
                top.addView(TextView(this@showStationPacketHistory).apply {
                    text = HeardLog.formatTimestamp(pkt.timestamp)
                    setTextColor(c.onSurfaceDim); textSize = 10f
                    typeface = Typeface.MONOSPACE
                    setPadding(10, 0, 0, 0)
                    gravity = Gravity.CENTER_VERTICAL
                })
                row.addView(top, lp(MATCH, WRAP))

                // One-line summary: position/weather, else comment, else message text
                val summary = StringBuilder()
                // Position and weather parts are both kept when present; the comment, and then the
                // message text, are used only when nothing earlier filled the summary.
                pkt.position?.let { pos ->
                    summary.append("📍 ${"%.5f".format(pos.lat)}, ${"%.5f".format(pos.lon)}")
                }
                pkt.weather?.let { wx ->
                    wx.tempF?.let { summary.append("🌡 ${"%.1f".format((it - 32.0) * 5.0 / 9.0)}°C ") }
                    wx.windSpeedMph?.let { summary.append("💨 ${it}mph ") }
                }
                if (summary.isEmpty() && !pkt.comment.isNullOrBlank()) {
                    summary.append(pkt.comment)
                }
                if (summary.isEmpty() && pkt.type == PacketType.MESSAGE) {
                    // A null message text adds nothing, leaving the summary blank so no summary
                    // line is added.
                    summary.append(pkt.msgText ?: "")
                }
                val summaryText = summary.toString()
                if (summaryText.isNotBlank()) {
                    row.addView(TextView(this@showStationPacketHistory).apply {
                        text = summaryText
                        setTextColor(c.onSurface); textSize = 11f
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    })
                }

                // Raw packet line
                if (pkt.raw.isNotBlank()) {
                    // Raw text is capped at one ellipsized line; the full text appears in the
                    // dialog a tap opens.
                    row.addView(TextView(this@showStationPacketHistory).apply {
                        text = pkt.raw
                        setTextColor(0x888090A0.toInt()); textSize = 9f
                        typeface = Typeface.MONOSPACE
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    })
                }
                return row
            }
        }
    }
    // Zero height with weight 1 lets the list fill the space under the header and time strip.
    container.addView(listView, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // Tap a packet → show its raw data
    listView.setOnItemClickListener { parent, view, position, id ->
        onHistoryPacketClick(sorted, this, entry, parent, view, position, id)
    }

    // ── Dialog wrapper (fills most of screen) ────────────────────────────────
    val dialogLayout = FrameLayout(this).apply {
        // Fixed at 85% of the display height, e.g. 1700 px on a 2000 px screen.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.85).toInt())
        addView(container, fp())
    }

    // Station Detail opens the detail view by callsign; as a standard AlertDialog button it also
    // closes this dialog.
    AlertDialog.Builder(this)
        .setView(dialogLayout)
        .setPositiveButton("Station Detail") { d, w -> historyDialogStationDetailClicked(this, entry, d, w) }
        .setNegativeButton("Close", null)
        .create().apply {
            window?.setBackgroundDrawable(ColorDrawable(c.background))
            show()
            // Buttons exist only after show(), so their colours are set afterwards.
            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.accent)
            getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.onSurfaceDim)
        }
}

/** A bulletin filter pill: highlights it and rebuilds the list with the filter and the search text. */
fun bulletinFilterClicked(bulletinFilter: Ref.ObjectRef<String>, key: String, filterViews: Map<String, TextView>, tv: TextView,
                          inner: LinearLayout, activity: MainActivity, bulletinSearch: Ref.ObjectRef<String>, v: View) {
    // The pill and search handlers share the same holders, so each rebuild uses the
    // latest filter and the latest search text together.
    bulletinFilter.element = key
    // Resets every pill first, then highlights the tapped one, so exactly one pill looks active.
    filterViews.values.forEach { it.setTextColor(c.onSurfaceDim); it.setBackgroundColor(c.chipBg) }
    tv.setTextColor(c.chipActiveText); tv.setBackgroundColor(c.chipActive)
    rebuildBulletins(inner, activity, bulletinFilter.element, bulletinSearch.element)
}

/** A packet of a station's history: shows its raw data. */
fun onHistoryPacketClick(sorted: List<AprsPacket>, activity: MainActivity, entry: HeardEntry,
                          parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // position indexes the same newest-first list the adapter shows.
    val pkt = sorted[position]
    // The message falls back from raw text to the comment, then to '(no raw data)' when the
    // comment is null; this dialog opens over the history dialog, which stays open behind it.
    val dlg = AlertDialog.Builder(activity)
        .setTitle("${pkt.type.name} — ${HeardLog.formatTimestamp(pkt.timestamp)}")
        .setMessage(pkt.raw.ifBlank { pkt.comment ?: "(no raw data)" })
        .setPositiveButton("Close", null)
        .setNeutralButton("Station Detail") { d, w -> historyStationDetailClicked(activity, entry, d, w) }
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.onSurfaceDim)
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(c.accent)
}

/** Station Detail in the raw-packet dialog of the station history. */
fun historyStationDetailClicked(activity: MainActivity, entry: HeardEntry, d: DialogInterface, w: Int) {
    // Only the callsign is passed on; the dialog and button arguments go unused.
    activity.showStationDetail(entry.callsign)
}

/** Station Detail of the station history dialog. */
fun historyDialogStationDetailClicked(activity: MainActivity, entry: HeardEntry, d: DialogInterface, w: Int) {
    // Same action as the raw-packet dialog's neutral button, reached here from the history
    // dialog's positive button.
    activity.showStationDetail(entry.callsign)
}
