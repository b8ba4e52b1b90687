/*
 * Shows a popup with one repeater's details and Log QSO and Share buttons. The details are
 * callsign, frequency with a typical band offset, tone, distance with compass direction,
 * Maidenhead grid and coordinates. Distance and bearing are measured from the filter centre in the
 * settings, not from a live position, and the unit follows the distance setting. Each detail goes
 * through the local row helper, which adds a label, a value and a divider. Buttons come from
 * makeBtn, which adds them to the button row in call order.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.MaidenheadGrid
import java.util.Locale

// ── Repeater detail popup ─────────────────────────────────────────────────────
fun MainActivity.showRepeaterDetail(call: String, freq: String, tone: String, lat: Double, lon: Double) {
    val s = vm.settings.value
    val useMi = s.distanceUnit == DistanceUnit.MILES
    val distKm = AprsParser.distanceKm(s.filter.centerLat, s.filter.centerLon, lat, lon)
    // Converts km to miles for display, so 10 km gives "6.2 mi".
    val distStr = if (useMi) "%.1f".format(distKm * 0.621371) + " mi" else "%.1f".format(distKm) + " km"
    val bearing = AprsParser.bearingDeg(s.filter.centerLat, s.filter.centerLon, lat, lon)
    // Each 45° sector is centred on its label, so 22° reads N and 23° reads NE. "% 8" folds 337.5°
    // and above back to N.
    val compass = arrayOf("N","NE","E","SE","S","SW","W","NW")[((bearing + 22.5) / 45).toInt() % 8]
    val grid = MaidenheadGrid.toGrid(lat, lon)
    // A frequency that does not parse as a number gives null, which leaves the offset hint empty;
    // "146.940" falls in 144–148 and gains "  (-600 kHz)".
    val fMhz = freq.toDoubleOrNull()
    val offsetStr = when {
        fMhz == null -> ""
        fMhz in 144.0..148.0 -> "  (-600 kHz)"
        fMhz in 430.0..440.0 -> "  (-1.6 MHz or +7.6 MHz)"
        fMhz in 1240.0..1300.0 -> "  (-12 MHz)"
        else -> ""
    }
    val col = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.background); setPadding(24, 16, 24, 16) }
    fun row(label: String, value: String) {
        // A blank value drops its label and divider too, so a missing callsign, frequency or grid
        // adds no row.
        if (value.isBlank()) return
        val ll = createOrientedLayout(this@showRepeaterDetail, LinearLayout.HORIZONTAL).apply { setPadding(0,5,0,5) }
        ll.addView(mkLabel(this@showRepeaterDetail, label, 11f, c.onSurfaceDim).also { it.minWidth = 200 })
        ll.addView(TextView(this@showRepeaterDetail).apply { text = value; textSize = 13f; setTextColor(c.onSurface); typeface = Typeface.MONOSPACE }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(ll, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        col.addView(View(this@showRepeaterDetail).apply { setBackgroundColor(c.divider) }, dividerParams(this@showRepeaterDetail, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    row("Callsign", call)
    row("Output frequency", if (freq.isNotBlank()) "$freq MHz$offsetStr" else "")
    // A blank tone and "0" both show as no tone.
    row("CTCSS / tone", if (tone.isNotBlank() && tone != "0") "$tone Hz" else "No tone (carrier)")
    row("Distance", "$distStr $compass")
    row("Grid square", grid)
    row("Location", "${"%.4f".format(lat)}, ${"%.4f".format(lon)}")
    // Action buttons
    val btnRow = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(0, 12, 0, 0) }
    // Adds the button to btnRow as a side effect, so buttons appear left to right in the order
    // makeBtn is called.
    fun makeBtn(label: String, bg: Int, fg: Int, action: () -> Unit) = Button(this).apply {
        text = label; textSize = 11f; minWidth = 0; minimumWidth = 0; setBackgroundColor(bg); setTextColor(fg)
        setPadding(20, 8, 20, 8)
        setOnClickListener { runButtonAction(action, it) }
        btnRow.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = 8 })
    }
    makeBtn("Log QSO", c.accent, c.accentText) { showLogQsoDialog(call, freq, "FM") }
    makeBtn("Share", c.chipBg, c.accent) {
        // Locale.US keeps a dot as the decimal separator in the map link whatever the device
        // locale is, and trim drops the trailing newline left by the last appendLine.
        val txt = buildString { appendLine("$call  $freq MHz"); if (tone.isNotBlank() && tone != "0") appendLine("CTCSS: $tone Hz"); appendLine("$distStr $compass  $grid"); appendLine("https://maps.google.com/?q=${"%.5f".format(Locale.US, lat)},${"%.5f".format(Locale.US, lon)}") }
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, txt.trim()) }, "Share repeater"))
    }
    col.addView(btnRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    val dlg = AlertDialog.Builder(this).setTitle("Repeater $call").setView(col).setNegativeButton("Close", null).create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    // The dialog's buttons exist only after show, so styling has to come afterwards.
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}

/**
 * The click of a makeBtn button: runs the button's action. The Track Log's buttons use it too (one
 * function of this name and shape can exist in the package).
 */
fun runButtonAction(action: () -> Unit, v: View) = action()
