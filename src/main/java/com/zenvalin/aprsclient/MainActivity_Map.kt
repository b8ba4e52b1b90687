/*
 * Acts on points picked on the map: one dialog drops a named waypoint, passes the point to an APRS
 * Object sender, copies the coordinates or moves the station filter centre there, and a second
 * flow looks up a typed place name and flies the map to it. Views are built in code, and button
 * clicks go to top-level handler functions that take the activity as an explicit argument. Every
 * map change is a JavaScript call on the activity's webView, such as addWaypoint, setView, setHome
 * or setFilterCircle, while saving and sending go through vm and activity helpers. The address
 * lookup runs its HTTP request on the IO dispatcher and returns to the UI thread through
 * runOnUiThread before it touches any view.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.fullCallsign
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dialog showing the coordinates and grid square of a map point, with options to drop a
 * waypoint, send an APRS object, copy the coordinates or move the filter centre there.
 */
internal fun MainActivity.showDropWaypointDialog(lat: Double, lon: Double, distInfo: String = "") {
    // Computed once, then used twice: shown in the header text and passed to the Set Filter Here
    // handler for its toast.
    val grid = MaidenheadGrid.toGrid(lat, lon)

    val nameField = EditText(this).apply {
        hint = "e.g. Home, Club, Meeting"
        // Prefilled with "WPT", the same fallback both name handlers use when the field is left
        // blank.
        setText("WPT")
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg)
        setPadding(12, 10, 12, 10)
    }

    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 24, 24, 16)
        setBackgroundColor(c.background)
        addView(UiHelpers.ViewFactory.createTitle(this@showDropWaypointDialog, "📍 Drop Waypoint").apply {
            UiHelpers.ViewFactory.styleTitle(this, 16f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setPadding(0, 0, 0, 8)
        })
        addView(TextView(this@showDropWaypointDialog).apply {
            // The hemisphere letter comes from the sign and the digits from abs, so -33.8688 shows
            // as "33.86880°S", always with five decimals.
            text = "${"%.5f".format(abs(lat))}°${if (lat >= 0) "N" else "S"}  ${"%.5f".format(abs(lon))}°${if (lon >= 0) "E" else "W"}\nGrid: $grid"
            setTextColor(c.onSurface); textSize = 13f
            setTypeface(Typeface.MONOSPACE); setPadding(0, 0, 0, 12)
        })
        // Copy Coords sits in the layout: the dialog's three buttons are taken by Drop Waypoint,
        // Send APRS Object and Set Filter Here.
        addView(Button(this@showDropWaypointDialog).apply {
            text = "📋 Copy Coords"; textSize = 11f
            setTextColor(c.cyan); setBackgroundColor(c.chipBg)
            // Passes null and 0 because this is a layout button rather than a dialog button, so
            // tapping it copies the coordinates but leaves the dialog open.
            setOnClickListener { onCopyCoordsClicked(lat, lon, this@showDropWaypointDialog, null, 0) }
        }, lp(WRAP, WRAP))
        addView(TextView(this@showDropWaypointDialog).apply {
            text = "Waypoint Name:"
            setTextColor(c.onSurfaceDim); textSize = 12f
        })
        addView(nameField, lp(MATCH, WRAP).apply {
            topMargin = 4
        })
    }

    // Each of the three button handlers captures the same lat and lon, and AlertDialog dismisses
    // itself after any of them runs.
    val dialog = AlertDialog.Builder(this).apply {
        setView(layout)
        setPositiveButton("Drop Waypoint") { d, which ->
            onDropWaypointConfirmed(nameField, this@showDropWaypointDialog, lat, lon, d, which)
        }
        setNeutralButton("Send APRS Object") { d, which ->
            onSendObjectClicked(nameField, this@showDropWaypointDialog, lat, lon, d, which)
        }
        setNegativeButton("Set Filter Here") { d, which ->
            onSetFilterHereClicked(this@showDropWaypointDialog, lat, lon, grid, d, which)
        }
    }.create()
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))
    dialog.show()
    // Buttons are looked up only after show(), since getButton returns null until the dialog has
    // been built and shown.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let(UiHelpers.ViewFactory::stylePrimaryButton)
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(c.cyan)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(UiHelpers.ViewFactory::styleSecondaryButton)
}

internal fun onDropWaypointConfirmed(
    nameField: EditText, activity: MainActivity, lat: Double, lon: Double, d: DialogInterface?, which: Int
) {
    with(activity) {
        // Names that are empty or only whitespace become "WPT".
        val name = nameField.text.toString().trim().ifBlank { "WPT" }
        // Escape the name for the JavaScript string literal
        val safeName = name.replace("\\", "\\\\").replace("'", "\\'")
        // The marker is added to the map first, then the unescaped name goes into the toast and is
        // saved through saveWaypoint.
        webView.evaluateJavascript("addWaypoint($lat,$lon,'$safeName');", null)
        Toast.makeText(this, "Waypoint '$name' added", Toast.LENGTH_SHORT).show()
        saveWaypoint(lat, lon, name)
    }
}

internal fun onSendObjectClicked(
    nameField: EditText, activity: MainActivity, lat: Double, lon: Double, d: DialogInterface?, which: Int
) {
    // Applies the same blank-name fallback, and showSendObjectDialog then shortens the name to at
    // most 9 characters for the form.
    val name = nameField.text.toString().trim().ifBlank { "WPT" }
    activity.showSendObjectDialog(lat, lon, name)
}

/**
 * The clipboard text is formatted with Locale.US so the decimal separator is always a dot; for
 * example, it reads "51.50740, -0.12780".
 */
internal fun onCopyCoordsClicked(lat: Double, lon: Double, activity: MainActivity, d: DialogInterface?, which: Int) {
    (activity.getSystemService(android.content.ClipboardManager::class.java))?.setPrimaryClip(
        android.content.ClipData.newPlainText("coords", "${"%.5f".format(Locale.US, lat)}, ${"%.5f".format(Locale.US, lon)}")
    )
    Toast.makeText(activity, "Coordinates copied", Toast.LENGTH_SHORT).show()
}

internal fun onSetFilterHereClicked(
    activity: MainActivity, lat: Double, lon: Double, grid: String, d: DialogInterface?, which: Int
) {
    with(activity) {
        // Takes a snapshot of the current settings; copy changes only the filter centre, so
        // rangeKm and the other filter fields keep their values.
        val s = vm.settings.value
        val newSettings = s.copy(filter = s.filter.copy(centerLat = lat, centerLon = lon))
        // saveSettings is a suspend call launched on lifecycleScope, and updateServiceSettings
        // runs straight after the launch without waiting for the save to finish.
        lifecycleScope.launch {
            vm.saveSettings(newSettings)
        }
        vm.updateServiceSettings(newSettings)
        // setHome uses the callsign and symbol from the snapshot s, and the circle is redrawn at
        // the new centre with the unchanged rangeKm.
        webView.evaluateJavascript(
            "setHome(${lat},${lon},'${s.myCallsign}','${s.beaconSymbol}'); " +
            "setFilterCircle(${lat},${lon},${s.filter.rangeKm});", null
        )
        Toast.makeText(this, "Filter centre moved to $grid", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Dialog to send an APRS Object packet at the given location.
 */
internal fun MainActivity.showSendObjectDialog(lat: Double, lon: Double, defaultName: String) {
    // The layout starts with only the title; the lbl and fld helpers below append to it, so the
    // order of their calls is the order of the form.
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 24, 24, 16)
        setBackgroundColor(c.background)
        addView(UiHelpers.ViewFactory.createTitle(this@showSendObjectDialog, "📦 Send APRS Object").apply {
            UiHelpers.ViewFactory.styleTitle(this, 16f)
            setTypeface(Typeface.DEFAULT_BOLD); setPadding(0, 0, 0, 8)
        })
    }

    fun lbl(text: String) {
        val tv = UiHelpers.ViewFactory.createTitle(this, text)
        UiHelpers.ViewFactory.styleLabel(tv, 12f)
        tv.setPadding(0, 10, 0, 4)
        layout.addView(tv)
    }

    // Creates the field, adds it to the layout and returns it, so the Send handler can read its
    // text later.
    fun fld(default: String, hint: String): EditText = EditText(this).apply {
        setText(default); this.hint = hint
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg)
        setPadding(12, 10, 12, 10)
        layout.addView(this, lp(MATCH, WRAP))
    }

    lbl("Object Name (max 9 chars)")
    // Prefills with no more than 9 characters, so "Meeting Point" becomes "Meeting P".
    val nameEdit    = fld(defaultName.take(9), "Name")
    lbl("Comment")
    val commentEdit = fld("", "e.g. Event, Meeting Point")
    lbl("Symbol")

    // Starts at "l" to match the first entry, which the spinner selects at position 0 before the
    // user picks anything.
    var selectedSymbol = "l"
    // Each pair holds the symbol character written after the longitude in the packet and the label
    // shown in the spinner; list position is the link between the two.
    val symbolData = listOf(
        "l" to "📍 Waypoint",
        "!" to "🏠 Home/QTH",
        ">" to "🚗 Car",
        "/" to "👤 Person",
        "k" to "🚛 Truck",
        "b" to "🚲 Bike",
        "s" to "⛵ Boat",
        "^" to "✈ Aircraft",
        "Y" to "🛥 Sailboat",
        "r" to "📡 Repeater",
        "D" to "📡 Digi",
        "R" to "⛽ Fuel",
        "a" to "🚑 Aid Station",
        "X" to "⚠ Danger",
        "_" to "🌤 WX Station"
    )
    val symbolRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, 4, 0, 4)
    }
    val symbolSpinner = Spinner(this)
    // The adapter is built from symbolData in the same order, so a spinner position always indexes
    // the matching pair.
    val adapter = ArrayAdapter(this,
        android.R.layout.simple_spinner_item,
        symbolData.map { it.second })
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    symbolSpinner.adapter = adapter
    symbolSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            selectedSymbol = symbolData[pos].first
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    symbolRow.addView(symbolSpinner, LinearLayout.LayoutParams(MATCH, WRAP))
    layout.addView(symbolRow, lp(MATCH, WRAP))

    val dialog = AlertDialog.Builder(this).apply {
        setView(layout)
        setPositiveButton("Send") { _, _ ->
            // Object names are exactly 9 characters, space padded
            val name    = nameEdit.text.toString().trim().take(9).padEnd(9)
            // The comment is cut to 43 characters after trimming.
            val comment = commentEdit.text.toString().trim().take(43)
            val call    = vm.settings.value.fullCallsign()
            val latStr  = formatAprsLat(lat)
            val lonStr  = formatAprsLon(lon)
            // Day, hour and minute in UTC; for example, the 5th at 14:07 gives "051407z".
            val timestamp = ZonedDateTime.now(ZoneOffset.UTC).let {
                "%02d%02d%02dz".format(it.dayOfMonth, it.hour, it.minute)
            }
            // In the APRS object format, ';' starts the report and '*' marks the object as live.
            // The '/' between latitude and longitude selects the symbol table, and the symbol code
            // follows the longitude, as in "WPT      *051407z5130.44N/00007.67Wl".
            val packet  = "$call>APZGJJ,TCPIP*:;$name*$timestamp$latStr/$lonStr$selectedSymbol$comment\r\n"

            // Sending is launched asynchronously; the toast and object tracking below run at once,
            // whatever the outcome of the send.
            lifecycleScope.launch {
                vm.sendRaw(packet)
            }

            Toast.makeText(this@showSendObjectDialog, "Object '${name.trim()}' sent", Toast.LENGTH_SHORT).show()

            // Track as active object for beaconing
            activeObjects.add(Triple(name.trim(), lat, lon))
            // The trimmed name is stored, and beacons are scheduled before the list is saved with
            // saveActiveObjects.
            scheduleObjectBeacons()
            saveActiveObjects()
        }
        setNegativeButton("Cancel", null)
    }.create()
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let(UiHelpers.ViewFactory::stylePrimaryButton)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(UiHelpers.ViewFactory::styleSecondaryButton)
}

/** Convert decimal degrees to APRS DDMM.MM N/S format */
internal fun formatAprsLat(lat: Double): String {
    // Rounded to hundredths of a minute first, so that 51.99999 gives "5200.00N", not "5160.00N".
    val hm   = Math.round(abs(lat) * 6000.0)
    val deg  = (hm / 6000).toInt()
    // The remainder is between 0 and 5999, so the minutes always lie from 0.00 to 59.99 and never
    // roll over to 60.
    val min  = (hm % 6000) / 100.0
    val dir  = if (lat >= 0) "N" else "S"
    // %05.2f zero-pads the minutes to five characters. Example: 51.5074 gives deg 51 and min
    // 30.44, so the result is "5130.44N". -33.8688 gives "3352.13S".
    return "%02d%05.2f%s".format(Locale.US, deg, min, dir)
}

/** Convert decimal degrees to APRS DDDMM.MM E/W format */
internal fun formatAprsLon(lon: Double): String {
    // Same hundredths-of-a-minute scheme as formatAprsLat; any longitude up to 180 fits the
    // three-digit degree field.
    val hm   = Math.round(abs(lon) * 6000.0)
    val deg  = (hm / 6000).toInt()
    val min  = (hm % 6000) / 100.0
    val dir  = if (lon >= 0) "E" else "W"
    // Degrees are three digits wide here. Example: -0.1278 gives deg 0 and min 7.67, so the
    // result is "00007.67W".
    return "%03d%05.2f%s".format(Locale.US, deg, min, dir)
}

/**
 * Search for an address or place name using the OpenStreetMap Nominatim
 * geocoding API. A single result is jumped to straight away; several results
 * are shown in a dialog so the user can pick the right one.
 */
internal fun MainActivity.searchAddress(query: String) {
    // This toast is shown on the UI thread before the network work moves to the IO dispatcher.
    Toast.makeText(this, "Searching...", Toast.LENGTH_SHORT).show()
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Encoding keeps spaces and punctuation intact in the URL; for example, "10 Downing
            // St" becomes "10+Downing+St".
            val encoded = java.net.URLEncoder.encode(query, "UTF-8")
            // limit=5 means the picker never shows more than five entries.
            val urlStr  = "https://nominatim.openstreetmap.org/search?q=$encoded&format=json&limit=5"
            val conn = (java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection).apply {
                setRequestProperty("User-Agent", "N0CALL-APRS-Android/1.1")
                // Connect and read each time out after 8 seconds; a timeout throws and is reported
                // by the catch below.
                connectTimeout = 8000
                readTimeout    = 8000
            }
            // The whole response is read at once. An HTTP error status throws here and is reported
            // by the catch; the connection is released either way.
            val json = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }

            // Pull the fields out of the JSON with regexes
            val results = mutableListOf<Triple<String, Double, Double>>()
            // Three independent scans collect matches in document order; the k-th name is paired
            // with the k-th lat and lon, all of which are quoted strings in this JSON.
            val nameMatches = Regex(""""display_name":"([^"]+)"""").findAll(json).toList()
            val latMatches  = Regex(""""lat":"([^"]+)"""").findAll(json).toList()
            val lonMatches  = Regex(""""lon":"([^"]+)"""").findAll(json).toList()

            val nameList = nameMatches.map { it.groupValues[1] }
            // Coordinate text that does not parse as a number becomes 0.0.
            val latList  = latMatches.map  { it.groupValues[1].toDoubleOrNull() ?: 0.0 }
            val lonList  = lonMatches.map  { it.groupValues[1].toDoubleOrNull() ?: 0.0 }

            for (i in nameList.indices) {
                // Only indices present in all three lists produce a result, so pairing stops at
                // the shortest list.
                if (i < latList.size && i < lonList.size)
                    results.add(Triple(nameList[i], latList[i], lonList[i]))
            }

            // Any exception in the try block, from the request or the parsing, reaches
            // showSearchError instead.
            runOnUiThread { showSearchResults(this@searchAddress, query, results) }
        } catch (e: Exception) {
            runOnUiThread { showSearchError(this@searchAddress, e) }
        }
    }
}

/** The search results on the UI thread: none, one (jumped to) or a picker. */
internal fun showSearchResults(activity: MainActivity, query: String, results: List<Triple<String, Double, Double>>) {
    with(activity) {
        when {
            results.isEmpty() -> Toast.makeText(activity, "No results for: $query", Toast.LENGTH_LONG).show()
            // A single match skips the picker and goes straight to the location.
            results.size == 1 -> activity.jumpToAddress(results[0])
            else -> {
                // Multiple results — show a picker
                val listView = ListView(activity).apply {
                    setBackgroundColor(c.background)
                    divider = android.graphics.drawable.ColorDrawable(c.divider)
                    dividerHeight = 1
                }
                // The dialog is created before the adapter is attached, so each row's click
                // listener can capture it and dismiss it.
                val dialog = AlertDialog.Builder(activity).apply {
                    setTitle("Search Results")
                    setView(listView)
                    setNegativeButton("Cancel", null)
                }.create()
                dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))

                listView.adapter = object : android.widget.BaseAdapter() {
                    override fun getCount() = results.size
                    override fun getItem(i: Int) = results[i]
                    override fun getItemId(i: Int) = i.toLong()
                    // A new TextView is built for every row, and the background alternates by row
                    // index.
                    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View =
                        TextView(activity).apply {
                            // Long display names are cut to 60 characters in the list.
                            text = results[i].first.take(60)
                            textSize = 12f
                            setPadding(20, 16, 20, 16)
                            setTextColor(c.onSurface)
                            setBackgroundColor(if (i % 2 == 0) c.background else c.surface)
                            setOnClickListener { onResultClicked(dialog, activity, results, i, it) }
                        }
                }
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(UiHelpers.ViewFactory::styleSecondaryButton)
            }
        }
    }
}

internal fun showSearchError(activity: MainActivity, e: Exception) {
    // Shows the exception's message text in a long toast.
    Toast.makeText(activity, "Search failed: ${e.message}", Toast.LENGTH_LONG).show()
}

internal fun onResultClicked(dialog: AlertDialog, activity: MainActivity, results: List<Triple<String, Double, Double>>, i: Int, v: View?) {
    // The picker closes before the map moves.
    dialog.dismiss()
    activity.jumpToAddress(results[i])
}

internal fun onAddressSearchConfirmed(input: EditText, activity: MainActivity, d: DialogInterface?, which: Int) {
    val q = input.text.toString().trim()
    // Blank input does nothing, although the dialog still closes because the Search button
    // dismisses it.
    if (q.isNotBlank()) activity.searchAddress(q)
}

/** Show a search input dialog */
internal fun MainActivity.showAddressSearch() {
    val input = EditText(this).apply {
        hint = "Address, place name or postcode"
        textSize = 15f
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg); setPadding(12, 10, 12, 10)
    }
    val dialog = AlertDialog.Builder(this).apply {
        setTitle("🔍 Address Search")
        setView(input)
        setPositiveButton("Search") { d, which -> onAddressSearchConfirmed(input, this@showAddressSearch, d, which) }
        setNegativeButton("Cancel", null)
    }.create()
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let(UiHelpers.ViewFactory::stylePrimaryButton)
    // Focus is requested after show(), so the field is ready for typing straight away.
    input.requestFocus()
}

private fun MainActivity.jumpToAddress(result: Triple<String, Double, Double>) {
    val (name, lat, lon) = result
    // Switch to map tab and zoom to the location
    switchTab(0)
    // Posted to the webView's queue, so setView runs after this method returns, following the tab
    // switch.
    webView.post { centerMapOn(lat, lon, this) }
    // Drop a marker at the result
    // This runs 300 ms after setView was posted. The marker name is capped at 30 characters.
    webView.postDelayed({ addWaypointToMap(this, lat, lon, name) }, 300)
    // The toast shows up to 60 characters of the name, while the marker label from
    // addWaypointToMap is capped at 30.
    Toast.makeText(this, name.take(60), Toast.LENGTH_LONG).show()
}

internal fun centerMapOn(lat: Double, lon: Double, activity: MainActivity) {
    // Always uses zoom level 15.
    activity.webView.evaluateJavascript("setView($lat,$lon,15);", null)
}

internal fun addWaypointToMap(activity: MainActivity, lat: Double, lon: Double, name: String) {
    // Escape the name for the JavaScript string literal
    val safeName = name.take(30).replace("\\", "\\\\").replace("'", "\\'")
    activity.webView.evaluateJavascript("addWaypoint($lat,$lon,'$safeName');", null)
}
