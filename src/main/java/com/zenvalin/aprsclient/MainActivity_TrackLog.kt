/*
 * Builds and shows a modal dialog for the track log, reading all of its data from TrackLog. It has
 * a header with status, distance and a record toggle, a scrolling list of recent points, and
 * footer buttons to draw the track on the map, export GPX or clear it. Buttons that change the log
 * dismiss the dialog and call showTrackLog again, so a fresh dialog reflects the new state. The
 * dialog reference is captured by the button lambdas before it is assigned, and clicks read it
 * only after the dialog has been created.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.TrackLog
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

fun MainActivity.showTrackLog() {
    // Text is accentText on the accent colour and white otherwise, so "Show on Map" gets
    // accentText while the green and red buttons get white text.
    fun btn(label: String, bgColor: Int, onClick: () -> Unit) =
        Button(this).apply {
            text = label; textSize = 11f
            setBackgroundColor(bgColor)
            setTextColor(if (bgColor == c.accent) c.accentText else Color.WHITE)
            setPadding(12, 8, 12, 8)
            setOnClickListener { runButtonAction(onClick, it) }
        }

    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }

    // Header
    val header = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface); setPadding(16, 12, 16, 12)
    }
    val recording = TrackLog.recording
    val isMiles = getSettingsValue(this).distanceUnit ==
                DistanceUnit.MILES
    val distUnit = if (isMiles) "mi" else "km"
    // Distances are held in kilometres and only converted for display, so 10 km shows as "6.21 mi"
    // and "10.00 km" otherwise.
    val convFactor = if (isMiles) 0.621371 else 1.0
    val totalDistStr = "%.2f".format(TrackLog.totalDistanceKm() * convFactor)
    val status = TextView(this).apply {
        text = if (recording) "🔴 Recording  ${TrackLog.size} pts  $totalDistStr $distUnit"
               else "⏹ ${TrackLog.size} points  $totalDistStr $distUnit total"
        setTextColor(if (recording) c.red else c.onSurfaceDim)
        textSize = 12f
    }
    // Zero width with weight 1 gives the status text all leftover width, which pushes the record
    // button to the right edge.
    header.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    val recBtn = Button(this).apply {
        text = if (recording) "⏹ Stop" else "🔴 Record"
        setBackgroundColor(if (recording) c.red else c.accent)
        setTextColor(c.accentText)
        textSize = 12f; setPadding(16, 4, 16, 4)
    }
    header.addView(recBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    root.addView(header, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    root.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 1))

    // Track point list
    val scroll = ScrollView(this)
    val list = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(16, 8, 16, 8)
    }
    scroll.addView(list)

    // Newest first: with 250 points, rows show points 250 down to 151. Older points stay in the
    // log and still count towards the map and the export.
    val recent = TrackLog.getPoints().takeLast(100).reversed() // show last 100 points
    if (recent.isEmpty()) {
        list.addView(TextView(this).apply {
            text = "No track points yet. Tap Record then beacon to start logging your position."
            setTextColor(c.onSurfaceDim); textSize = 13f
            setPadding(0, 16, 0, 0)
        })
    } else {
        // Times print as local wall-clock hours in the device's default zone.
        val fmt = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault())
        for (pt in recent) {
            list.addView(TextView(this).apply {
                // Missing altitude or speed is left out of the row rather than shown as blank, and
                // present values are rounded to whole numbers.
                val altStr   = pt.altM?.let { "  ${"%.0f".format(it)}m" } ?: ""
                val speedStr = pt.speedMph?.let { "  ${"%.0f".format(it)}mph" } ?: ""
                val src      = pt.source
                text = "${fmt.format(pt.time)}  ${"%.5f".format(pt.lat)},${"%.5f".format(pt.lon)}$speedStr$altStr  [$src]"
                setTextColor(c.onSurface); textSize = 11f; setTypeface(Typeface.MONOSPACE)
                setPadding(0, 3, 0, 3)
            })
        }
    }
    // Zero height with weight 1 lets the list fill the space between header and footer and scroll
    // inside it.
    root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // Footer buttons
    val footer = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(16, 8, 16, 8); setBackgroundColor(c.surface)
    }

    // Declared before the buttons so their lambdas can dismiss the dialog. It is null until the
    // builder below assigns it.
    var dlg: AlertDialog? = null

    val renderBtn = btn("🗺 Show on Map", c.accent) {
        // A polyline needs two points. The check uses every stored point, not just the 100 listed.
        if (TrackLog.points.size < 2) {
            Toast.makeText(this, "Need at least 2 points", Toast.LENGTH_SHORT).show()
            return@btn
        }
        // Builds a JSON array such as [{"lat":1.5,"lon":2.5},{"lat":1.6,"lon":2.6}] from all
        // points.
        val json = "[${TrackLog.points.joinToString(",") { "{\"lat\":${it.lat},\"lon\":${it.lon}}" }}]"
        // Posting to the WebView queues the drawing call until after this click handler and the
        // tab switch have run.
        switchTab(0); webView.post { drawTrackPolyline(this, json) }
        dlg?.dismiss()
    }
    footer.addView(renderBtn, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { bottomMargin = 6 })

    val exportRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    exportRow.addView(btn("📤 Export GPX", c.green) {
        try {
            val gpx  = TrackLog.exportGpx("N0CALL Track")
            // Falls back to internal storage when the app-specific external directory is
            // unavailable. Each export overwrites the same file name.
            val file = File(getExternalFilesDir(null) ?: filesDir, "n0call_track.gpx")
            file.writeText(gpx)
            // The authority must match a FileProvider declared as packageName plus
            // ".fileprovider". The read-grant flag lets the receiving app open the URI.
            val uri  = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/gpx+xml"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Share GPX"))
        } catch (e: Exception) { Toast.makeText(this, "Export failed: ${e.message}", Toast.LENGTH_SHORT).show() }
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(0, 0, 4, 0) })

    exportRow.addView(btn("🗑 Clear Track", c.red) {
        // After clearing, the dialog is dismissed and rebuilt so the empty-state message appears.
        TrackLog.clear(this)
        Toast.makeText(this, "Track cleared", Toast.LENGTH_SHORT).show()
        dlg?.dismiss()
        showTrackLog()
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(4, 0, 0, 0) })
    footer.addView(exportRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    root.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 1))
    root.addView(footer, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // The frame is 75% of the screen height, for example 1500 px on a 2000 px display, and the
    // root layout fills it.
    dlg = AlertDialog.Builder(this)
        .setView(FrameLayout(this).also { frame ->
            frame.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.75).toInt())
            frame.addView(root, fp())
        })
        .setNegativeButton("Close", null)
        .create()
        .apply {
            window?.setBackgroundDrawable(ColorDrawable(c.background))
            show()
            getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.accent)
        }

    // Attached only after the dialog exists, so the holder passed along contains the real dialog
    // instead of null.
    recBtn.setOnClickListener { toggleRecordingClick(this, Ref.ObjectRef<Any?>().apply { element = dlg }, it) }
}

/** Show on Map: draws the recorded track as a polyline. */
fun drawTrackPolyline(activity: MainActivity, json: String) {
    // The JSON is spliced in as the JavaScript argument literal, and the script's result is
    // ignored.
    activity.webView.evaluateJavascript("setTrackPolyline($json);", null)
}

/** Record / Stop of the track log: toggles recording and the track GPS, then reopens the log. */
fun toggleRecordingClick(activity: MainActivity, dlg: Ref.ObjectRef<Any?>, v: View) {
    // Recording and track GPS are switched together. The dialog is then dismissed and rebuilt so
    // the header and button show the new state.
    if (TrackLog.recording) { TrackLog.stopRecording(); activity.stopTrackGps() }
    else { TrackLog.startRecording(); activity.startTrackGps() }
    (dlg.element as AlertDialog?)?.dismiss(); activity.showTrackLog()
}
