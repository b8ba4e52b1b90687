/*
 * Keeps a list of APRS objects, each a name with a latitude and longitude, saved in shared
 * preferences and re-sent by a repeating coroutine timer. It also builds the dialogs that add,
 * re-send and kill those objects, send one message to several callsigns, and export the
 * heard-station log as CSV or KML. Objects are added through a flow that ends in
 * showSendObjectDialog with a GPS fix, the filter centre or typed coordinates. loadActiveObjects
 * restores the list and starts the timer when it read any entries. Both kill paths send a kill
 * packet, remove the entry, refresh the adapter, restart the timer and save, which keeps the
 * stored list, the screen and the beacon loop in step.
 */
package com.zenvalin.aprsclient

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.fullCallsign
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// ── Re-beacon active APRS Objects every 10 minutes ───────────────────────────
// Action codes for object operations
//   0 = Move object to a new location (move-to)
//   1 = Send / re-beacon object now
//   2 = Kill object (remove from APRS display)
// ── Add APRS Object dialog ────────────────────────────────────────────────────
// Objects Manager — full list with move/kill/re-send actions + add button
val OBJECT_BEACON_INTERVAL_MS = 10 * 60 * 1000L // 10 minutes

/**
 * The one beacon loop currently running, if any. It is a top-level variable, so it is shared by
 * every MainActivity instance. scheduleObjectBeacons cancels it before it starts a new loop, so at
 * most one loop started through that function is active at a time.
 */
var objectBeaconJob: Job? = null

/**
 * Builds one numeric input, adds it to the layout at full width and returns it so the caller can
 * read its text later. The hint shows until the user types, and the value is the starting text.
 */
private fun MainActivity.addField (activity: MainActivity, layout: LinearLayout, hint: String, value: String ): EditText {
    val et = EditText(activity).apply {
        this.hint = hint
        setText(value)
        setTextColor(C.onSurface)
        setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg)
        setPadding(12, 8, 12, 8)
        // The signed and decimal flags let the user type a minus sign and a decimal point, which
        // negative latitudes (south) and negative longitudes (west) need.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
    layout.addView(et, lp(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return et
}
/**
 * Rebuilds activeObjects from the "objects" string that saveActiveObjects writes. Entries are
 * separated by ";" and fields by "|". For example, "HQ|52.5|-1.25;X|bad|0" yields only ("HQ",
 * 52.5, -1.25): the second entry is skipped because its latitude does not parse. An entry whose
 * name holds either separator does not split into exactly three parts, so it is dropped.
 */
fun MainActivity.loadActiveObjects ()  {
    val prefs = getSharedPreferences("active_objects", Context.MODE_PRIVATE)
    // When no string or a blank string is stored, the function returns before clearing the list,
    // so objects already in memory are kept.
    val saved = prefs.getString("objects", null) ?: return
    if (saved.isBlank()) return
    // The list is cleared before parsing, so loading twice does not duplicate entries.
    activeObjects.clear()
    saved.split(";").forEach { entry ->
        val parts = entry.split("|")
        if (parts.size == 3) {
            val lat = parts[1].toDoubleOrNull() ?: return@forEach
            val lon = parts[2].toDoubleOrNull() ?: return@forEach
            activeObjects.add(Triple(parts[0], lat, lon))
        }
    }
    // The beacon loop starts only when at least one entry was read.
    if (activeObjects.isNotEmpty()) scheduleObjectBeacons()
}
/**
 * Writes each object as name|lat|lon using the Double's default text, for example "HQ|52.5|-1.25".
 * This is the format loadActiveObjects parses. An empty list writes an empty string, which the
 * loader treats as nothing stored. apply() writes in the background and does not report failure.
 */
fun MainActivity.saveActiveObjects ()  {
    getSharedPreferences("active_objects", Context.MODE_PRIVATE)
        .edit()
        .putString("objects", activeObjects.joinToString(";") { "${it.first}|${it.second}|${it.third}" })
        .apply()
}
/**
 * Cancels the previous loop first and starts a new one only when objects exist. Every call
 * therefore restarts the 10-minute wait, including calls from the kill paths. With an empty list,
 * the loop stays stopped and objectBeaconJob keeps the cancelled job.
 */
fun MainActivity.scheduleObjectBeacons ()  {
    objectBeaconJob?.cancel()
    if (activeObjects.isEmpty()) return
    val act = this
    // lifecycleScope ends the loop when the activity's lifecycle is destroyed. Its default main
    // dispatcher runs each pass on the UI thread, the same thread that edits the list.
    objectBeaconJob = lifecycleScope.launch {
        while (isActive) {
            // The wait comes before sending, so the first automatic beacon goes out one full
            // interval after scheduling, not immediately.
            delay(OBJECT_BEACON_INTERVAL_MS)
            // The settings are read on every pass, so a callsign change applies to the next
            // beacon.
            val from = vm.settings.value.fullCallsign()
            activeObjects.forEach { (name, lat, lon) ->
                val namePad = name.take(9).padEnd(9)
                val aprsLat = formatAprsLat(lat)
                val aprsLon = formatAprsLon(lon)
                val now = ZonedDateTime.now(ZoneOffset.UTC)
                // The timestamp is day of month, hour and minute in UTC followed by z. Day 5 at
                // 14:07 UTC gives "051407z".
                val ts = String.format("%02d%02d%02dz", now.dayOfMonth, now.hour, now.minute)
                // The packet is an APRS object: ";", the padded name, "*" marking it live, the
                // timestamp, the latitude, "/" as the symbol table, the longitude, symbol code
                // "l", then the comment text.
                val packet = "$from>APZGJJ,TCPIP*:;${namePad}*$ts$aprsLat/${aprsLon}lAuto beacon\r\n"
                vm.sendRaw(packet)
                AppLogger.d("Objects", "Auto-beaconed object '${name.trim()}'")
            }
            runOnUiThread {
                // The count is read when the toast runs. One object gives "1 object re-beaconed"
                // and three give "3 objects re-beaconed".
                Toast.makeText(act,
                    "${activeObjects.size} object${if (activeObjects.size > 1) "s" else ""} re-beaconed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
fun MainActivity.showAddObjectDialog ()  {
    // The settings are captured once here and passed to the option handler, so the QTH coordinates
    // it uses are the ones shown in the menu.
    val settings = vm.settings.value

    // The order of these options must match the when branches in onAddObjectOptionSelected: 0 is
    // GPS, 1 is QTH and 2 is manual entry.
    val options = arrayOf(
        "📍 My GPS position",
        "🏠 My QTH (${String.format("%.4f", settings.filter.centerLat)}°N, ${String.format("%.4f", settings.filter.centerLon)}°E)",
        "✏ Enter coordinates manually"
    )
    AlertDialog.Builder(this)
        .setTitle("📡 Add APRS Object")
        .setItems(options) { d, which -> onAddObjectOptionSelected(this, settings, d, which) }
        .create().show()
}
/**
 * Adds a small, dimmed caption with a little top padding, used above each coordinate field in the
 * manual-entry form.
 */
private fun addLabel (layout: LinearLayout, activity: MainActivity, text: String ) {
    layout.addView(TextView(activity).apply {
        this.text = text
        textSize = 11f
        setTextColor(C.onSurfaceDim)
        setPadding(0, 8, 0, 2)
    })
}
// Group broadcast dialog — send same message to multiple callsigns
fun MainActivity.showGroupBroadcast ()  {
    // The whole form sits inside a ScrollView, so it can still be scrolled when the keyboard
    // covers part of the screen.
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(20, 16, 20, 16)
        setBackgroundColor(C.background)
    }
    layout.addView(TextView(this).apply {
        text = "📻 Send to Multiple Stations"
        setTextColor(C.onSurface)
        textSize = 15f; typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 0, 0, 8)
    })
    layout.addView(TextView(this).apply {
        text = "Enter callsigns separated by commas or spaces. Same message sent to each via preferred interface."
        setTextColor(C.onSurfaceDim)
        textSize = 12f; setPadding(0, 0, 0, 10)
    })
    // The callsigns are entered as free text. onSendGroupBroadcastClicked splits them on commas
    // and whitespace, so the hint's format is not enforced here.
    val callsignsEdit = EditText(this).apply {
        hint = "N1CALL, G3ABC, G0XYZ"
        setTextColor(C.onSurface)
        setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg)
        setPadding(12, 8, 12, 8)
    }
    layout.addView(TextView(this).apply {
        text = "CALLSIGNS"
        textSize = 11f
        setTextColor(C.onSurfaceDim)
        setPadding(0, 8, 0, 2)
    })
    layout.addView(callsignsEdit, lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    val messageEdit = EditText(this).apply {
        hint = "Message text (max 67 chars)"
        setTextColor(C.onSurface)
        setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg)
        setPadding(12, 8, 12, 8)
        // The length filter also stops pasted text longer than 67 characters. The same text is
        // sent to each callsign.
        filters = arrayOf(InputFilter.LengthFilter(67))
    }
    layout.addView(TextView(this).apply {
        text = "MESSAGE"
        textSize = 11f
        setTextColor(C.onSurfaceDim)
        setPadding(0, 8, 0, 2)
    })
    layout.addView(messageEdit, lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    val dialog = AlertDialog.Builder(this)
        .setTitle("Group Broadcast")
        .setView(ScrollView(this).also { it.addView(layout) })
        .setPositiveButton("Send to All") { d, w -> onSendGroupBroadcastClicked(callsignsEdit, messageEdit, this, d, w) }
        .setNegativeButton("Cancel", null)
        .create()
    // The dialog window background is set before show() so the dialog appears with the app's
    // colours from the start.
    dialog.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dialog.show()
    // getButton finds the button only after show() has built the dialog, so the button is styled
    // after showing. The safe call skips styling if no button is returned.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
        setBackgroundColor(C.accent)
        setTextColor(C.accentText)
    }
}
/**
 * Lists the active objects in a dialog sized to 70% of the screen height. Tapping a row opens a
 * menu to move, re-send or kill the object. Long-pressing a row asks to confirm a kill. The + Add
 * button closes this dialog and starts the add flow.
 */
fun MainActivity.showObjectsManager ()  {
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
    }

    // Header bar
    val header = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(C.surface)
        setPadding(16, 12, 16, 12)
    }
    header.addView(TextView(this).apply {
        // The count in the title is read once, when the dialog is built.
        text = "📡 APRS Objects (${activeObjects.size})"
        setTextColor(C.accent); textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    // The dialog variable is declared before the button so the button's listener can refer to it.
    // It is assigned further down. The listener reads it when clicked, by which time it holds the
    // built dialog.
    var dialog: AlertDialog? = null
    header.addView(Button(this).apply {
        text = "+ Add"; textSize = 11f
        setBackgroundColor(C.accent); setTextColor(C.accentText)
        setPadding(16, 4, 16, 4)
        // A Ref is wrapped around the current dialog at each click, so onAddObjectClick receives
        // the dialog that exists at that moment.
        setOnClickListener { onAddObjectClick(this@showObjectsManager, Ref.ObjectRef<Any?>().apply { element = dialog }, it) }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    layout.addView(header, lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // Help text
    layout.addView(TextView(this).apply {
        text = "Tap + Add to create object. Long-press entry to kill (remove from APRS)."
        textSize = 11f; setTextColor(C.onSurfaceDim)
        setPadding(16, 8, 16, 4)
    })

    // Object list
    val listView = ListView(this).apply {
        setBackgroundColor(C.background)
    }
    // The adapter reads activeObjects directly, so calling notifyDataSetChanged after an entry is
    // removed redraws from the updated list. getView builds a new row on every call and does not
    // reuse convertView.
    val adapter = object : BaseAdapter() {
        override fun getCount() = activeObjects.size
        override fun getItem(i: Int) = activeObjects[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val (name, lat, lon) = activeObjects[pos]
            return LinearLayout(this@showObjectsManager).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                // Rows alternate background colours by position: even rows use the background
                // colour and odd rows use the surface colour.
                setBackgroundColor(if (pos % 2 == 0) C.background else C.surface)
                addView(TextView(this@showObjectsManager).apply {
                    text = name
                    setTextColor(C.onSurface); textSize = 14f
                    setTypeface(Typeface.MONOSPACE)
                })
                addView(TextView(this@showObjectsManager).apply {
                    val grid = MaidenheadGrid.toGrid(lat, lon)
                    // Coordinates show with five decimals, so 52.5 becomes "52.50000". The grid
                    // square comes from MaidenheadGrid.toGrid for the same point.
                    text = "${String.format("%.5f", lat)}, " +
                           "${String.format("%.5f", lon)}  [$grid]"
                    setTextColor(C.onSurfaceDim); textSize = 11f
                })
            }
        }
    }
    listView.adapter = adapter
    listView.setOnItemClickListener { parent, view, position, id ->
        onObjectItemClick(this, adapter, parent, view, position, id)
    }
    // Returning true marks the long press as handled, so the tap listener does not also fire for
    // the same touch.
    listView.setOnItemLongClickListener { _, _, position, _ ->
        val (name, lat, lon) = activeObjects[position]
        AlertDialog.Builder(this)
            .setTitle("Kill object '$name'?")
            .setMessage("Sends an APRS kill packet (object name with * removed)")
            .setPositiveButton("Kill") { d, w -> confirmKillObject(this, lat, lon, name, position, adapter, d, w) }
            .setNegativeButton("Cancel", null)
            .show()
        true
    }

    // A height of 0 with weight 1 makes the list fill whatever height the header and help text
    // leave.
    layout.addView(listView, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // The fixed height is 70% of the screen height; a 2400-pixel screen gives 1680. The list
    // scrolls inside this frame.
    val scrollContainer = FrameLayout(this).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.7).toInt()
        )
    }
    scrollContainer.addView(layout, fp(this))

    dialog = AlertDialog.Builder(this)
        .setView(scrollContainer)
        .setNegativeButton("Close", null)
        .create()
    // The not-null assertion holds because dialog was assigned on the line above. The variable is
    // only nullable so the earlier listener could capture it.
    dialog!!.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dialog!!.show()
}
// Station log export — save heard stations to CSV or KML
fun MainActivity.showStationLogExport ()  {
    // The log is read once, and the same list is passed to whichever export the user picks.
    val heardStations = HeardLog.getAll()
    // An empty log shows a toast and opens no dialog, so neither export ever receives an empty
    // list from here.
    if (heardStations.isEmpty()) {
        Toast.makeText(this, "No stations in log yet", Toast.LENGTH_SHORT).show()
        return
    }
    val d = AlertDialog.Builder(this)
        .setTitle("📊 Export Station Log")
        .setMessage("${heardStations.size} stations in log. Export as:")
        .setPositiveButton("CSV") { _, _ -> exportStationLogCsv(heardStations) }
        .setNeutralButton("KML") { _, _ -> exportStationLogKml(heardStations) }
        .setNegativeButton("Cancel", null)
        .create()
    d.show()
    d.getButton(AlertDialog.BUTTON_POSITIVE)?.apply { setBackgroundColor(C.accent); setTextColor(C.accentText) }
    // The neutral button (KML) gets its own text colour so the two export choices look different.
    d.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(C.cyan)
}
/**
 * Builds the CSV in memory, writes it to a fixed file name that each export overwrites, and offers
 * it through a share chooser. Times use the device's time zone. Four preamble lines come before
 * the column row.
 */
fun MainActivity.exportStationLogCsv (heard: List<HeardEntry>)  {
    val s = vm.settings.value
    val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault())
    val csv = buildString {
        appendLine("N0CALL APRS Client — Station Log Export")
        appendLine("Generated: ${fmt.format(Instant.now())}")
        appendLine("Stations: ${heard.size}")
        appendLine("=".repeat(80))
        appendLine("Callsign,First Heard,Last Heard,Packets,Source,HasPos,HasWX,Lat,Lon,Grid,Distance_km,Comment")
        heard.forEach { e ->
            val dist = if (e.lastLat != null && e.lastLon != null) {
                String.format(Locale.US, "%.1f", s.filter.run { AprsParser.distanceKm(centerLat, centerLon, e.lastLat!!, e.lastLon!!) })
            } else ""
            val grid = if (e.lastLat != null && e.lastLon != null)
                MaidenheadGrid.toGrid(e.lastLat!!, e.lastLon!!) else ""
            // Only the comment field is quoted. Its double quotes become single quotes so the
            // quoting stays balanced, for example He said "hi" becomes "He said 'hi'". It is then
            // cut to 60 characters.
            appendLine("${e.callsign},${fmt.format(e.firstHeard)},${fmt.format(e.lastHeard)}," +
                "${e.packetCount},${e.lastSource},${e.hasPosition},${e.hasWeather}," +
                "${e.lastLat ?: ""},${e.lastLon ?: ""},$grid,$dist," +
                "\"${e.lastComment.replace("\"","'").take(60)}\"")
        }
    }
    try {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files directory is used instead.
        val file = File(getExternalFilesDir(null) ?: filesDir, "n0call_station_log.csv")
        file.writeText(csv)
        // getUriForFile throws when the authority or the file's folder is not set up for the
        // FileProvider. The catch below turns that failure into a toast.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "N0CALL Station Log ${heard.size} stations")
            // The read grant lets the app the user picks open the content URI without needing
            // storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Share Station Log CSV"))
    } catch (e: Exception) {
        Toast.makeText(this, "Export failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
// Escapes text placed inside KML element content
private fun xmlEscape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
fun MainActivity.exportStationLogKml (heard: List<HeardEntry>)  {
    // Only stations flagged as positioned that also have both coordinates are exported. If none
    // qualify, the function shows a toast and writes no file.
    val withPos = heard.filter { it.hasPosition && it.lastLat != null && it.lastLon != null }
    if (withPos.isEmpty()) {
        Toast.makeText(this, "No positioned stations to export", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault())
        val kml = buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<kml xmlns="http://www.opengis.net/kml/2.2">""")
            appendLine("""<Document><name>N0CALL APRS Station Log</name>""")
            appendLine("""<description>Exported ${withPos.size} positioned stations</description>""")
            withPos.forEach { e ->
                val lat = e.lastLat!!; val lon = e.lastLon!!
                val grid = MaidenheadGrid.toGrid(lat, lon)
                // The settings are read again for each station, so every distance is measured from
                // the current filter centre.
                val settings = vm.settings.value
                val distKm = String.format("%.1f", settings.filter.run { AprsParser.distanceKm(centerLat, centerLon, lat, lon) })
                appendLine("<Placemark>")
                // The callsign and comment are escaped because they are placed inside XML element
                // text. The comment is first cut to 80 characters.
                appendLine("  <name>${xmlEscape(e.callsign)}</name>")
                appendLine("  <description>Grid: $grid | Dist: ${distKm}km | Last: ${fmt.format(e.lastHeard)} | ${xmlEscape(e.lastComment.take(80))}</description>")
                // KML coordinates are longitude first, then latitude, then altitude, so a station
                // at 52.5, -1.25 is written as "-1.25,52.5,0".
                appendLine("  <Point><coordinates>$lon,$lat,0</coordinates></Point>")
                appendLine("</Placemark>")
            }
            appendLine("</Document></kml>")
        }
        val file = File(getExternalFilesDir(null) ?: filesDir, "n0call_station_log.kml")
        file.writeText(kml)
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.google-earth.kml+xml"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "N0CALL Station Log KML")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Share Station Log KML"))
    } catch (e: Exception) { Toast.makeText(this, "KML export failed: ${e.message}", Toast.LENGTH_SHORT).show() }
}

/** An option of Add APRS Object: 0 my GPS position, 1 my QTH, 2 coordinates entered by hand. */
fun onAddObjectOptionSelected(activity: MainActivity, settings: AppSettings, dialog: DialogInterface, which: Int) {
    // The which values here follow the order of the options built in showAddObjectDialog.
    with(activity) {
        when (which) {
            0 -> {
                // Without fine-location permission, this option stops with a toast and does not
                // fall back to the QTH.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Location permission required", Toast.LENGTH_SHORT).show()
                    return
                }
                Toast.makeText(this, "Getting GPS fix…", Toast.LENGTH_SHORT).show()
                // getSystemService may return null, which is treated the same as having no enabled
                // provider.
                val lm = getSystemService(LocationManager::class.java)
                // Prefer GPS, fall back to the network provider
                val provider = when {
                    lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                    lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                    else -> null
                }
                // With no usable provider, the object is placed at the filter centre instead.
                if (provider == null || lm == null) {
                    Toast.makeText(this, "No GPS available", Toast.LENGTH_SHORT).show()
                    showSendObjectDialog(settings.filter.centerLat, settings.filter.centerLon, "OBJ")
                } else {
                    try {
                        // On Android 11 and later, getCurrentLocation delivers one fix, or null,
                        // on the main executor. The CancellationSignal is never cancelled, so the
                        // request runs until it completes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            lm.getCurrentLocation(provider, CancellationSignal(), mainExecutor) { location ->
                                onGpsLocationForObject(this, location, settings)
                            }
                        } else {
                            // Before Android 11, requestSingleUpdate delivers one fix on the main
                            // looper. This path has no null case.
                            lm.requestSingleUpdate(provider, LocationListener { loc ->
                                runOnUiThread { showSendObjectDialog(loc.latitude, loc.longitude, "OBJ") }
                            }, mainLooper)
                        }
                    } catch (e: SecurityException) {
                        // A SecurityException, for example when permission is revoked between the
                        // check and the request, falls back to the filter centre.
                        showSendObjectDialog(settings.filter.centerLat, settings.filter.centerLon, "OBJ")
                    }
                }
            }
            // Option 1 opens the object dialog at the filter centre with "OBJ" as the starting
            // name.
            1 -> showSendObjectDialog(settings.filter.centerLat, settings.filter.centerLon, "OBJ")
            2 -> {
                val layout = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                }
                layout.setPadding(20, 16, 20, 16)
                layout.setBackgroundColor(C.background)
                addLabel(layout, this, "LATITUDE (decimal, N positive)")
                val latEdit = addField(this, layout, "e.g. 52.0000", String.format(Locale.US, "%.5f", settings.filter.centerLat))
                addLabel(layout, this, "LONGITUDE (decimal, E positive)")
                val lonEdit = addField(this, layout, "e.g. -1.0000", String.format(Locale.US, "%.5f", settings.filter.centerLon))
                val coordsDialog = AlertDialog.Builder(this)
                    .setTitle("Enter Coordinates")
                    .setView(layout)
                    .setPositiveButton("Next") { d, w -> onManualCoordinatesEntered(latEdit, lonEdit, this, d, w) }
                    .setNegativeButton("Cancel", null)
                    .create()
                coordsDialog.window?.setBackgroundDrawable(ColorDrawable(C.background))
                coordsDialog.show()
                coordsDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                    setBackgroundColor(C.accent)
                    setTextColor(C.accentText)
                }
            }
        }
    }
}

/** The GPS fix for a new object; without one the object goes to the QTH. */
fun onGpsLocationForObject(activity: MainActivity, location: Location?, settings: AppSettings) {
    // getCurrentLocation can deliver null when it gets no fix, so this is the path that falls back
    // to the filter centre.
    if (location != null) {
        activity.showSendObjectDialog(location.latitude, location.longitude, "OBJ")
    } else {
        activity.showSendObjectDialog(settings.filter.centerLat, settings.filter.centerLon, "OBJ")
    }
}

/** Next of Enter Coordinates: opens the object dialog at the typed position. */
fun onManualCoordinatesEntered(latEdit: EditText, lonEdit: EditText, activity: MainActivity, d: DialogInterface, w: Int) {
    val lat = latEdit.text.toString().toDoubleOrNull()
    if (lat != null) {
        val lon = lonEdit.text.toString().toDoubleOrNull()
        if (lon != null) {
            activity.showSendObjectDialog(lat, lon, "OBJ")
        }
    }
}

/** Send to All of the group broadcast: sends the message to every callsign in the list. */
fun onSendGroupBroadcastClicked(callsignsEdit: EditText, messageEdit: EditText, activity: MainActivity, d: DialogInterface, w: Int) {
    // A message that is blank after trimming returns silently, and the dialog has already closed.
    val msg = messageEdit.text.toString().trim()
    if (msg.isBlank()) return
    // Splitting on runs of commas and whitespace turns " n1call,  g3abc " into "", "N1CALL",
    // "G3ABC", "". The blank filter then removes the empty pieces. Duplicates are kept, so a
    // callsign entered twice gets the message twice.
    val callsigns = Regex("[,\\s]+").split(callsignsEdit.text.toString())
        .map { it.uppercase().trim() }
        .filter { !it.isBlank() }
    if (callsigns.isEmpty()) {
        Toast.makeText(activity, "Enter at least one callsign", Toast.LENGTH_SHORT).show()
        return
    }
    // One sendMessage call is made per callsign, in the order they were typed.
    callsigns.forEach { activity.vm.sendMessage(it, msg) }
    Toast.makeText(activity,
        "✓ Sent to ${callsigns.size} station${if (callsigns.size > 1) "s" else ""}: ${callsigns.joinToString(", ")}",
        Toast.LENGTH_LONG).show()
}

/** A row of the objects manager: offers move, re-send and kill. */
fun onObjectItemClick(activity: MainActivity, adapter: BaseAdapter, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // The entry is read when the row is tapped, and its name and position are passed on to the
    // chosen action.
    val (name, lat, lon) = activity.activeObjects[position]
    // These indices must match the when branches in onObjectActionSelected.
    val actions = arrayOf(
        "🗺 Move to new location",     // 0
        "📡 Re-send now",              // 1
        "🗑 Kill (remove from APRS)"   // 2
    )
    AlertDialog.Builder(activity)
        .setTitle("Object: ${name.trim()}")
        .setItems(actions) { d, action -> onObjectActionSelected(activity, lat, lon, name, position, adapter, d, action) }
        .setNegativeButton("Cancel", null)
        .show()
}

/** An action for an object: 0 move (a new object), 1 re-send now, 2 kill. */
fun onObjectActionSelected(activity: MainActivity, lat: Double, lon: Double, name: String, position: Int, adapter: BaseAdapter,
                           d: DialogInterface, action: Int) {
    with(activity) {
        when (action) {
            // A move does not change the existing entry. It opens the add flow for a new object,
            // and the old one stays in the list until it is killed.
            0 -> {
                // Open add-object dialog; the old object has to be killed separately
                showAddObjectDialog()
                Toast.makeText(this, "Create new object at desired position, then kill the old one", Toast.LENGTH_LONG).show()
            }
            1 -> {
                // Re-beacon immediately
                val from = vm.settings.value.fullCallsign()
                val namePad = name.take(9).padEnd(9)
                val aprsLat = formatAprsLat(lat)
                val aprsLon = formatAprsLon(lon)
                val now = ZonedDateTime.now(ZoneOffset.UTC)
                val ts = String.format("%02d%02d%02dz", now.dayOfMonth, now.hour, now.minute)
                val pkt = "$from>APZGJJ,TCPIP*:;${namePad}*$ts$aprsLat/${aprsLon}lAuto re-send\r\n"
                lifecycleScope.launch {
                    vm.sendRaw(pkt)
                }
                Toast.makeText(this, "Object '${name.trim()}' re-sent", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                // Kill object
                val from = vm.settings.value.fullCallsign()
                // Degrees and decimal minutes, e.g. 52.5 gives "5230.00N" and -1.25 gives
                // "00115.00W".
                val latStr = formatAprsLat(lat)
                // The kill packet repeats the object's position but uses "_" in place of "*". That
                // marker tells APRS stations the object is killed.
                val lonStr = formatAprsLon(lon)
                val now = ZonedDateTime.now(ZoneOffset.UTC)
                val ts = String.format("%02d%02d%02dz", now.dayOfMonth, now.hour, now.minute)
                val pkt = "$from>APZGJJ,TCPIP*:;${name.take(9).padEnd(9)}_${ts}${latStr}/${lonStr}l Kill\r\n"
                lifecycleScope.launch {
                    vm.sendRaw(pkt)
                }
                // The packet is built from the values passed in before the entry is removed. The
                // list is then updated in a set order: refresh the adapter, restart the loop
                // (which stops when the list becomes empty), then save. The saved list therefore
                // matches what is shown.
                activeObjects.removeAt(position)
                adapter.notifyDataSetChanged()
                scheduleObjectBeacons()
                saveActiveObjects()
                Toast.makeText(this, "Object '${name.trim()}' killed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** Kill of a long-pressed object: sends the kill packet, then drops the object. */
fun confirmKillObject(activity: MainActivity, lat: Double, lon: Double, name: String, position: Int, adapter: BaseAdapter,
                      d: DialogInterface, w: Int) {
    with(activity) {
        // This sends the same kill packet as action 2 of the object menu and updates the list,
        // adapter, timer and saved list in the same order.
        val from = vm.settings.value.fullCallsign()
        val latStr = formatAprsLat(lat)
        val lonStr = formatAprsLon(lon)
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val ts = String.format("%02d%02d%02dz", now.dayOfMonth, now.hour, now.minute)
        val pkt = "$from>APZGJJ,TCPIP*:;${name.take(9).padEnd(9)}_${ts}${latStr}/${lonStr}l Kill\r\n"
        lifecycleScope.launch {
            vm.sendRaw(pkt)
        }
        activeObjects.removeAt(position)
        adapter.notifyDataSetChanged()
        scheduleObjectBeacons()
        saveActiveObjects()
        // Unlike the menu's kill toast, this one shows the name untrimmed, so a padded name keeps
        // its trailing spaces.
        Toast.makeText(this, "Object '$name' killed", Toast.LENGTH_SHORT).show()
    }
}

/** + Add of the objects manager: closes it and starts the add flow. */
fun onAddObjectClick(activity: MainActivity, dialog: Ref.ObjectRef<Any?>, v: View) {
    (dialog.element as AlertDialog?)?.dismiss(); activity.showAddObjectDialog()
}
