/*
 * Shows a scrollable reference dialog that lists the sixteen conventional APRS SSID suffixes, 0
 * through 15, each with a short meaning. Every number and description pair becomes one row
 * followed by a divider. The dialog is styled after it is shown.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// ── SSID Reference / Legend ───────────────────────────────────────────────────
fun MainActivity.showSsidLegend() {
    val col = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.background); setPadding(0,8,0,16) }
    col.addView(mkLabel(this, "SSID conventions are not mandatory but are widely followed. Your primary station (home TNC) typically uses SSID 0 (no suffix).", 11f, c.onSurfaceDim).also { it.setPadding(20, 8, 20, 12) })
    // AX.25 SSIDs run 0–15, and the rows are drawn in list order; entry 0 alone is labelled "No
    // SSID" rather than with a "-n" suffix.
    val ssids = listOf(
        0 to "Primary station (home TNC / radio)",
        1 to "Generic additional station", 2 to "Generic additional station",
        3 to "Generic additional station", 4 to "Generic additional station",
        5 to "Other networks (Echolink, IRLP, etc.)",
        6 to "Special activity / public service",
        7 to "HF gateway", 8 to "Boat, ship, marine vessel",
        9 to "Mobile station (vehicle)", 10 to "Internet-connected, no TNC",
        11 to "Handheld / smartphone", 12 to "Tablet / laptop",
        13 to "Weather station", 14 to "Trucking / long-haul transport",
        15 to "Generic / to be defined"
    )
    ssids.forEach { (num, desc) ->
        val row = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(20,6,20,6) }
        // minWidth 80 keeps the description column aligned across rows, and the description takes
        // the remaining width through weight 1.
        row.addView(TextView(this).apply { text = if (num == 0) "No SSID" else "-$num"; textSize = 13f; setTextColor(c.accent); minWidth = 80; typeface = Typeface.MONOSPACE }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(TextView(this).apply { text = desc; textSize = 12f; setTextColor(c.onSurface); setPadding(12, 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(row, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A divider follows every row, including the last one.
        col.addView(View(this).apply { setBackgroundColor(c.divider) }, dividerParams(this, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    // Sixteen rows can be taller than the screen, so the column is wrapped in a ScrollView.
    val dlg = AlertDialog.Builder(this).setTitle("SSID Reference").setView(ScrollView(this).apply { addView(col) }).setNegativeButton("Close", null).create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}
