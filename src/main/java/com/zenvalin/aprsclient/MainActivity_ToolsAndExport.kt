/*
 * Collects the map tools of MainActivity as extension functions and handlers: a KML overlay toggle
 * and parser, KML export of cached stations, a Maidenhead grid calculator, global and per-station
 * message templates, and saved server profiles. Each show function builds its dialog in code, and
 * the handlers below receive the widgets, lists and settings they work on as arguments. Global
 * templates are one JSON list in the "msg_templates" preferences, per-station ones sit under a
 * callsign key in "station_templates", and profiles go through ServerProfiles. Dialog button
 * colours are set only after show(), because AlertDialog creates its buttons then.
 */
package com.zenvalin.aprsclient

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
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
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.fullCallsign
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.ServerProfile
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top-level, so one flag is shared by every MainActivity instance for the life of the process;
 * loadKmlOverlay reads it to choose between clearing the overlay and opening the picker.
 */
var kmlOverlayActive = false

/**
 * Works as a toggle: with an overlay active it clears it in the page, resets the flag and returns;
 * otherwise it opens the system document picker and leaves the result to kmlPickerLauncher.
 */
fun MainActivity.loadKmlOverlay() {
    if (kmlOverlayActive) {
        // Clear existing KML
        webView.evaluateJavascript("clearKml();", null)
        kmlOverlayActive = false
        Toast.makeText(this, "KML overlay cleared", Toast.LENGTH_SHORT).show()
        return
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        // The broad wildcard type is paired with EXTRA_MIME_TYPES, which limits the picker to the
        // KML, KMZ, XML and plain text types listed.
        type = "*/*"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
            "application/vnd.google-earth.kml+xml",
            "application/vnd.google-earth.kmz",
            "application/xml",
            "text/xml",
            "text/plain"
        ))
    }
    kmlPickerLauncher.launch(intent)
}


/**
 * Pulls point placemarks out of KML text with regular expressions, not an XML parser, so it sees
 * only the first name, description and coordinates element inside each Placemark block.
 */
fun MainActivity.parseKmlPlacemarks(kml: String): List<KmlPlacemark> {
    val result = mutableListOf<KmlPlacemark>()

    // Match Placemark blocks
    val placemarkRegex = Regex("<Placemark[^>]*>(.*?)</Placemark>", RegexOption.DOT_MATCHES_ALL)
    // Non-greedy patterns with DOT_MATCHES_ALL make each match stop at the nearest closing tag
    // while still spanning line breaks.
    val nameRegex      = Regex("<name[^>]*>(.*?)</name>", RegexOption.DOT_MATCHES_ALL)
    val descRegex      = Regex("<description[^>]*>(.*?)</description>", RegexOption.DOT_MATCHES_ALL)
    // Captures everything up to the next tag, so for a LineString or Polygon the whole coordinate
    // list comes back and only its first point is used below.
    val coordRegex     = Regex("<coordinates[^>]*>\\s*([^<]+)\\s*</coordinates>")

    for (match in placemarkRegex.findAll(kml)) {
        val block  = match.groupValues[1]
        // Inner tags are stripped from the name; a Placemark with no name element gets the label
        // "Placemark".
        val name   = nameRegex.find(block)?.groupValues?.get(1)?.trim()?.replace(Regex("<[^>]+>"), "") ?: "Placemark"
        // The description is stripped of tags, then cut to 80 characters; a missing one becomes an
        // empty string.
        val desc   = descRegex.find(block)?.groupValues?.get(1)?.trim()?.replace(Regex("<[^>]+>"), "")?.take(80) ?: ""
        // A Placemark with no coordinates element is skipped entirely.
        val coords = coordRegex.find(block)?.groupValues?.get(1)?.trim() ?: continue

        // KML coords are lon,lat[,alt]
        val parts = coords.trim().split(Regex("[,\\s]+"))
        if (parts.size < 2) continue
        // Splitting on commas and whitespace turns " -122.08,37.42,0 " into [-122.08, 37.42, 0],
        // so lon is -122.08 and lat is 37.42; fewer than two parts, or a non-numeric one, skips
        // the placemark.
        val lon = parts[0].toDoubleOrNull() ?: continue
        val lat = parts[1].toDoubleOrNull() ?: continue

        // KmlPlacemark takes lat before lon, the reverse of the KML order.
        result.add(KmlPlacemark(name, desc, lat, lon))
    }
    return result
}


/** Export all cached APRS stations as a KML file and share it */
fun MainActivity.exportKml() {
    // A snapshot of the station map's current values; stations that arrive later are not in this
    // file.
    val stations = vm.stationMap.value.values.toList()
    val file = com.zenvalin.aprsclient.data.ExportUtils.exportKml(this, stations)
    // A null file counts as failure: a toast and no share sheet.
    if (file == null) {
        Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show()
        return
    }
    // Wrapping in a chooser makes Android ask which app gets the file each time instead of reusing
    // a default.
    startActivity(android.content.Intent.createChooser(
        com.zenvalin.aprsclient.data.ExportUtils.share(
            this, file, "application/vnd.google-earth.kml+xml", "N0CALL APRS Stations KML"
        ),
        "Share KML"
    ))
}

// ------------------------------------------------------------------
// Grid square calculator
// ------------------------------------------------------------------

@SuppressLint("SetTextI18n")
fun MainActivity.showGridSquareCalculator() {
    // The user's grid comes from the filter centre in settings, not from a live position; the
    // lookup handler reads the same settings object s.
    val activity = this
    val s = activity.vm.settings.value
    val myLat = s.filter.centerLat
    val myLon = s.filter.centerLon
    val myGrid = MaidenheadGrid.toGrid(myLat, myLon)

    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 24, 24, 24)
        setBackgroundColor(C.background)
    }

    layout.addView(label("📐 Maidenhead Grid Square").apply {
        textSize = 16f; typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 0, 0, 16)
    })

    // My QTH grid
    layout.addView(TextView(activity).apply {
        text = "Your QTH Grid Square:"
        setTextColor(C.onSurfaceDim); textSize = 12f
    })
    layout.addView(TextView(activity).apply {
        text = myGrid
        setTextColor(C.cyan); textSize = 32f; typeface = Typeface.MONOSPACE
        setPadding(0, 4, 0, 16)
    })

    // One-pixel divider between the user's grid and the lookup section.
    layout.addView(View(activity).apply { setBackgroundColor(C.divider) },
        activity.lp(MATCH, 1).apply { bottomMargin = 16 })

    layout.addView(TextView(activity).apply {
        text = "Look up a grid square:"
        setTextColor(C.onSurfaceDim); textSize = 12f
    })

    val input = EditText(activity).apply {
        hint = "e.g. IO92kk"; textSize = 18f
        setTextColor(C.onSurface); setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg); setPadding(12, 10, 12, 10)
        // Capitalised input capped at 6 characters, enough for field, square and subsquare pairs
        // as in IO92kk, but nothing longer.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        filters = arrayOf(InputFilter.LengthFilter(6))
    }
    layout.addView(input, activity.lp(MATCH, WRAP).apply { topMargin = 6 })

    val resultTv = TextView(activity).apply {
        text = ""; setTextColor(C.onSurface); textSize = 13f; setPadding(0, 12, 0, 0)
    }
    layout.addView(resultTv)

    val lookupBtn = Button(activity).apply {
        text = "Look Up"
        setBackgroundColor(C.accent); setTextColor(C.accentText)
    }
    layout.addView(lookupBtn, activity.lp(MATCH, WRAP).apply { topMargin = 8 })

    // Look Up only writes into resultTv and leaves the dialog open, so several grids can be tried
    // in turn.
    lookupBtn.setOnClickListener { onGridLookupClicked(input, s, resultTv, it) }

    // Show on Map uses the standard positive button, which also closes the dialog once its handler
    // returns.
    val dlg = AlertDialog.Builder(activity)
        .setView(layout)
        .setPositiveButton("Show on Map") { d, w -> onShowOnMapConfirmed(input, activity, d, w) }
        .setNegativeButton("Close", null)
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dlg.show()
    // Buttons exist only after show(), so their colours are set here; the ?. covers a null return.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(C.accent)
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(C.onSurfaceDim)
}

/**
 * Runs the page script setView with the grid's latitude, longitude and a fixed zoom of 10; the
 * Doubles go in through Kotlin string templates, which always use a dot decimal point whatever the
 * locale.
 */
fun centerMapOnGrid(lat: Double, lon: Double, activity: MainActivity) {
    activity.webView.evaluateJavascript(
        "setView(${lat},${lon},10);", null
    )
}

// ------------------------------------------------------------------
// Message templates
// ------------------------------------------------------------------

val defaultTemplates = listOf(
    "QRV - On air and listening",
    "QRT - Going off air",
    "QSY - Changing frequency",
    "PSE QSL - Please acknowledge",
    "TNX 73 - Thanks and best regards",
    "WX: Fine here, good conditions",
    "En route, ETA approx 30 mins",
    "At club meeting, back later",
    "Testing APRS, 73 de N0CALL"
)

/**
 * Returns the saved list, or a fresh mutable copy of defaultTemplates when nothing is saved or
 * parsing fails, so callers can add to the result without touching defaultTemplates.
 */
fun MainActivity.loadTemplates(): MutableList<String> {
    val prefs = getSharedPreferences("msg_templates", Context.MODE_PRIVATE)
    val json  = prefs.getString("templates", null) ?: return defaultTemplates.toMutableList()
    return try {
        // Stored JSON "null" makes fromJson return null; the !! then throws, and the catch falls
        // back to the defaults as for any other parse error.
        Gson().fromJson<MutableList<String>>(json, object : TypeToken<MutableList<String>>(){}.type)!!
    } catch (e: Exception) { defaultTemplates.toMutableList() }
}

/**
 * Replaces the whole list with one JSON array; apply() updates the in-memory preferences at once,
 * so a loadTemplates right after already sees the new list.
 */
fun MainActivity.saveTemplates(templates: List<String>) {
    getSharedPreferences("msg_templates", Context.MODE_PRIVATE)
        .edit().putString("templates", Gson().toJson(templates)).apply()
}

/**
 * Lists the global templates with add and delete controls and passes the filled-in text of a
 * tapped row to onSelect. One MutableList, templates, is shared by the adapter, the row handler
 * and the add handler, so an added template reaches the list and storage together.
 */
fun MainActivity.showMessageTemplates(onSelect: (String) -> Unit) {
    val activity = this
    val templates = loadTemplates()

    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
    }

    // Header
    val hdr = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(C.surface); setPadding(16, 12, 16, 12)
    }
    hdr.addView(label("📋 Message Templates").apply {
        textSize = 15f; typeface = Typeface.DEFAULT_BOLD
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    val addBtn = Button(activity).apply {
        text = "+ Add"; textSize = 11f
        setBackgroundColor(C.accent); setTextColor(C.accentText)
        setPadding(16, 4, 16, 4)
    }
    hdr.addView(addBtn, LinearLayout.LayoutParams(WRAP, WRAP))
    layout.addView(hdr, activity.lp(MATCH, WRAP))

    layout.addView(View(activity).apply {
        setBackgroundColor(C.divider)
    }, activity.lp(MATCH, 1))

    // Adapter-based list view
    val adapter = MessageTemplatesAdapter(templates, activity, activity)
    val lv = ListView(activity).apply {
        setBackgroundColor(C.background)
        divider = ColorDrawable(C.divider)
        dividerHeight = 1
        this.adapter = adapter
    }

    // The FrameLayout wrapper fixes the content at 65% of the screen height so the weighted
    // ListView gets a bounded space; on a 2000 px tall screen that is 1300 px.
    val dlg = AlertDialog.Builder(activity)
        .setView(FrameLayout(activity).also { wrapper ->
            wrapper.layoutParams = ViewGroup.LayoutParams(MATCH,
                (wrapper.resources.displayMetrics.heightPixels * 0.65).toInt())
            wrapper.addView(layout, activity.fp())
        })
        .setNegativeButton("Cancel", null)
        .create()

    // Wire the list inside the layout
    layout.addView(lv, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // Added after the weighted list, so this hint stays pinned below it at the bottom of the
    // dialog.
    layout.addView(label("Variables: {CALL}=my callsign  {GRID}=my grid  {TIME}=current time  {DEST}=destination callsign").apply {
        setTextColor(C.onSurfaceDim); textSize = 10f; setPadding(12, 6, 12, 4)
    })

    // Click on a template to select it
    lv.setOnItemClickListener { parent, view, position, id ->
        onMessageTemplateItemClick(activity, templates, onSelect, Ref.ObjectRef<AlertDialog?>().apply { element = dlg }, parent, view, position, id)
    }

    // Add button
    addBtn.setOnClickListener { onAddTemplateClicked(activity, templates, adapter, it) }

    dlg.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dlg.show()
    // Set Cancel button visible colour
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(C.onSurfaceDim)
}

// ------------------------------------------------------------------
// Per-station templates
// ------------------------------------------------------------------

fun MainActivity.showStationTemplates(callsign: String, onSelect: (String) -> Unit) {
    // Shows this station's saved templates above the global ones; a tapped row's text goes to
    // onSelect as is, with no variable filling, and the + button stores a new template for this
    // station.
    val activity = this
    val prefs = activity.getSharedPreferences("station_templates", Context.MODE_PRIVATE)
    // The callsign is uppercased and trimmed for the key, so "test " and "TEST" both read and
    // write "tmpl_TEST".
    val key = "tmpl_${callsign.uppercase(Locale.ROOT).trim()}"
    val json = prefs.getString(key, null)
    val stationTmpls: MutableList<String> = if (json != null) {
        try {
            // Stored as a JSON array; a parse failure starts an empty list, which the next save
            // then writes over under the same key.
            Gson().fromJson(json, Array<String>::class.java).toMutableList()
        } catch (e: Exception) { mutableListOf() }
    } else mutableListOf()

    // Station-specific templates first, then the global ones
    val globalTmpls = activity.loadTemplates()
    // Each row pairs a source label with the text; the list is built once, so templates saved
    // while the dialog is open show only when it is opened again.
    val all = mutableListOf<Pair<String, String>>()
    for (t in stationTmpls) all.add("⭐ $callsign" to t)
    for (t in globalTmpls) all.add("📋 Global" to t)

    // With nothing to show, the toast says where to add templates, yet the dialog still opens so
    // the + button stays reachable.
    if (all.isEmpty()) {
        Toast.makeText(activity, "No templates. Add via ☰ → Templates or tap + below", Toast.LENGTH_SHORT).show()
    }

    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
    }

    layout.addView(TextView(activity).apply {
        text = "Templates — $callsign"
        setTextColor(C.accent); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        setPadding(20, 16, 20, 8)
    })

    val saveBtn = Button(activity).apply {
        text = "+ Save new template for $callsign"; textSize = 11f
        setBackgroundColor(C.chipBg); setTextColor(C.cyan)
        setPadding(20, 8, 20, 8)
        // The handler gets stationTmpls, prefs and key so a new template is added to this
        // station's list and written under its key.
        setOnClickListener { onAddStationTemplateClicked(activity, callsign, activity, stationTmpls, prefs, key, it) }
    }
    layout.addView(saveBtn, activity.lp(MATCH, WRAP).apply {
        setMargins(16, 0, 16, 8)
    })

    val lv = ListView(activity).apply {
        setBackgroundColor(C.background)
        adapter = object : BaseAdapter() {
            override fun getItem(pos: Int) = all[pos]
            override fun getCount() = all.size
            override fun getItemId(pos: Int) = pos.toLong()
            // Each row shows the source label in small text above the template text, with the
            // background alternating by position.
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                val (source, body) = all[pos]
                return LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(20, 10, 20, 10)
                    setBackgroundColor(if (pos % 2 == 0) C.background else C.surface)
                    addView(TextView(activity).apply {
                        text = source
                        setTextColor(C.onSurfaceDim); textSize = 10f
                    })
                    addView(TextView(activity).apply {
                        text = body
                        setTextColor(C.onSurface); textSize = 13f
                    })
                }
            }
        }
    }

    // Declared before the listener and assigned below; the lambda captures the variable, so once a
    // row can be tapped it holds the shown dialog.
    var dlg: AlertDialog? = null
    lv.setOnItemClickListener { _, _, position, _ ->
        onSelect(all[position].second)
        dlg?.dismiss()
    }
    layout.addView(lv, LinearLayout.LayoutParams(MATCH, 0, 1f))

    val wrapper = FrameLayout(activity).apply {
        layoutParams = ViewGroup.LayoutParams(MATCH,
            (resources.displayMetrics.heightPixels * 0.6).toInt())
        addView(layout, activity.fp())
    }
    dlg = AlertDialog.Builder(activity).setView(wrapper).setNegativeButton("Cancel", null).create()
    // The !! holds because dlg was assigned on the line above.
    dlg!!.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dlg!!.show()
}

// ------------------------------------------------------------------
// Server profiles
// ------------------------------------------------------------------

@SuppressLint("SetTextI18n")
fun MainActivity.showServerProfiles() {
    val activity = this
    // Profiles are loaded once; profileList is a mutable copy shared by the adapter, for ✕
    // removals, and by the row handler, so both index the same list.
    val profiles = com.zenvalin.aprsclient.data.ServerProfiles.load(activity)

    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
    }

    // Header
    val hdr = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(C.surface); setPadding(16, 12, 16, 12)
    }
    hdr.addView(label("📻 Station Profiles").apply {
        textSize = 15f; typeface = Typeface.DEFAULT_BOLD
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    hdr.addView(Button(activity).apply {
        text = "+ Save Current"; textSize = 11f
        setBackgroundColor(C.accent); setTextColor(C.accentText)
        setPadding(16, 4, 16, 4)
        // Save Current opens a naming dialog on top; a profile saved there is not added to this
        // open list, whose copy was already taken.
        setOnClickListener { activity.saveCurrentAsProfile() }
    }, LinearLayout.LayoutParams(WRAP, WRAP))
    layout.addView(hdr, activity.lp(MATCH, WRAP))

    layout.addView(View(activity).apply { setBackgroundColor(C.divider) },
        activity.lp(MATCH, 1))

    val profileList = profiles.toMutableList()
    val adapter = ServerProfilesAdapter(profileList, activity, activity)
    val lv = ListView(activity).apply {
        setBackgroundColor(C.background)
        this.adapter = adapter
        divider = ColorDrawable(C.divider)
        dividerHeight = 1
    }

    layout.addView(lv, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // Content fixed at 70% of the screen height so the weighted list has a bounded area.
    val dlg = AlertDialog.Builder(activity)
        .setView(FrameLayout(activity).also { wrapper ->
            wrapper.layoutParams = ViewGroup.LayoutParams(MATCH,
                (wrapper.resources.displayMetrics.heightPixels * 0.70).toInt())
            wrapper.addView(layout, activity.fp())
        })
        .setNegativeButton("Close", null)
        .create()

    // The dialog goes to the handler in a Ref holder so it can be closed after a profile is
    // applied.
    lv.setOnItemClickListener { parent, view, position, id ->
        onServerProfileItemClick(profileList, activity, Ref.ObjectRef<AlertDialog?>().apply { element = dlg }, activity, parent, view, position, id)
    }

    dlg.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(C.onSurfaceDim)
}

/**
 * Settings are captured in s when this dialog opens, and onSaveProfileConfirmed stores exactly
 * that snapshot, even if settings change before Save is tapped.
 */
@SuppressLint("SetTextI18n")
fun MainActivity.saveCurrentAsProfile() {
    val activity = this
    val s = activity.vm.settings.value
    val et = EditText(activity).apply {
        hint = "Profile name (e.g. Home, Mobile, Holiday)"
        setTextColor(C.onSurface)
        setBackgroundColor(C.inputBg); setPadding(12, 10, 12, 10)
    }
    AlertDialog.Builder(activity)
        .setTitle("Save Station Profile")
        .setMessage("Saves current callsign, server, symbol, beacon interval and comment as a named profile.")
        .setView(et)
        .setPositiveButton("Save") { d, w -> onSaveProfileConfirmed(et, activity, s, d, w) }
        .setNegativeButton("Cancel", null).create().also { d ->
            d.show()
            d.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(C.accent)
        }
}

/** Look Up in the grid-square calculator: distance and bearing of the grid from the filter centre. */
fun onGridLookupClicked(input: EditText, s: AppSettings, resultTv: TextView, v: View?) {
    val myLat = s.filter.centerLat
    val myLon = s.filter.centerLon
    val grid = input.text.toString().trim()
    if (MaidenheadGrid.isValid(grid)) {
        // isValid gates the parse, but if toLatLon still gives null the handler returns and the
        // old result text stays.
        val (lat, lon) = MaidenheadGrid.toLatLon(grid) ?: return
        // Distance and bearing are measured from the filter centre, the same point behind the
        // user's grid at the top of the dialog.
        val distKm = AprsParser.distanceKm(myLat, myLon, lat, lon)
        val bearing = AprsParser.bearingDeg(myLat, myLon, lat, lon)
        resultTv.apply {
            // The bearing is cut to whole degrees by toInt, so 271.8 shows as 271°; format uses
            // the default locale, so decimals may print with a comma.
            text = "%.4f°N  %.4f°E\nDistance: %.1f km  Bearing: %d°".format(
                lat, lon, distKm, bearing.toInt())
            setTextColor(C.cyan)
        }
    } else {
        resultTv.apply { text = "Invalid grid square"; setTextColor(C.red) }
    }
}

/** Show on Map in the grid-square calculator: centres the map on a valid grid. */
fun onShowOnMapConfirmed(input: EditText, activity: MainActivity, d: DialogInterface, w: Int) {
    val grid = input.text.toString().trim()
    if (MaidenheadGrid.isValid(grid)) {
        MaidenheadGrid.toLatLon(grid)?.let { (lat, lon) ->
            activity.switchTab(0)
            activity.webView.post { centerMapOnGrid(lat, lon, activity) }
        }
    }
}

/** A row of the message templates: fills in {CALL}, {GRID} and {TIME}, hands it on, closes the list. */
fun onMessageTemplateItemClick(activity: MainActivity, templates: List<String>, onSelect: (String) -> Unit,
                             dlg: Ref.ObjectRef<AlertDialog?>, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Settings are read at tap time, not when the dialog opened.
    val s = activity.vm.settings.value
    // Local 24-hour time with no separator, so 14:05 becomes "1405".
    val now  = java.time.format.DateTimeFormatter.ofPattern("HHmm")
        .withZone(java.time.ZoneId.systemDefault())
        .format(java.time.Instant.now())
    // A centre latitude of exactly 0.0 counts as unset and {GRID} becomes "??????".
    val grid = if (s.filter.centerLat != 0.0)
        com.zenvalin.aprsclient.data.MaidenheadGrid.toGrid(s.filter.centerLat, s.filter.centerLon)
    else "??????"
    // Each replace swaps every occurrence of its placeholder, in the order CALL, GRID, TIME.
    val filled = templates[position]
        .replace("{CALL}", s.fullCallsign())
        .replace("{GRID}", grid)
        .replace("{TIME}", now)
    onSelect(filled)
    // Closed after onSelect, so the callback runs before the dialog goes away.
    dlg.element?.dismiss()
}

/** + Add of the message templates: asks for a new template. */
fun onAddTemplateClicked(activity: MainActivity, templates: MutableList<String>, adapter: MessageTemplatesAdapter, v: View?) {
    val et = EditText(activity).apply {
        hint = "Template text (max 67 chars)"
        setTextColor(C.onSurface); setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg); setPadding(12, 10, 12, 10)
        // The length filter stops typing or pasting past 67 characters for templates added here;
        // filled-in placeholders can still make the sent text longer.
        filters = arrayOf(InputFilter.LengthFilter(67))
    }
    AlertDialog.Builder(activity)
        .setTitle("New Template").setView(et)
        .setPositiveButton("Save") { d, w -> onTemplateSaveConfirmed(et, templates, activity, adapter, d, w) }
        .setNegativeButton("Cancel", null)
        .create().also { d ->
            d.window?.setBackgroundDrawable(ColorDrawable(C.background))
            d.show()
            d.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(C.accent)
        }
}

/** Save of a new template: adds it to the shared list, saves, and shows it in the open list. */
fun onTemplateSaveConfirmed(et: EditText, templates: MutableList<String>, activity: MainActivity,
                            adapter: MessageTemplatesAdapter, d: DialogInterface, w: Int) {
    // Trimmed; blank input just closes the dialog without saving.
    val t = et.text.toString().trim()
    if (t.isNotBlank()) {
        // Saves the whole list, so when nothing was stored before, the default templates are
        // written too and are kept from then on as ordinary entries.
        templates.add(t); activity.saveTemplates(templates)
        // The open list redraws with the new row at the end.
        adapter.notifyDataSetChanged()
    }
}

/** + Save new template for a station: asks for the text and stores it under the station's key. */
fun onAddStationTemplateClicked(activity: MainActivity, callsign: String, owner: MainActivity, stationTmpls: MutableList<String>,
                                prefs: SharedPreferences, key: String, v: View?) {
    val inp = EditText(activity).apply {
        hint = "Template text"
        setTextColor(C.onSurface); setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg); setPadding(12, 8, 12, 8)
    }
    val builder = AlertDialog.Builder(activity).setTitle("Add template for $callsign")
    val scroll = ScrollView(activity)
    val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(20, 16, 20, 16)
        setBackgroundColor(C.background)
        addView(inp, activity.lp(MATCH, WRAP))
    }
    scroll.addView(box)
    builder.setView(scroll)
        .setPositiveButton("Save") { _, _ ->
            val t = inp.text.toString().trim()
            // Blank text closes the dialog without saving anything.
            if (t.isBlank()) return@setPositiveButton
            stationTmpls.add(t)
            // Writes the whole station list as one JSON array under key, replacing what was stored
            // there.
            prefs.edit().putString(key, Gson().toJson(stationTmpls)).apply()
            Toast.makeText(activity, "Saved template for $callsign", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/** A row of a station's templates: hands the text on and closes the list. */
fun onStationTemplateItemClick(onSelect: (String) -> Unit, all: List<Pair<String, String>>, dlg: Ref.ObjectRef<AlertDialog?>,
                           parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Behaves like the row listener inside showStationTemplates, with the dialog passed in a Ref
    // holder.
    onSelect(all[position].second)
    dlg.element?.dismiss()
}

/** A row of the server profiles: applies the profile and reconnects. */
fun onServerProfileItemClick(profileList: List<ServerProfile>, activity: MainActivity, dlg: Ref.ObjectRef<AlertDialog?>, owner: MainActivity,
                         parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // position indexes profileList, the list the adapter draws, so indices still line up after a ✕
    // removal; a profile with ssid 0 and centre 0.0,0.0 keeps the current SSID and filter centre,
    // while server, port and rangeKm always come from the profile.
    val p = profileList[position]
    // Blank or default profile fields fall back to the current settings
    val newSettings = activity.vm.settings.value.copy(
        myCallsign = p.callsign.ifBlank { activity.vm.settings.value.myCallsign },
        ssid = if (p.ssid != 0) p.ssid else activity.vm.settings.value.ssid,
        passcode = if (p.passcode != "-1") p.passcode else activity.vm.settings.value.passcode,
        server = p.server,
        port = p.port,
        filter = activity.vm.settings.value.filter.copy(
            rangeKm = p.rangeKm,
            centerLat = if (p.centerLat == 0.0) activity.vm.settings.value.filter.centerLat else p.centerLat,
            centerLon = if (p.centerLon == 0.0) activity.vm.settings.value.filter.centerLon else p.centerLon
        ),
        beaconIntervalSecs = if (p.beaconIntervalSecs > 0) p.beaconIntervalSecs
            else activity.vm.settings.value.beaconIntervalSecs,
        beaconComment = p.beaconComment.ifBlank { activity.vm.settings.value.beaconComment },
        beaconSymbol = p.symbol.ifBlank { activity.vm.settings.value.beaconSymbol },
        beaconSymbolTable = p.symbolTable.ifBlank { activity.vm.settings.value.beaconSymbolTable }
    )
    // lifecycleScope cancels this coroutine if the activity is destroyed partway through.
    activity.lifecycleScope.launch {
        activity.vm.saveSettings(newSettings)
        // Disconnect and connect in turn so the connection is made again with the new settings;
        // the 500 ms delay suspends without blocking the UI thread.
        activity.vm.disconnect()
        delay(500)
        activity.vm.connect()
        activity.runOnUiThread {
            Toast.makeText(activity, "✓ Profile '${p.name}' applied — reconnecting", Toast.LENGTH_LONG).show()
        }
    }
    // Closed at once; the coroutine carries on after the dialog is gone.
    dlg.element?.dismiss()
}

/** Save of Save Station Profile: stores the settings captured when the dialog opened under the name. */
fun onSaveProfileConfirmed(et: EditText, activity: MainActivity, s: AppSettings, d: DialogInterface, w: Int) {
    // A blank name is ignored without any message.
    val name = et.text.toString().trim()
    if (name.isNotBlank()) {
        // Every field is copied from the snapshot, including a passcode of "-1" or a 0.0 centre,
        // which onServerProfileItemClick later treats as keeping the current value.
        val profile = com.zenvalin.aprsclient.data.ServerProfile(
            name        = name,
            server      = s.server,
            port        = s.port,
            callsign    = s.myCallsign,
            ssid        = s.ssid,
            passcode    = s.passcode,
            rangeKm     = s.filter.rangeKm,
            centerLat   = s.filter.centerLat,
            centerLon   = s.filter.centerLon,
            symbol      = s.beaconSymbol,
            symbolTable = s.beaconSymbolTable,
            beaconComment = s.beaconComment,
            beaconIntervalSecs = s.beaconIntervalSecs
        )
        com.zenvalin.aprsclient.data.ServerProfiles.add(activity, profile)
        Toast.makeText(activity, "✓ Profile '$name' saved", Toast.LENGTH_SHORT).show()
    }
}
