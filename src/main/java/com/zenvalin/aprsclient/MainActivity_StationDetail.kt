/*
 * Shows everything known about one station in a dialog, built from the station map, HeardLog,
 * StationHistory, WeatherHistory and TelemetryHistory. stationRows gathers label/value pairs that
 * feed both the dialog and the Copy/Share text, and stationPosition chooses a position by
 * precedence. Action handlers get a Ref holder of the dialog, close it through that holder when
 * they move to the map, and otherwise open their own views. Weather history is turned into a JSON
 * series and handed to a WebView chart page through a JavaScript interface. The WX picker lists
 * stations by their newest reading.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.AprsSymbols
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.StationHistory
import com.zenvalin.aprsclient.data.SymbolTable
import com.zenvalin.aprsclient.data.TelemetryHistory
import com.zenvalin.aprsclient.data.TempUnit
import com.zenvalin.aprsclient.data.WatchList
import com.zenvalin.aprsclient.data.WeatherHistory
import com.zenvalin.aprsclient.data.WeatherReading
import com.zenvalin.aprsclient.data.fullCallsign
import kotlin.jvm.internal.Ref

// ── Station detail ────────────────────────────────────────────────────────────

// Temperatures are stored in °F and speeds in mph; they are shown in the user's units.
private fun fmtTemp(s: AppSettings, tempF: Double) =
    if (s.tempUnit == TempUnit.FAHRENHEIT) "%.1f°F".format(tempF) else "%.1f°C".format((tempF - 32) * 5 / 9)

/**
 * Speeds are stored in mph; for example, 10 mph shows as "16 km/h" in metric units.
 */
private fun fmtSpeed(s: AppSettings, mph: Double) =
    if (s.distanceUnit == DistanceUnit.MILES) "%.0f mph".format(mph) else "%.0f km/h".format(mph * 1.609344)

// The latest known position: the station map, then the log, then the track. Our own station, unheard,
// sits at the filter centre (the home marker).
private fun MainActivity.stationPosition(call: String): Pair<Double, Double>? {
    // The settings are needed only for the own-station fallback at the end of the chain.
    val s = vm.settings.value
    val e = HeardLog.getAll().firstOrNull { it.callsign == call }
    // Each step is used only when the one before it yields null. The log position counts only when
    // both lastLat and lastLon are set.
    return vm.stationMap.value[call]?.position?.let { it.lat to it.lon }
        ?: e?.let { en -> en.lastLat?.let { lat -> en.lastLon?.let { lat to it } } }
        ?: StationHistory.getHistory(call).lastOrNull()?.let { it.lat to it.lon }
        ?: if (call.equals(s.fullCallsign(), ignoreCase = true)) s.filter.centerLat to s.filter.centerLon else null
}

// Label/value rows of everything the stores hold for the station; empty when nothing is known.
private fun MainActivity.stationRows(call: String): List<Pair<String, String>> {
    val s = vm.settings.value
    val miles = s.distanceUnit == DistanceUnit.MILES
    val entry = HeardLog.getAll().firstOrNull { it.callsign == call }
    // The live station map entry comes first, with the newest HeardLog packet as the fallback.
    val pkt = vm.stationMap.value[call] ?: HeardLog.getHistory(call).lastOrNull()
    val track = StationHistory.getHistory(call)
    val wx = WeatherHistory.getLatest(call)
    val tel = TelemetryHistory.getHistory(call).lastOrNull()
    val isMe = call.equals(s.fullCallsign(), ignoreCase = true)
    // An empty list tells showStationDetail to show the "not heard" message instead of the detail
    // dialog. Our own station always gets rows.
    if (pkt == null && entry == null && track.isEmpty() && wx == null && tel == null && !isMe) return emptyList()

    val rows = mutableListOf<Pair<String, String>>()
    // Null or blank values are skipped, so missing fields add no row.
    fun row(label: String, value: String?) { if (!value.isNullOrBlank()) rows += label to value }
    row("Callsign", call)
    row("Type", entry?.let { "${it.typeIcon} ${it.bestType.name}" } ?: pkt?.type?.name)
    // The alternate table is shown as '\' and the primary as '/'. Our own unheard station falls
    // back to its beacon table and symbol, defaulting to '/' and '>'.
    val sym = pkt?.symbol?.let { (if (it.table == SymbolTable.ALTERNATE) '\\' else '/') to it.code }
        ?: if (isMe) (s.beaconSymbolTable.firstOrNull() ?: '/') to (s.beaconSymbol.firstOrNull() ?: '>') else null
    row("Symbol", sym?.let { (t, code) -> "${AprsSymbols.getEmoji(code, t)} ${AprsSymbols.getDescription(code, t)}  ($t$code)" })
    // A blank comment counts as missing, so the next source is tried.
    row("Comment", entry?.lastComment?.ifBlank { null } ?: pkt?.comment?.ifBlank { null } ?: if (isMe) s.beaconComment else null)
    row("Status", pkt?.status)
    stationPosition(call)?.let { (lat, lon) ->
        row("Position", "%.5f, %.5f".format(lat, lon))
        row("Grid", MaidenheadGrid.toGrid(lat, lon))
        // Distance and bearing are measured from the filter centre, as on the map.
        val km = AprsParser.distanceKm(s.filter.centerLat, s.filter.centerLon, lat, lon)
        val bearing = AprsParser.bearingDeg(s.filter.centerLat, s.filter.centerLon, lat, lon)
        // 45° sectors centred on each point. For example, bearing 100 → (122.5/45) = 2 → "E";
        // bearing 350 → 372.5/45 = 8, and 8 % 8 = 0 → "N".
        val compass = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((bearing + 22.5) / 45).toInt() % 8]
        // There are 0.621371 miles in a kilometre; for example, 10 km shows as "6.2 mi".
        row("Distance", if (miles) "%.1f mi".format(km * 0.621371) else "%.1f km".format(km))
        row("Bearing", "%.0f° %s".format(bearing, compass))
    }
    pkt?.courseSpeed?.let { cs ->
        row("Speed", fmtSpeed(s, cs.speedKnots * 1.15078))
        row("Course", "${cs.courseDeg}°")
    }
    // Altitude follows the distance unit: feet with miles, metres otherwise. For example, 1000 ft
    // → "305 m".
    pkt?.altitudeFt?.let { row("Altitude", if (miles) "%.0f ft".format(it) else "%.0f m".format(it * 0.3048)) }
    row("Path", pkt?.path)
    row("Source", (entry?.lastSource ?: pkt?.source)?.name)
    (entry?.lastHeard ?: pkt?.timestamp)?.let { row("Last heard", HeardLog.formatTimestamp(it)) }
    // The packet count and first-heard time exist only for stations in the log.
    entry?.let { row("Packets", "${it.packetCount} since ${HeardLog.formatTimestamp(it.firstHeard)}") }
    if (track.isNotEmpty()) row("Track", "${track.size} positions")
    wx?.let { w ->
        row("Temperature", w.tempF?.let { fmtTemp(s, it) })
        row("Wind", w.windSpeedMph?.let { sp ->
            fmtSpeed(s, sp) + (w.windDirDeg?.let { " from $it°" } ?: "") + (w.windGustMph?.let { ", gust ${fmtSpeed(s, it)}" } ?: "")
        })
        row("Humidity", w.humidity?.let { "$it%" })
        row("Pressure", w.pressureMbar?.let { "%.1f mb".format(it) })
        // Rain is stored in inches.
        row("Rain 1h", w.rainfallHour?.let { if (miles) "%.2f in".format(it) else "%.1f mm".format(it * 25.4) })
        row("Weather at", HeardLog.formatTimestamp(w.time))
    }
    tel?.let { t ->
        val names = TelemetryHistory.paramNames[call]
        val units = TelemetryHistory.paramUnits[call]
        // A null channel value gives no row; a value without a unit is trimmed, so 3.5 shows as
        // "3.50".
        listOf(t.a1, t.a2, t.a3, t.a4, t.a5).forEachIndexed { i, v ->
            row(names?.getOrNull(i)?.ifBlank { null } ?: "A${i + 1}", v?.let { "%.2f %s".format(it, units?.getOrNull(i) ?: "").trim() })
        }
    }
    return rows
}

// The text that Copy and Share hand on.
private fun MainActivity.stationInfoText(call: String) =
    stationRows(call).joinToString("\n") { (label, value) -> "$label: $value" }

/**
 * Station rows come first, then recent packets, then action buttons, all in one scrolling dialog.
 */
fun MainActivity.showStationDetail(call: String) {
    val rows = stationRows(call)
    if (rows.isEmpty()) {
        val dlg = AlertDialog.Builder(this).setTitle(call)
            .setMessage("No data for $call: this station has not been heard.")
            .setNegativeButton("Close", null).create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
        return
    }
    // Used for the title icon and the Packets button, which appear only for stations in the log.
    val entry = HeardLog.getAll().firstOrNull { it.callsign == call }
    val pos = stationPosition(call)
    // Set once the dialog exists; the handlers dismiss it through this holder.
    val dialogRef = Ref.ObjectRef<AlertDialog?>()

    val col = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.background); setPadding(24, 16, 24, 16) }
    for ((label, value) in rows) {
        val ll = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(0, 5, 0, 5) }
        // A fixed minimum width lines up the values in one column.
        ll.addView(mkLabel(this, label, 11f, c.onSurfaceDim).also { it.minWidth = 200 })
        ll.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(c.onSurface); typeface = Typeface.MONOSPACE }, LinearLayout.LayoutParams(0, WRAP, 1f))
        col.addView(ll, lp(MATCH, WRAP))
        val divider = View(this)
        col.addView(divider, UiHelpers.ViewFactory.dividerParams(divider, this, MATCH, 1))
    }

    // The last few packets, newest first: tap for the packet detail, 🗺 to centre the map on it.
    val recent = HeardLog.getHistory(call).takeLast(5).reversed()
    if (recent.isNotEmpty()) {
        col.addView(mkLabel(this, "RECENT PACKETS", 9f, c.onSurfaceDim).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, 12, 0, 4) })
        for (p in recent) {
            val ll = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(0, 4, 0, 4) }
            ll.addView(TextView(this).apply {
                text = "${HeardLog.formatTime(p.timestamp)}  ${p.type.name}  ${p.comment.ifBlank { p.raw }}"
                textSize = 10f; maxLines = 2; setTextColor(c.onSurface)
                // `this@showStationDetail` is needed because inside apply `this` is the TextView.
                setOnClickListener { v -> onPacketInfoClick(p, dialogRef, this@showStationDetail, call, v) }
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            // The map button is added only for packets that carry a position.
            if (p.position != null) ll.addView(Button(this).apply {
                text = "🗺"; textSize = 10f; minWidth = 0; minimumWidth = 0; setBackgroundColor(c.chipBg); setTextColor(c.accent)
                setOnClickListener { v -> onPacketMapClick(p, dialogRef, this@showStationDetail, call, v) }
            })
            col.addView(ll, lp(MATCH, WRAP))
        }
    }

    // Buttons: only those with data behind them.
    val buttons = mutableListOf<Pair<String, (View) -> Unit>>()
    // Map, ISS and Sunrise depend on a known position; Track needs at least two recorded points.
    if (pos != null) buttons += "🗺 Map" to { v -> onStationMapClick(call, this, dialogRef, v) }
    if (StationHistory.getHistory(call).size >= 2) buttons += "👣 Track" to { v -> onStationTrackClick(call, this, dialogRef, v) }
    // Message closes the dialog itself before switching tabs; Watch leaves it open.
    buttons += "✉ Message" to { v -> dialogRef.element?.dismiss(); onMessageStationClick(this, call, v) }
    buttons += "👁 Watch" to { v -> onStationFollowClick(call, this, dialogRef, v) }
    if (entry != null) buttons += "📦 Packets" to { _ -> showStationPacketHistory(entry) }
    if (WeatherHistory.hasHistory(call)) buttons += "📈 Weather" to { _ -> showWeatherHistory(call) }
    if (TelemetryHistory.hasData(call)) buttons += "📊 Telemetry" to { _ -> showTelemetryChart(call) }
    if (pos != null) {
        buttons += "🛰 ISS" to { _ -> showIssPasses(pos.first, pos.second, call) }
        buttons += "☀ Sunrise" to { _ -> showSunriseSunset(pos.first, pos.second, call) }
    }
    buttons += "📓 Log QSO" to { _ -> showLogQsoDialog(call) }
    buttons += "📋 Copy" to { v -> onStationCopyClick(call, this, dialogRef, v) }
    buttons += "📤 Share" to { _ ->
        val link = pos?.let { "\nhttps://maps.google.com/?q=${"%.5f".format(java.util.Locale.US, it.first)},${"%.5f".format(java.util.Locale.US, it.second)}" } ?: ""
        // The map link is formatted with Locale.US, so its decimal separator is a point in every
        // locale.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, stationInfoText(call) + link) }, "Share station"))
    }
    // Four to a row, so they fit a phone's width.
    for (chunk in buttons.chunked(4)) {
        // For example, nine buttons give rows of 4, 4 and 1; the weights spread each row's buttons
        // across the full width.
        val btnRow = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(0, 6, 0, 0) }
        for ((label, action) in chunk) {
            btnRow.addView(Button(this).apply {
                text = label; textSize = 10f; minWidth = 0; minimumWidth = 0; setPadding(6, 6, 6, 6)
                setBackgroundColor(c.chipBg); setTextColor(c.accent)
                setOnClickListener { action(it) }
            }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { rightMargin = 6 })
        }
        col.addView(btnRow, lp(MATCH, WRAP))
    }

    val dlg = AlertDialog.Builder(this).setTitle("${entry?.typeIcon ?: "📡"} $call")
        .setView(ScrollView(this).apply { addView(col) })
        .setNegativeButton("Close", null).create()
    // Set before show(), so every handler can dismiss the dialog through the holder.
    dialogRef.element = dlg
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}

// ── Station actions (also reached from StringClickListener, StringActionTask, LongClickDispatcher,
// ItemLongClickListener and StationActionListener) ─────────────────────────────────────────────

fun openStation(activity: MainActivity, call: String) = activity.showStationDetail(call)

fun onStationInfoClick(activity: MainActivity, call: String, v: View?) = activity.showStationDetail(call)

/**
 * Dismisses the holder's element only when it is a Dialog, then opens the detail again.
 */
fun onStationInfoClick(callsign: String, activity: MainActivity, holder: Ref.ObjectRef<*>, v: View?) {
    (holder.element as? Dialog)?.dismiss()
    activity.showStationDetail(callsign)
}

/**
 * Switches to tab 0 and centres the map at zoom 12.
 */
private fun MainActivity.centreMapOn(lat: Double, lon: Double) {
    switchTab(0)
    // Posted so the script runs after the map tab has been switched in.
    webView.post { webView.evaluateJavascript("setView($lat,$lon,12);", null) }
}

fun onShowStationOnMapClick(activity: MainActivity, call: String, v: View?) {
    // `return` with the toast's Unit result leaves the function after telling the user there is no
    // position.
    val pos = activity.stationPosition(call)
        ?: return Toast.makeText(activity, "No position for $call", Toast.LENGTH_SHORT).show()
    activity.centreMapOn(pos.first, pos.second)
}

fun onStationMapClick(callsign: String, activity: MainActivity, holder: Ref.ObjectRef<*>, v: View?) {
    (holder.element as? Dialog)?.dismiss()
    onShowStationOnMapClick(activity, callsign, v)
}

// Draws the station's recorded positions on the map.
fun onStationTrackClick(callsign: String, activity: MainActivity, holder: Ref.ObjectRef<*>, v: View?) {
    // A polyline needs at least two points.
    if (StationHistory.getHistory(callsign).size < 2) {
        Toast.makeText(activity, "No track for $callsign yet", Toast.LENGTH_SHORT).show()
        return
    }
    // The track JSON is built before the dialog is dismissed and the tab is switched.
    val json = StationHistory.toJson(callsign)
    (holder.element as? Dialog)?.dismiss()
    activity.switchTab(0)
    activity.webView.post { activity.webView.evaluateJavascript("setTrackPolyline($json);", null) }
}

// Opens the conversation with the station on the Messages tab.
fun onMessageStationClick(activity: MainActivity, call: String, v: View?) = with(activity) {
    // Tab 2 is the Messages tab; the conversation opens 300 ms later, and only if
    // openConvForCallsign is set.
    switchTab(2)
    // Posted so the Messages tab is built before the conversation opens.
    Handler(mainLooper).postDelayed({ openConvForCallsign?.invoke(call) }, 300)
    Unit
}

private fun MainActivity.watchStation(call: String) {
    // The watch list is written to file right after each add.
    WatchList.add(call)
    WatchList.saveToFile(this)
    Toast.makeText(this, "👁 $call added to Watchlist", Toast.LENGTH_SHORT).show()
}

fun onStationFollowClick(callsign: String, activity: MainActivity, holder: Ref.ObjectRef<*>, v: View?) =
    activity.watchStation(callsign)

// Long press on a station adds it to the Watchlist.
fun onStationLongClick(activity: MainActivity, call: String, v: View?): Boolean {
    activity.watchStation(call)
    // Returning true marks the long press as handled, so no ordinary click follows.
    return true
}

/**
 * The owner argument is not read; this overload delegates with the first activity.
 */
fun onStationLongClick(activity: MainActivity, call: String, owner: MainActivity, v: View?): Boolean =
    onStationLongClick(activity, call, v)

fun onStationCopyClick(callsign: String, activity: MainActivity, holder: Ref.ObjectRef<*>, v: View?) {
    // Copies the same text that Share sends, minus the map link.
    activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
        ClipData.newPlainText("station", activity.stationInfoText(callsign))
    )
    Toast.makeText(activity, "Station info copied", Toast.LENGTH_SHORT).show()
}

// Removes the station from the Station Log.
fun onStationDeleteClick(callsign: String, activity: MainActivity, holder: Ref.ObjectRef<*>, v: View?) {
    // The station is removed from the log before the dialog closes.
    HeardLog.remove(callsign)
    (holder.element as? Dialog)?.dismiss()
    Toast.makeText(activity, "$callsign removed from Station Log", Toast.LENGTH_SHORT).show()
}

// ── Packet rows (PacketClickListener, StationPacketClickListener) ────────────

fun onPacketClick(activity: MainActivity, packet: AprsPacket, callsign: String, v: View?) =
    activity.showPacketDetail(packet)

// Centres the map on the packet's position, else on the station's.
fun onPacketCentreMapClick(activity: MainActivity, packet: AprsPacket, callsign: String, v: View?) {
    // With no packet position, falls back to the station's latest known position.
    val p = packet.position ?: return onShowStationOnMapClick(activity, callsign, v)
    activity.centreMapOn(p.lat, p.lon)
}

fun onPacketInfoClick(packet: AprsPacket, holder: Ref.ObjectRef<*>, activity: MainActivity, callsign: String, v: View?) =
    onPacketClick(activity, packet, callsign, v)

fun onPacketMapClick(packet: AprsPacket, holder: Ref.ObjectRef<*>, activity: MainActivity, callsign: String, v: View?) {
    (holder.element as? Dialog)?.dismiss()
    onPacketCentreMapClick(activity, packet, callsign, v)
}

// ── Weather history ───────────────────────────────────────────────────────────

// 30 days of readings as the chart page's channel series: 0 temperature, 1 wind, 2 humidity,
// 3 pressure, 4 rain, in the user's units.
fun MainActivity.showWeatherHistory(callsign: String) {
    val s = vm.settings.value
    val miles = s.distanceUnit == DistanceUnit.MILES
    // 30 × 24 × 3600 = 2,592,000 seconds, that is, the last 30 days.
    val history = WeatherHistory.getRecent(callsign, 30 * 24 * 3600L)
    val sb = StringBuilder("[")
    // Each reading yields five objects, one per channel, sharing its time and seq index; for
    // example, three readings give 15 objects.
    history.forEachIndexed { seq, r ->
        val values = listOf(
            r.tempF?.let { if (s.tempUnit == TempUnit.FAHRENHEIT) it else (it - 32) * 5 / 9 },
            r.windSpeedMph?.let { if (miles) it else it * 1.609344 },
            r.humidity?.toDouble(),
            r.pressureMbar,
            r.rainfallHour?.let { if (miles) it else it * 25.4 }
        )
        // The builder starts as "[" (length 1), so a comma goes before every object except the
        // first.
        values.forEachIndexed { ch, v ->
            if (sb.length > 1) sb.append(",")
            // Two decimals, so converted values read cleanly on the chart.
            sb.append("""{"time":${r.time.epochSecond},"ch":$ch,"v":${v?.let { Math.round(it * 100) / 100.0 } ?: "null"},"seq":$seq}""")
        }
    }
    // A null channel value is written as JSON null. Rounding to two places turns 21.456 into
    // 21.46.
    sb.append("]")
    showWeatherChart(this, callsign, sb.toString(), history)
}

// Shows the weather chart once the readings and their series are at hand.
@android.annotation.SuppressLint("SetJavaScriptEnabled")
fun showWeatherChart(activity: MainActivity, callsign: String, dataJson: String, readings: List<WeatherReading>) = with(activity) {
    // The empty check sits here, so every caller gets the same toast for a station without
    // history.
    if (readings.isEmpty()) {
        Toast.makeText(this, "No weather history for $callsign", Toast.LENGTH_SHORT).show()
        return@with
    }
    val s = vm.settings.value
    val miles = s.distanceUnit == DistanceUnit.MILES
    // Names and units follow the channel order used in showWeatherHistory: temperature, wind,
    // humidity, pressure, rain.
    val namesJson = org.json.JSONArray(listOf("Temperature", "Wind", "Humidity", "Pressure", "Rainfall")).toString()
    val unitsJson = org.json.JSONArray(listOf(
        if (s.tempUnit == TempUnit.FAHRENHEIT) "°F" else "°C", if (miles) "mph" else "km/h", "%", "mb", if (miles) "in" else "mm"
    )).toString()
    val wv = WebView(this).apply {
        settings.javaScriptEnabled = true
        setBackgroundColor(0xFF0D0F14.toInt())
        // The page reads the four prepared strings through these getters.
        addJavascriptInterface(object {
            @android.webkit.JavascriptInterface fun getData() = dataJson
            @android.webkit.JavascriptInterface fun getCall() = callsign
            @android.webkit.JavascriptInterface fun getNames() = namesJson
            @android.webkit.JavascriptInterface fun getUnits() = unitsJson
        }, "DataBridge")
    }
    // The client is given the loadData call that reads the callsign, the data, the names and the
    // units from the bridge.
    wv.webViewClient = WeatherHistoryClient(wv, "loadData(DataBridge.getCall(),DataBridge.getData(),DataBridge.getNames(),DataBridge.getUnits());")
    val container = FrameLayout(this).apply {
        // The chart takes 72% of the screen's height.
        layoutParams = android.view.ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.72).toInt())
        addView(wv, fp())
    }
    // Dismissing the dialog destroys the WebView through onWebViewDialogDismissed.
    val dialog = AlertDialog.Builder(this)
        .setView(container)
        .setPositiveButton("Close", null)
        .setOnDismissListener { d -> onWebViewDialogDismissed(wv, d) }
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.styleButton()
    // The same chart page as the telemetry chart: five channels with names and units.
    wv.loadUrl("file:///android_asset/telemetry_chart.html")
}

fun onWebViewDialogDismissed(webView: WebView, dialog: DialogInterface) = webView.destroy()

// ── WX station picker ─────────────────────────────────────────────────────────

fun MainActivity.showWxStationPicker() {
    val s = vm.settings.value
    // Newest reading first.
    val wxStations = WeatherHistory.getStationsWithHistory()
        .mapNotNull { call -> WeatherHistory.getLatest(call)?.let { call to it } }
        .sortedByDescending { it.second.time }
    // Stations whose latest reading is null were already dropped by mapNotNull.
    if (wxStations.isEmpty()) {
        Toast.makeText(this, "No weather stations heard yet", Toast.LENGTH_SHORT).show()
        return
    }
    // The callsign is padded to 10 characters to line up a column; readings that are missing are
    // left out of the line.
    val items = wxStations.map { (call, r) ->
        listOfNotNull(
            call.padEnd(10),
            r.tempF?.let { "🌡 ${fmtTemp(s, it)}" },
            r.windSpeedMph?.let { "💨 ${fmtSpeed(s, it)}" },
            r.humidity?.let { "💧 $it%" }
        ).joinToString("  ")
    }.toTypedArray()
    val listView = ListView(this).apply {
        setBackgroundColor(c.background)
        divider = ColorDrawable(c.divider)
        dividerHeight = 1
    }
    // The title shows how many stations are listed.
    val dlg = AlertDialog.Builder(this).setTitle("🌤 WX Stations (${wxStations.size})")
        .setView(listView).setNegativeButton("Close", null).create()
    // The adapter closes the dialog on a tap, so it is made once the dialog exists.
    listView.adapter = WxStationPickerAdapter(wxStations, this, items, dlg, this)
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}
