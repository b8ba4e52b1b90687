/*
 * Adds radio helper screens to the main activity: a repeater lookup, an HF propagation dialog fed
 * by PropFetcher, a sunrise/sunset table, a DX cluster spot list and a KISS TNC connect form. The
 * repeater lookup downloads a JSON proximity export on a background coroutine, keeps only entries
 * with a position and passes them to the map's WebView on the UI thread. Each dialog is built in
 * code and shown before its buttons are styled, because AlertDialog.getButton returns null until
 * show() has run. The live dialogs collect StateFlows (PropFetcher.data, DxCluster.spots and
 * connected, KissTnc.connected) in lifecycleScope coroutines that end when the dialog is
 * dismissed. The DX cluster collector is kept in the file-level dxClusterJob, so the plain dismiss
 * handlers, which get no activity, can stop it and disconnect.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.DxCluster
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.PropData
import com.zenvalin.aprsclient.data.PropFetcher
import com.zenvalin.aprsclient.data.SunriseSunset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref

// ── Repeaters (RepeaterBook, rest-of-world export: GB and other non-US countries) ─────────────

private const val REPEATER_API = "https://www.repeaterbook.com/api/exportROW.php"

/**
 * Fetches the repeaters within the filter range of the filter centre and puts them on the map
 * (setRepeaters in aprs_map.html). A marker tap comes back through bridge.onRepeaterClick to
 * showRepeaterDetail.
 */
fun MainActivity.fetchAndShowRepeaters() {
    // The filter is read once, when the call is made, so a settings change during the download
    // does not alter this request.
    val f = vm.settings.value.filter
    Toast.makeText(this, "📡 Fetching repeaters…", Toast.LENGTH_SHORT).show()
    // The network work runs on the IO dispatcher, and Toasts and WebView calls are posted back
    // with runOnUiThread. Because the coroutine belongs to lifecycleScope, it is cancelled if the
    // activity is destroyed.
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Double values in a string template use Double.toString, which always writes a
            // decimal point. For example, centre 51.5, -0.12 with range 50 gives
            // …&lat=51.5&lng=-0.12&dist=50.
            val urlStr = "$REPEATER_API?qtype=prox&dunit=km&lat=${f.centerLat}&lng=${f.centerLon}&dist=${f.rangeKm}"
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "N0CALL-APRS-Android/1.1")
                // A connect timeout of 10 s or a read timeout of 15 s throws. The catch below
                // turns that into the failure toast.
                connectTimeout = 10000
                readTimeout = 15000
            }
            // For HTTP error status codes, HttpURLConnection.getInputStream throws instead of
            // returning the body, so those answers also end in the catch.
            val text = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            // A body that is not a JSON object makes this constructor throw JSONException, which
            // is also reported as a fetch failure.
            val obj = JSONObject(text)
            // An error answer ({"error_code":…,"message":…}) is reported, not shown as "0 repeaters".
            if (obj.has("error_code")) throw IOException(obj.optString("message", obj.optString("error_code")))
            // A missing "results" key becomes an empty array, so the flow continues with a count
            // of 0 and the "No repeaters found nearby" toast.
            val results = obj.optJSONArray("results") ?: JSONArray()
            // The map page takes {call, freq, tone, lat, lon}; entries without a position are skipped.
            val list = JSONArray()
            for (i in 0 until results.length()) {
                val r = results.optJSONObject(i) ?: continue
                val lat = r.optString("Lat").toDoubleOrNull() ?: continue
                val lon = r.optString("Long").toDoubleOrNull() ?: continue
                // Absent callsign, frequency or tone fields are stored as empty strings, not null.
                list.put(JSONObject()
                    .put("call", r.optString("Callsign"))
                    .put("freq", r.optString("Frequency"))
                    .put("tone", r.optString("PL"))
                    .put("lat", lat)
                    .put("lon", lon))
            }
            // The count is the number of entries kept after filtering, not results.length(). The
            // same activity serves as both the WebView host and the Toast context.
            runOnUiThread { showRepeaterResults(list.length(), this@fetchAndShowRepeaters, list.toString(), this@fetchAndShowRepeaters) }
        } catch (e: Exception) {
            runOnUiThread { showRepeaterFetchError(this@fetchAndShowRepeaters, e) }
        }
    }
}

// The UI-thread part of the fetch: the repeaters go on the map (an empty list clears old ones).
fun showRepeaterResults(count: Int, activity: MainActivity, json: String, owner: MainActivity) {
    // JSONArray.toString yields a valid JavaScript array literal, so it is placed directly as the
    // argument. evaluateJavascript must run on the UI thread, which is why this function is only
    // reached through runOnUiThread.
    activity.webView.evaluateJavascript("setRepeaters($json);", null)
    // An empty list still goes to setRepeaters, so markers from an earlier fetch are replaced.
    val msg = if (count == 0) "No repeaters found nearby" else "📡 $count repeaters on the map"
    Toast.makeText(owner, msg, Toast.LENGTH_LONG).show()
}

fun showRepeaterFetchError(activity: MainActivity, e: Exception) {
    Toast.makeText(activity, "Repeater fetch failed: ${e.message}", Toast.LENGTH_LONG).show()
}

fun MainActivity.showRepeaterLookup() {
    // Locale.ROOT keeps a decimal point in the formatted coordinates in every locale. 51.50741 is
    // shown as 51.5074.
    val f = vm.settings.value.filter
    val d = AlertDialog.Builder(this)
        .setTitle("📡 Repeaters")
        .setMessage("Repeaters within ${f.rangeKm} km of ${MaidenheadGrid.toGrid(f.centerLat, f.centerLon)} " +
            "(${"%.4f".format(Locale.ROOT, f.centerLat)}, ${"%.4f".format(Locale.ROOT, f.centerLon)}).\n\n" +
            "Show them on the map (tap a marker for details and Log QSO), or open a repeater directory in the browser.")
        .setPositiveButton("Show on Map") { dlg, which -> showRepeatersOnMap(this, dlg, which) }
        .setNeutralButton("RepeaterBook") { dlg, which -> openRepeaterBookSite(f.centerLat, f.centerLon, this, dlg, which) }
        .setNegativeButton("UK Repeaters") { dlg, which -> openUkRepeaterSite(this, dlg, which) }
        .create()
    // The window background is set before show(). The button styling has to come after show(), and
    // the safe calls skip any button that is absent.
    d.window?.setBackgroundDrawable(ColorDrawable(c.background))
    d.show()
    d.getButton(AlertDialog.BUTTON_POSITIVE)?.stylePrimaryButton()
    d.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(c.cyan)
    d.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.cyan)
}

fun showRepeatersOnMap(activity: MainActivity, dialog: DialogInterface, which: Int) {
    // Tab 0 is selected before the fetch starts, so it is already active when the result arrives.
    activity.switchTab(0)
    activity.fetchAndShowRepeaters()
}

// RepeaterBook's proximity search around lat/lon, in the browser.
fun openRepeaterBookSite(lat: Double, lon: Double, activity: MainActivity, dialog: DialogInterface, which: Int) {
    // The latitude and longitude come from the values captured when the lookup dialog was built.
    // The range is read from settings again at tap time.
    val url = "https://www.repeaterbook.com/row_repeaters/prox_result.php?lat=${"%.4f".format(Locale.ROOT, lat)}" +
        "&long=${"%.4f".format(Locale.ROOT, lon)}&distance=${activity.vm.settings.value.filter.rangeKm}&Dunit=k"
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

// The UK repeater list of the RSGB's repeater committee (ETCC).
fun openUkRepeaterSite(activity: MainActivity, dialog: DialogInterface, which: Int) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ukrepeater.net/")))
}

// ── Propagation ───────────────────────────────────────────────────────────────

fun MainActivity.showPropagation() {
    // The figures are kept in their own child layout, so showPropagationData can clear and refill
    // them without removing the status line or the K-index legend.
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
        setPadding(24, 16, 24, 16)
    }
    val figures = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val statusTv = TextView(this).apply {
        text = "Fetching solar data from NOAA…"; textSize = 11f; setTextColor(c.onSurfaceDim); setPadding(0, 12, 0, 0)
    }
    root.addView(figures, lp(MATCH, WRAP))
    root.addView(statusTv, lp(MATCH, WRAP))
    root.addView(TextView(this).apply {
        text = "K index: 0–1 quiet · 2–3 unsettled · 4–5 minor storm · 6+ storm\nHigher SFI with low K favours the upper HF bands."
        textSize = 10f; setTextColor(c.onSurfaceDim); setPadding(0, 12, 0, 0)
    })
    // The dismiss listener captures this variable, not its current value, so it cancels whichever
    // job is assigned further down, after the dialog is created.
    var job: Job? = null
    // Refresh dismisses this dialog, which cancels its job, and reopenPropagation then builds a
    // fresh dialog and starts a new fetch.
    val dlg = AlertDialog.Builder(this)
        .setTitle("🌐 HF Propagation")
        .setView(ScrollView(this).apply { addView(root) })
        .setPositiveButton("↻ Refresh") { d, which -> reopenPropagation(this, d, which) }
        .setNegativeButton("Close", null)
        .setOnDismissListener { job?.cancel() }
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.stylePrimaryButton()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()

    // Earlier figures are shown while the new fetch runs.
    val before = PropFetcher.data.value
    // Any cached figures are drawn immediately, and the status text is replaced by their source
    // line.
    before?.let { showPropagationData(figures, statusTv, this, it, this) }
    // The cached value is read before the fetch is started, so any value the fetch publishes
    // afterwards can be told apart from it.
    PropFetcher.fetch()
    job = lifecycleScope.launch {
        // The wait accepts only a non-null value that is not the same object as before. This is an
        // identity check, so a new PropData with equal content still counts. If before was null,
        // the first value published is accepted. The result is null after 20 s.
        val fresh = withTimeoutOrNull(20_000) { PropFetcher.data.first { it != null && it !== before } }
        when {
            // On a timeout while cached figures exist, the when matches no branch. The old figures
            // and their source line stay in place.
            fresh != null -> showPropagationData(figures, statusTv, this@showPropagation, fresh, this@showPropagation)
            // PropFetcher keeps its last value when both sources fail, so only "never fetched" is known.
            PropFetcher.data.value == null -> statusTv.text = "⚠ Could not fetch propagation data — check internet connection"
        }
    }
}

fun reopenPropagation(activity: MainActivity, dialog: DialogInterface, which: Int) {
    activity.showPropagation()
}

// Fills the dialog with the figures of one PropData.
fun showPropagationData(layout: LinearLayout, statusTv: TextView, activity: MainActivity, data: PropData, owner: MainActivity) {
    // Clearing first stops rows from stacking when the cached data and then the fresh data are
    // drawn into the same layout.
    layout.removeAllViews()
    // The label has a minimum width of 260 px and the value takes the rest of the row by weight 1,
    // so values line up in a column.
    fun row(label: String, value: String, color: Int = c.onSurface) {
        val ll = createOrientedLayout(activity, LinearLayout.HORIZONTAL).apply { setPadding(0, 6, 0, 6) }
        ll.addView(mkLabel(activity, label, 12f, c.onSurfaceDim).also { it.minWidth = 260 })
        ll.addView(TextView(activity).apply {
            text = value; textSize = 15f; setTextColor(color); typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        layout.addView(ll, lp(activity, MATCH, WRAP))
        // A divider is added under every row, including the last one.
        layout.addView(View(activity).apply { setBackgroundColor(c.divider) }, dividerParams(activity, MATCH))
    }
    row("Solar flux (SFI)", "${data.solarFlux}")
    row("A index", "${data.aIndex}")
    row("K index", "${data.kIndex}", data.kColor)
    // A sunspot count of 0 or less and a blank X-ray string each leave their row out. The other
    // rows are always present.
    if (data.sunspots > 0) row("Sunspot number", "${data.sunspots}")
    if (data.xray.isNotBlank()) row("X-ray", data.xray)
    row("HF conditions", data.hfCondDescription, c.accent)
    // This replaces the "Fetching…" text, or an earlier source line, with the timestamp of the
    // data shown.
    statusTv.text = "Source: ${data.updated}"
}

// ── Sunrise / sunset ──────────────────────────────────────────────────────────

/** For the user's QTH (the filter centre), or for a station's position when one is passed. */
fun MainActivity.showSunriseSunset(stationLat: Double? = null, stationLon: Double? = null, stationCall: String? = null) {
    val settings = vm.settings.value
    // Each coordinate falls back to the filter centre on its own when its station value is null.
    val lat = stationLat ?: settings.filter.centerLat
    val lon = stationLon ?: settings.filter.centerLon
    // LocalDate.now uses the device's default time zone. Tomorrow is simply the next calendar
    // date.
    val today = LocalDate.now()
    val t = SunriseSunset.calculate(lat, lon, today)
    val tomorrow = SunriseSunset.calculate(lat, lon, today.plusDays(1))

    val col = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.background); setPadding(24, 16, 24, 16) }
    // Like the propagation row, this one uses a 220 px minimum label width and a weight-1 value. A
    // monospace font keeps the times aligned.
    fun row(label: String, value: String) {
        val ll = createOrientedLayout(this@showSunriseSunset, LinearLayout.HORIZONTAL).apply { setPadding(0, 5, 0, 5) }
        ll.addView(mkLabel(this@showSunriseSunset, label, 11f, c.onSurfaceDim).also { it.minWidth = 220 })
        ll.addView(TextView(this@showSunriseSunset).apply { text = value; textSize = 14f; setTextColor(c.onSurface); typeface = Typeface.MONOSPACE },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(ll, lp(MATCH, WRAP))
    }
    // Without a station call, the location is labelled "My QTH" and followed by the grid square of
    // the position in use.
    row("Location", "${stationCall ?: "My QTH"}  ${MaidenheadGrid.toGrid(lat, lon)}")
    row("Position", "${"%.4f".format(Locale.ROOT, lat)}, ${"%.4f".format(Locale.ROOT, lon)}")
    row("Date", today.format(DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.ENGLISH)))
    when {
        // Polar day is checked before polar night. For either case, the sunrise, sunset, noon and
        // day-length rows are replaced by a single line.
        t.isPolarDay -> row("Sun", "Polar day — the sun does not set")
        t.isPolarNight -> row("Sun", "Polar night — the sun does not rise")
        else -> {
            row("🌅 Sunrise", SunriseSunset.formatTime(t.sunrise))
            row("🌇 Sunset", SunriseSunset.formatTime(t.sunset))
            row("☀ Solar noon", SunriseSunset.formatTime(t.solarNoon))
            // For example, dayLengthHours 12.345 gives 740.7 minutes, which rounds to 741. Then
            // 741 / 60 = 12 and 741 % 60 = 21, shown as "12h 21m".
            val mins = Math.round(t.dayLengthHours * 60)
            row("Day length", "${mins / 60}h ${"%02d".format(mins % 60)}m")
        }
    }
    // Tomorrow's times are formatted without the polar checks applied to today's.
    row("Tomorrow", "${SunriseSunset.formatTime(tomorrow.sunrise)} – ${SunriseSunset.formatTime(tomorrow.sunset)}")
    col.addView(TextView(this).apply {
        // ZoneOffset.id is "Z" for UTC and "+01:00"-style text otherwise, so the label always
        // reads like UTC+00:00 or UTC+01:00.
        text = "Times are local (UTC${ZonedDateTime.now().offset.id.replace("Z", "+00:00")})"
        textSize = 10f; setTextColor(c.onSurfaceDim); setPadding(0, 12, 0, 0)
    })
    val dlg = AlertDialog.Builder(this).setTitle("☀ Sunrise / Sunset").setView(col).setNegativeButton("Close", null).create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}

// ── DX cluster ────────────────────────────────────────────────────────────────

private const val DX_CLUSTER_DEFAULT = "dxfun.com:8000"

// The dialog's collecting job. The Java close/dismiss handlers get no activity, so it lives here.
private var dxClusterJob: Job? = null

fun MainActivity.showDxCluster() {
    // The callsign shown in the status line and sent on connect comes from this snapshot, taken
    // when the dialog opens.
    val settings = vm.settings.value
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    // Server row: host:port + Connect/Disconnect
    val serverRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface); setPadding(16, 10, 16, 10)
    }
    // The server field is filled with the default every time the dialog opens. Its content is not
    // saved to settings.
    val serverField = EditText(this).apply {
        setText(DX_CLUSTER_DEFAULT); hint = "host:port"; textSize = 13f; setSingleLine()
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim); setBackgroundColor(c.inputBg)
        setPadding(12, 8, 12, 8)
    }
    serverRow.addView(serverField, LinearLayout.LayoutParams(0, WRAP, 1f))
    val connectBtn = Button(this).apply {
        // The initial label reflects the current connection. After that, the collector started at
        // the end of this function keeps it in step.
        text = if (DxCluster.connected.value) "Disconnect" else "Connect"; textSize = 11f
        setBackgroundColor(c.accent); setTextColor(c.accentText); setPadding(16, 4, 16, 4)
    }
    serverRow.addView(connectBtn, lp(WRAP, WRAP).apply { leftMargin = 8 })
    root.addView(serverRow, lp(MATCH, WRAP))
    val statusTv = TextView(this).apply {
        textSize = 11f; setTextColor(c.onSurfaceDim); setPadding(16, 6, 16, 6)
    }
    root.addView(statusTv, lp(MATCH, WRAP))

    // Band chips
    val spotsAdapter = DxSpotsAdapter(this)
    // bandRef is a mutable holder shared by the chip click handlers and the spots collector. It
    // holds the selected band as a String and starts at "ALL".
    val bandRef = Ref.ObjectRef<Any?>().apply { element = "ALL" }
    val chipRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(8, 2, 8, 6) }
    // LinkedHashMap keeps insertion order, so recolouring walks the chips in the same order they
    // are shown.
    val chips = LinkedHashMap<String, Any?>()
    for (band in listOf("ALL", "160m", "80m", "40m", "30m", "20m", "17m", "15m", "12m", "10m", "6m", "2m")) {
        val chip = TextView(this).apply {
            text = band; textSize = 11f; setPadding(14, 6, 14, 6)
            setTextColor(if (band == "ALL") c.chipActiveText else c.onSurfaceDim)
            setBackgroundColor(if (band == "ALL") c.chipActive else c.chipBg)
            // Each listener captures its own band string, and all of them share bandRef, chips and
            // the adapter.
            setOnClickListener { v -> onDxBandChipClick(bandRef, band, chips, spotsAdapter, v) }
        }
        chipRow.addView(chip, lp(WRAP, WRAP).apply { setMargins(4, 0, 4, 0) })
        chips[band] = chip
    }
    root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chipRow) }, lp(MATCH, WRAP))
    root.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))

    // The list shows only what the adapter holds. The adapter is refilled from DxCluster.spots
    // filtered by the selected band.
    val listView = ListView(this).apply {
        adapter = spotsAdapter
        setBackgroundColor(c.background)
        divider = ColorDrawable(c.divider); dividerHeight = 1
    }
    // Tap a spot: its details, and Log QSO pre-filled with the call and frequency (MHz).
    listView.setOnItemClickListener { _, _, pos, _ ->
        val spot = spotsAdapter.getItem(pos)
        // The frequency is shown in kHz with one decimal and passed to Log QSO in MHz with four.
        // For example, 14025.0 kHz becomes "14.0250".
        AlertDialog.Builder(this)
            .setTitle("🗂 ${spot.dxCall}")
            .setMessage("${String.format(Locale.ROOT, "%.1f", spot.freq)} kHz (${spot.band})\nSpotted by ${spot.spotter}" +
                (if (spot.comment.isNotBlank()) "\n${spot.comment}" else ""))
            .setPositiveButton("Log QSO") { _, _ -> showLogQsoDialog(spot.dxCall, String.format(Locale.ROOT, "%.4f", spot.freq / 1000.0), "") }
            .setNegativeButton("Close", null)
            .show()
    }
    // A height of 0 with weight 1 lets the list take all the space left in the root layout.
    root.addView(listView, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // The collector relabels the Connect button through this holder.
    val connectRef = Ref.ObjectRef<Button?>().apply { element = connectBtn }
    // The server field is passed in, so host and port are read at tap time, not when the dialog
    // was built.
    connectBtn.setOnClickListener { v -> onConnectDxClick(connectBtn, statusTv, settings, this, spotsAdapter, connectRef, v, serverField) }

    val frame = FrameLayout(this).apply {
        // The frame is fixed at 75% of the screen height in pixels. That gives the root a bounded
        // height for the weighted list to fill.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.75).toInt())
        addView(root, fp())
    }
    // Pressing Close dismisses the dialog, which also fires the dismiss listener, so
    // cancelDxClusterJob runs twice on that path. Back and outside taps run it once, through the
    // listener.
    val dlg = AlertDialog.Builder(this)
        .setTitle("🗂 DX Cluster")
        .setView(frame)
        .setNegativeButton("Close") { d, which -> cancelDxClusterJob(d, which) }
        .setOnDismissListener { onDxClusterDismiss(it) }
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()

    // Live spot list and connection state while the dialog is open.
    dxClusterJob?.cancel()
    // The spots collector is a child of this job, and the parent collects the connection state
    // itself. Cancelling dxClusterJob stops both collectors.
    dxClusterJob = lifecycleScope.launch {
        // Every spot emission is filtered by the band selected at that moment, read from bandRef.
        launch { DxCluster.spots.collect { spotsAdapter.update(it, bandRef.element as String) } }
        DxCluster.connected.collect { on ->
            statusTv.text = if (on) "● Connected as ${settings.myCallsign}" else "○ Not connected"
            // The button label follows the connection state, so the toggle in onConnectDxClick
            // never sets it directly.
            connectRef.element?.text = if (on) "Disconnect" else "Connect"
        }
    }
}

// Connect/Disconnect of the DX dialog. The server comes from the dialog's host:port field.
fun onConnectDxClick(
    connect: Button, status: TextView, settings: AppSettings, activity: MainActivity,
    adapter: DxSpotsAdapter, connectRef: Ref.ObjectRef<Button?>, v: View, serverField: EditText? = null
) {
    // When connected, a tap only disconnects. The collector then updates the status text and
    // button label.
    if (DxCluster.connected.value) {
        DxCluster.disconnect()
        return
    }
    // A blank field falls back to the default server. For example, "cluster:7300" gives host
    // "cluster" and port 7300. "cluster" alone keeps the whole text as the host with port 8000,
    // and "cluster:abc" also gets port 8000.
    val server = serverField?.textOf().orEmpty().ifBlank { DX_CLUSTER_DEFAULT }
    val host = server.substringBefore(':').trim()
    val port = server.substringAfter(':', "8000").trim().toIntOrNull() ?: 8000
    DxCluster.connect(host, port, settings.myCallsign)
    // This text is replaced by the collector once DxCluster.connected changes.
    status.text = "Connecting to $host:$port…"
    // DxCluster only logs a failed connect, so no connection within 10 s is reported here.
    activity.lifecycleScope.launch {
        // This runs in the activity's lifecycleScope, not in dxClusterJob, so it can still set the
        // warning after the dialog has closed.
        if (withTimeoutOrNull(10_000) { DxCluster.connected.first { it } } == null) status.text = "⚠ Could not connect to $host:$port"
    }
}

// A band chip: select it and show only that band's spots.
fun onDxBandChipClick(bandRef: Ref.ObjectRef<Any?>, band: String, chips: Map<String, Any?>, adapter: DxSpotsAdapter, v: View) {
    // The band is stored so that later spot emissions are filtered by it as well.
    bandRef.element = band
    // The map values are typed Any?, so each one is cast to TextView before it is recoloured.
    for ((k, chip) in chips) (chip as? TextView)?.apply {
        setTextColor(if (k == band) c.chipActiveText else c.onSurfaceDim)
        setBackgroundColor(if (k == band) c.chipActive else c.chipBg)
    }
    // The current spot snapshot is filtered again at once, instead of waiting for the next
    // emission.
    adapter.update(DxCluster.spots.value, band)
}

// Close: stop the live list and the cluster connection.
fun cancelDxClusterJob(dialog: DialogInterface, which: Int) {
    // The job is cleared to null, so a second call in the same dismissal finds nothing to cancel.
    dxClusterJob?.cancel()
    dxClusterJob = null
    DxCluster.disconnect()
}

/**
 * This runs on every dismissal of the DX dialog, including back and outside taps, so leaving it in
 * any way also disconnects the cluster.
 */
fun onDxClusterDismiss(dialog: DialogInterface) {
    cancelDxClusterJob(dialog, DialogInterface.BUTTON_NEGATIVE)
}

// ── KISS TNC over TCP/IP ──────────────────────────────────────────────────────

fun MainActivity.showKissTncConnect() {
    // Host and port are prefilled from the settings saved by the last accepted connect.
    val s = vm.settings.value
    val form = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.background); setPadding(24, 12, 24, 12) }
    val statusTv = TextView(this).apply { textSize = 13f; setPadding(0, 0, 0, 8) }
    form.addView(statusTv)
    form.addView(mkLabel(this, "Host (IP address or name)", 11f, c.onSurfaceDim))
    val hostField = EditText(this).apply {
        setText(s.kissTncHost); hint = "e.g. 192.168.1.10"; setSingleLine()
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim); setBackgroundColor(c.inputBg); setPadding(12, 8, 12, 8)
    }
    form.addView(hostField, lp(MATCH, WRAP))
    form.addView(mkLabel(this, "TCP port", 11f, c.onSurfaceDim).also { it.setPadding(0, 8, 0, 0) })
    val portField = EditText(this).apply {
        // The numeric input type limits typing to digits. Range checks happen in
        // onKissTncConnectClick.
        setText(s.kissTncPort.toString()); inputType = InputType.TYPE_CLASS_NUMBER; setSingleLine()
        setTextColor(c.onSurface); setBackgroundColor(c.inputBg); setPadding(12, 8, 12, 8)
    }
    form.addView(portField, lp(MATCH, WRAP))
    form.addView(TextView(this).apply {
        text = "Direwolf: KISSPORT 8001 in direwolf.conf. TNC-Pi / other network KISS TNCs: their TCP port."
        textSize = 10f; setTextColor(c.onSurfaceDim); setPadding(0, 8, 0, 0)
    })
    // Live state while the dialog is open.
    val stateJob = lifecycleScope.launch {
        KissTnc.connected.collect { on ->
            statusTv.text = if (on) "● Connected" else "○ Not connected"
            statusTv.setTextColor(if (on) c.green else c.onSurfaceDim)
        }
    }
    // Connect and Disconnect both close the dialog, because AlertDialog buttons dismiss it after
    // their handlers run.
    val dlg = AlertDialog.Builder(this)
        .setTitle("🔌 KISS TNC (TCP/IP)")
        .setView(form)
        .setPositiveButton("Connect") { d, which -> onKissTncConnectClick(hostField, portField, this, d, which) }
        .setNeutralButton("Disconnect") { _, _ ->
            KissTnc.disconnect()
            // The toast is shown on every Disconnect tap, whatever the previous state was.
            Toast.makeText(this, "KISS TNC disconnected", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("Cancel", null)
        .setOnDismissListener { stateJob.cancel() }
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.stylePrimaryButton()
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(c.red)
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}

// Connect of the KISS dialog: connect, keep host and port in the settings, report the result.
fun onKissTncConnectClick(hostEdit: EditText, portEdit: EditText, activity: MainActivity, dialog: DialogInterface, which: Int) {
    val host = hostEdit.textOf()
    val port = portEdit.textOf().toIntOrNull()
    // For example, "8001" and "65535" pass, while "0", "70000" and "abc" are rejected with a toast
    // and no connect attempt.
    if (host.isBlank() || port == null || port !in 1..65535) {
        Toast.makeText(activity, "Enter the TNC's host and port (1-65535)", Toast.LENGTH_SHORT).show()
        return
    }
    // The connect starts first, and the host and port are then saved with copy, which keeps every
    // other setting. This happens for each accepted attempt, whether or not the connection
    // succeeds.
    KissTnc.connect(host, port)
    activity.vm.saveSettings(activity.vm.settings.value.copy(kissTncHost = host, kissTncPort = port))
    Toast.makeText(activity, "Connecting to KISS TNC $host:$port…", Toast.LENGTH_SHORT).show()
    // KissTnc only logs a failed connect, so no connection within 10 s is reported here.
    activity.lifecycleScope.launch {
        // The result toast appears as soon as the flow first turns true, or after 10 s with the
        // failure text.
        val ok = withTimeoutOrNull(10_000) { KissTnc.connected.first { it } } != null
        Toast.makeText(activity, if (ok) "✓ KISS TNC connected ($host:$port)" else "⚠ KISS TNC: could not connect to $host:$port",
            Toast.LENGTH_LONG).show()
    }
}
