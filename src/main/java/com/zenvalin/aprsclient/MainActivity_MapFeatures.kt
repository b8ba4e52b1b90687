/*
 * Extension functions and helpers on MainActivity that drive the map page in webView through
 * evaluateJavascript calls. Waypoints and the last map view are kept in SharedPreferences and
 * pushed back into the page by the restore functions, which need the page's script functions to be
 * loaded. A multi-choice dialog sends distance rings to the page, and a built-by-hand dialog lists
 * TxLog entries. A LocationListener kept in trackLocationListener adds each fix to TrackLog while
 * it is recording, and stops itself once recording ends.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenvalin.aprsclient.data.TrackLog
import com.zenvalin.aprsclient.data.TxEntry
import com.zenvalin.aprsclient.data.TxLog
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Re-renders the map at increasing delays; reloads the page if the canvas is still blank at 1500ms.
fun MainActivity.forceMapRender() {
    // Schedules render now, resizes at 200, 600 and 3000 ms, and a blank-canvas check at 1500 ms.
    // All of these are posted to the WebView's queue, so they run on the UI thread in time order.
    webView.post(Runnable { renderMap(this) })
    webView.postDelayed(Runnable { resizeWebCanvas(this) }, 200L)
    webView.postDelayed(Runnable { resizeWebCanvas(this) }, 600L)
    webView.postDelayed(Runnable { checkCanvasBlank(this) }, 1500L)
    webView.postDelayed(Runnable { resizeWebCanvas(this) }, 3000L)
}

fun renderMap(activity: MainActivity) {
    activity.webView.evaluateJavascript("render();", null)
}

/** 1.5 s after a render: asks the page whether the canvas is still blank. */
fun checkCanvasBlank(activity: MainActivity) {
    // The script returns 'blank' when there is no element with id c or it has zero width or
    // height. evaluateJavascript hands back the value JSON-encoded, so the callback gets it
    // wrapped in quotes.
    activity.webView.evaluateJavascript("(function(){var cv=document.getElementById('c');return(!cv||cv.width===0||cv.height===0)?'blank':'ok';})()", { result ->
        reloadIfBlank(activity, result)
    })
}

/** A blank canvas: reloads the page and resizes and renders 1.5 s later. */
fun reloadIfBlank(activity: MainActivity, result: String?) {
    // Uses contains because the result arrives JSON-quoted. A null result or 'ok' leaves the page
    // alone.
    if (result?.contains("blank") == true) {
        AppLogger.w("Map", "Canvas blank at 1500ms — reloading")
        activity.webView.reload()
        // Gives the reloaded page 1.5 s to load before the canvas is resized.
        activity.webView.postDelayed(Runnable { resizeWebCanvas(activity) }, 1500L)
    }
}

// ── Waypoint persistence ──────────────────────────────────────────────────────
// Stored as lat|lon|name per entry, entries separated by ;;

fun MainActivity.saveWaypoint(lat: Double, lon: Double, name: String) {
    val prefs = getSharedPreferences("map_waypoints", Context.MODE_PRIVATE)
    // "[]" marks an empty store. Otherwise the brackets are trimmed and the text is split on ";;",
    // dropping blank pieces.
    val existing = prefs.getString("waypoints", "[]") ?: "[]"
    // Removes '|' because it separates the fields. For example, name "B|x" at 3.5, 4.5 is appended
    // as "3.5|4.5|Bx", so "[1.0|2.0|A]" becomes "[1.0|2.0|A;;3.5|4.5|Bx]".
    val safeName = name.replace("|", "")
    val newEntry = "$lat|$lon|$safeName"
    val entries = if (existing == "[]") mutableListOf()
                  else existing.trim('[', ']').split(";;").filter { it.isNotBlank() }.toMutableList()
    entries.add(newEntry)
    // apply() writes asynchronously. The whole list is rewritten each time, so every earlier entry
    // is kept and the new one goes last.
    prefs.edit().putString("waypoints", "[" + entries.joinToString(";;") + "]").apply()
}

fun MainActivity.clearAllWaypoints() {
    // Removing the key makes the next read fall back to the "[]" default, so restoreWaypointsToMap
    // then adds nothing.
    getSharedPreferences("map_waypoints", Context.MODE_PRIVATE).edit().remove("waypoints").apply()
    webView.evaluateJavascript("clearWaypoints();", null)
    Toast.makeText(this, "Waypoints cleared", Toast.LENGTH_SHORT).show()
}

fun MainActivity.restoreWaypointsToMap() {
    val prefs = getSharedPreferences("map_waypoints", Context.MODE_PRIVATE)
    val json = prefs.getString("waypoints", "[]") ?: return
    if (json == "[]") return
    val entries = json.trim('[', ']').split(";;").filter { it.isNotBlank() }
    for (entry in entries) {
        val parts = entry.split("|")
        // Entries with fewer than three fields or with a non-numeric coordinate are skipped, and
        // the remaining entries still load.
        if (parts.size < 3) continue
        val lat = parts[0].toDoubleOrNull() ?: continue
        val lon = parts[1].toDoubleOrNull() ?: continue
        // Escapes single quotes so the name stays inside the single-quoted JavaScript string
        // literal built below.
        val name = parts[2].replace("'", "\\'")
        webView.evaluateJavascript("addWaypoint($lat,$lon,'$name');", null)
    }
}

// ── Map position persistence ──────────────────────────────────────────────────

fun MainActivity.saveMapPosition(lat: Double, lon: Double, zoom: Int) {
    // Coordinates are stored as Float, so the restored view can differ slightly from the saved
    // Double values.
    getSharedPreferences("map_state", Context.MODE_PRIVATE).edit()
        .putFloat("lat", lat.toFloat())
        .putFloat("lon", lon.toFloat())
        .putInt("zoom", zoom)
        .apply()
}

fun MainActivity.restoreMapPosition() {
    val prefs = getSharedPreferences("map_state", Context.MODE_PRIVATE)
    // Float.MIN_VALUE serves as the not-saved marker and zoom defaults to -1. If any of the three
    // is missing or zoom is not positive, the view is left unchanged.
    val lat = prefs.getFloat("lat", Float.MIN_VALUE)
    val lon = prefs.getFloat("lon", Float.MIN_VALUE)
    val zoom = prefs.getInt("zoom", -1)
    if (lat == Float.MIN_VALUE || lon == Float.MIN_VALUE || zoom <= 0) return
    webView.evaluateJavascript("setView($lat,$lon,$zoom);", null)
}

// ── Distance rings ────────────────────────────────────────────────────────────

fun MainActivity.showDistanceRingPicker() {
    val presets = listOf(10, 25, 50, 100, 200)
    // Starts with every preset unchecked. The listener below keeps this array in step with the
    // boxes, so the Show handler reads the final choices.
    val checked = BooleanArray(presets.size)
    val labels = presets.map { "$it" }.toTypedArray()
    val dialog = AlertDialog.Builder(this).setTitle("\u2B55 Distance Rings from QTH")
        .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
        .setPositiveButton("Show") { d, w -> applyDistanceRings(presets, this, checked, d, w) }
        .setNegativeButton("Clear") { d, w -> onClearDistanceRingsClick(this, d, w) }
        .create()
    dialog.show()
    // The buttons exist only after show(), so they are styled after it.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { UiHelpers.styleConfirmButton(it) }
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { UiHelpers.styleCancelButton(it) }
}

/** Show of the distance-ring picker: draws the checked rings, or clears them when none is checked. */
fun applyDistanceRings(presets: List<Int>, activity: MainActivity, checked: BooleanArray, d: DialogInterface, w: Int) {
    // Keeps the presets whose box is ticked, in preset order.
    val selected = presets.filterIndexed { i, _ -> checked[i] }
    if (selected.isEmpty()) {
        activity.webView.evaluateJavascript("clearDistanceRings();", null)
    } else {
        // Builds one object per ring with the km value as its label. For 10 and 50 ticked this
        // gives [{"km":10,"label":"10"},{"km":50,"label":"50"}], which is then passed as a
        // single-quoted string argument.
        val json = selected.joinToString(",", "[", "]") { "{\"km\":$it,\"label\":\"$it\"}" }
        activity.webView.evaluateJavascript(
            "setDistanceRings('" + json.replace("'", "\\'") + "');", null)
    }
}

/** Clear of the distance-ring picker. */
fun onClearDistanceRingsClick(activity: MainActivity, d: DialogInterface, w: Int) {
    activity.webView.evaluateJavascript("clearDistanceRings();", null)
}

// ── TX Log ────────────────────────────────────────────────────────────────────

fun MainActivity.showTxLog() {
    // Reads the log once. The header count and the list both show this snapshot.
    val entries = TxLog.all
    // Holds the dialog once it is created, so the Clear button can dismiss it.
    var dlg: AlertDialog? = null
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
    }

    // Top bar
    val topBar = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(C.surface); setPadding(16, 12, 16, 12)
    }
    topBar.addView(TextView(this).apply {
        text = "\uD83D\uDCE4 TX History (${entries.size})"
        setTextColor(C.accent); textSize = 15f; typeface = android.graphics.Typeface.DEFAULT_BOLD
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    topBar.addView(Button(this).apply {
        text = "Clear"; textSize = 11f
        setBackgroundColor(C.chipBg); setTextColor(C.onSurface); setPadding(16, 4, 16, 4)
        // After clearing, dismisses this dialog and opens a fresh one, which shows the empty-log
        // message and a count of 0.
        setOnClickListener { TxLog.clear(); dlg?.dismiss(); showTxLog() }
    }, LinearLayout.LayoutParams(WRAP, WRAP))
    root.addView(topBar, lp(MATCH, WRAP))

    // Divider
    root.addView(android.view.View(this).apply { setBackgroundColor(C.divider) }, lp(MATCH, 1))

    val formatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    val scroll = android.widget.ScrollView(this)
    val list = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(12, 8, 12, 8); setBackgroundColor(C.background)
    }

    // An empty log shows one message row instead of entry rows.
    if (entries.isEmpty()) {
        list.addView(TextView(this).apply {
            text = "No transmissions yet this session."
            setTextColor(C.onSurfaceDim); textSize = 13f; setPadding(16, 24, 16, 24)
        })
    } else {
        entries.forEach { entry ->
            val typeColor = when (entry.type) {
                "OBJECT"  -> C.green
                "ACK"     -> C.onSurfaceDim
                "MESSAGE" -> C.cyan
                "BEACON"  -> C.accent
                else      -> C.onSurface
            }
            // APRS_IS and BLUETOOTH get an empty label, so only the leading space is shown.
            // Unknown interfaces show their raw name.
            val ifaceLabel = when (entry.interface_) {
                "APRS_IS"      -> ""
                "BLUETOOTH"    -> ""
                "TX_IGATE"     -> "iGate"
                "KISS"         -> "KISS"
                "AUDIO"        -> "Audio"
                else           -> entry.interface_
            }
            // Colours APRS_IS red and TX_IGATE with the accent colour. Every other interface,
            // including BLUETOOTH, gets cyan.
            val ifaceColor = when {
                entry.interface_ == "APRS_IS"   -> C.red
                entry.interface_ == "TX_IGATE"  -> C.accent
                else                            -> C.cyan
            }
            // Row — long press copies the raw packet
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(12, 8, 12, 8)
                isLongClickable = true
                // copyRawEntry copies the whole raw packet, while the row itself shows only the
                // first 120 characters.
                setOnLongClickListener { copyRawEntry(this@showTxLog, entry, this@showTxLog, it) }
            }
            val topRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            topRow.addView(TextView(this).apply {
                text = entry.type; setTextColor(typeColor); textSize = 10f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            topRow.addView(TextView(this).apply {
                // Formats the entry timestamp as HH:mm:ss in the device's time zone.
                text = formatter.format(entry.timestamp); setTextColor(C.onSurfaceDim); textSize = 10f
            })
            topRow.addView(TextView(this).apply {
                text = " $ifaceLabel"; setTextColor(ifaceColor); textSize = 10f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            })
            row.addView(topRow)
            row.addView(TextView(this).apply {
                text = entry.raw.take(120); setTextColor(C.onSurface); textSize = 11f
                typeface = android.graphics.Typeface.MONOSPACE
            })
            list.addView(row, lp(MATCH, WRAP))
            list.addView(android.view.View(this).apply { setBackgroundColor(C.divider) }, lp(MATCH, 1))
        }
    }
    scroll.addView(list)
    // Weight 1 with zero height lets the scroll area fill the space left under the top bar.
    root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))

    val container = android.widget.FrameLayout(this).apply {
        layoutParams = android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.8).toInt()
        )
        addView(root, fp())
    }
    AlertDialog.Builder(this).setView(container).setPositiveButton("Close", null)
        .create()
        .also { d ->
            dlg = d
            d.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(C.background))
            d.show(); d.getButton(AlertDialog.BUTTON_POSITIVE)?.let { UiHelpers.styleConfirmButton(it) }
        }
}

// ── Track Log GPS listener ────────────────────────────────────────────────────
// Feeds GPS fixes into TrackLog.

fun MainActivity.startTrackGps() {
    // Returns silently without fine-location permission, so no listener is registered.
    if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    // Removes any earlier listener first so only one is ever registered.
    stopTrackGps()
    val lm = getSystemService(LocationManager::class.java) ?: return
    // Prefers GPS, then the network provider. With neither enabled, a toast is shown and nothing
    // is registered.
    val provider = when {
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> { Toast.makeText(this, "No GPS available for track log", Toast.LENGTH_SHORT).show(); return }
    }
    trackLocationListener = object : LocationListener {
        override fun onLocationChanged(location: android.location.Location) {
            // Once TrackLog stops recording, the next fix unregisters this listener and is not
            // stored.
            if (!TrackLog.recording) { stopTrackGps(); return }
            TrackLog.addPoint(
                lat         = location.latitude,
                lon         = location.longitude,
                altM        = if (location.hasAltitude()) location.altitude else null,
                speedMph    = if (location.hasSpeed()) location.speed * 2.23694f else null,
                courseDeg   = if (location.hasBearing()) location.bearing else null,
                source      = "GPS"
            )
            AppLogger.d("TrackGPS", "Point added: ${location.latitude},${location.longitude} (${TrackLog.size}")
            // Draws the fix only when the activity's views are initialised, posting it to the
            // WebView's thread.
            if (isAllViewsInit()) webView.post { showTrackFixOnMap(this@startTrackGps, location) }
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) { AppLogger.w("TrackGPS", "Provider disabled: $provider") }
    }
    try {
        // Asks for updates every 5000 ms or 5 m, delivered on the main looper so the callback can
        // touch the activity directly.
        lm.requestLocationUpdates(provider, 5000L, 5f, trackLocationListener!!, mainLooper)
        AppLogger.i("TrackGPS", "Track GPS listener started on $provider")
    } catch (e: SecurityException) {
        AppLogger.e("TrackGPS", "Permission denied: ${e.message}")
    }
}

fun MainActivity.stopTrackGps() {
    // Does nothing when no listener is registered, so it can be called repeatedly.
    trackLocationListener?.let { listener ->
        try {
            val lm = getSystemService(LocationManager::class.java)
            lm?.removeUpdates(listener)
        } catch (_: Exception) {}
        trackLocationListener = null
        AppLogger.d("TrackGPS", "Track GPS listener stopped")
    }
}

/** Long press on a TX-history row: copies the raw packet. */
fun copyRawEntry(activity: MainActivity, entry: TxEntry, owner: MainActivity, v: View): Boolean {
    val cm = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
            as android.content.ClipboardManager
    cm.setPrimaryClip(android.content.ClipData.newPlainText("", entry.raw))
    Toast.makeText(activity, "Raw copied", Toast.LENGTH_SHORT).show()
    // Returning true consumes the long press.
    return true
}

/** A track fix: shows it on the map as the own beacon. */
fun showTrackFixOnMap(activity: MainActivity, location: android.location.Location) {
    // Reuses the page's own-beacon marker to show each track point.
    activity.webView.evaluateJavascript("addOwnBeacon(${location.latitude},${location.longitude});", null)
}
