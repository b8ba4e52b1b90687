/*
 * Builds and shows a modal dialog describing one APRS packet: its decoded fields in label/value
 * rows, then its raw text, with a button that copies the raw text to the clipboard.
 * showPacketDetail fills a vertical layout through the local row helper, wraps it in a ScrollView
 * inside an AlertDialog, and styles both buttons after show(). onCopyRawClicked is the positive
 * button's handler.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.MaidenheadGrid

fun MainActivity.showPacketDetail(packet: AprsPacket) {
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
        setPadding(20, 12, 20, 12)
    }

    // Adds a label/value row with a divider; blank values are skipped
    fun row(label: String, value: String?) {
        if (value.isNullOrBlank()) return
        // Inside this local function, this is the MainActivity receiver, while rows are added to
        // the enclosing layout.
        val r = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(0, 4, 0, 4) }
        r.addView(
            UiHelpers.ViewFactory.createLabel(this, label, 10f).apply {
                setTextColor(c.onSurfaceDim)
                minWidth = 220
                typeface = Typeface.DEFAULT_BOLD
            }
        )
        r.addView(
            TextView(this).apply {
                text = value
                textSize = 10f
                setTextColor(c.onSurface)
                typeface = Typeface.MONOSPACE
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        layout.addView(r, lp(MATCH, WRAP))
        val divider = View(this)
        layout.addView(divider, UiHelpers.ViewFactory.dividerParams(divider, this, MATCH, 1))
    }

    row("From", packet.fromCall)
    row("To", packet.toCall)
    row("Path", packet.path)
    row("Type", packet.type.name)
    row("Source", packet.source.name)
    // For an ISO-style string like YYYY-MM-DDTHH:MM:SS.sss, this yields YYYY-MM-DD HH:MM:SS,
    // dropping fractional seconds and anything after.
    row("Time", packet.timestamp.toString().replace("T", " ").take(19))
    row("Comment", packet.comment)
    packet.position?.let { p ->
        row("Latitude", "%.5f".format(p.lat))
        row("Longitude", "%.5f".format(p.lon))
        row("Grid", MaidenheadGrid.toGrid(p.lat, p.lon))
    }
    packet.courseSpeed?.let { cs ->
        row("Speed", "%.1f km/h (${"%.0f".format(cs.speedKnots)} kt)".format(cs.speedKnots * 1.852))
        row("Course", "${cs.courseDeg}°")
    }
    // Feet to metres: 1000 ft shows as "1000 ft / 305 m".
    packet.altitudeFt?.let { row("Altitude", "%.0f ft / %.0f m".format(it, it * 0.3048)) }
    packet.weather?.let { wx ->
        wx.tempF?.let { tf ->
            val tc = (tf - 32) * 5 / 9.0
            row("Temp", "%.1f°F / %.1f°C".format(tf.toDouble(), tc))
        }
        wx.windSpeedMph?.let {
            // When no direction is present the suffix is empty, leaving a trailing space after
            // "mph".
            row("Wind", "${"%.0f".format(it.toDouble())} mph ${wx.windDirDeg?.let { d -> "@ ${d}°" } ?: ""}")
        }
        row("Humidity", wx.humidity?.let { "$it%" })
        row("Pressure", wx.baroPressureMbar?.let { "%.1f mb".format(it) })
        // Rainfall is converted from inches to millimetres: 0.1 in shows as "2.5 mm".
        row("Rain 1h", wx.rainfallLastHour?.let { "%.1f mm".format(it * 25.4) })
    }

    layout.addView(
        UiHelpers.ViewFactory.createLabel(this, "RAW PACKET", 9f).apply {
            setTextColor(c.onSurfaceDim)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 12, 0, 4)
        }
    )
    layout.addView(
        TextView(this).apply {
            text = packet.raw
            textSize = 8f
            setTextColor(c.onSurfaceDim)
            typeface = Typeface.MONOSPACE
            setBackgroundColor(c.surface)
            setPadding(8, 6, 8, 6)
        }
    )

    val dialog = AlertDialog.Builder(this)
        .setTitle("${packet.fromCall} — Packet Detail")
        .setView(ScrollView(this).apply { addView(layout) })
        .setPositiveButton("Copy Raw") { d, w -> onCopyRawClicked(this, packet, d, w) }
        .setNegativeButton("Close", null)
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    // Runs after show(), because the dialog's buttons only exist once it has been shown; the safe
    // calls skip styling if either is missing.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { UiHelpers.ViewFactory.styleAsPositive(it) }
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { UiHelpers.ViewFactory.styleAsNegative(it) }
}

/** Copy Raw of the packet detail. */
fun onCopyRawClicked(activity: MainActivity, packet: AprsPacket, d: DialogInterface, w: Int) {
    // If the clipboard service is unavailable, nothing is copied, but the toast below is still
    // shown.
    activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
        ClipData.newPlainText("packet", packet.raw)
    )
    Toast.makeText(activity, "Raw packet copied", Toast.LENGTH_SHORT).show()
}
