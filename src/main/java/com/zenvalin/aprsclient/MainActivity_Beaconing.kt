/*
 * Decides when and where to send the station's own APRS position beacon and reflects each beacon
 * in the UI. sendGpsPosition first checks for an APRS-IS or RF link, then picks a position source
 * in order: a fresh AppLocationManager fix, then a provider's last known fix, then a one-shot
 * location request guarded by a 30 s Handler timeout. It falls back to the filter centre (QTH)
 * whenever GPS is off, unavailable, busy or failing. GPS fixes pass through shouldSmartBeacon
 * inside transmitPosition, which sends, logs the track point and updates the top-level
 * lastBeaconMs and lastBeaconCourse that the next decision reads. The activity fields
 * gpsRequestActive, locationListener, gpsTimeoutHandler and consecutiveGpsTimeouts tie a request,
 * its listener and its timeout together, and a WebView telemetry chart dialog is built here too.
 */
package com.zenvalin.aprsclient

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.Toast

import com.zenvalin.aprsclient.audio.AfskModem
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.TelemetryHistory
import com.zenvalin.aprsclient.data.TrackLog
import com.zenvalin.aprsclient.data.fullCallsign

import kotlin.math.abs

/**
 * Cancels the pending 30 s GPS timeout by removing every callback queued on its Handler, then
 * drops the Handler; the listener calls this before transmitting, so a late timeout cannot also
 * send a QTH beacon.
 */
internal fun MainActivity.cancelGpsTimeout() {
    gpsTimeoutHandler?.removeCallbacksAndMessages(null)
    gpsTimeoutHandler = null
}
/**
 * One beacon tick. It returns without any beacon when no link is up or location permission is
 * missing; otherwise it tries position sources from cheapest to slowest, sending successes to
 * transmitPosition and failures to sendQthFallback.
 */
internal fun MainActivity.sendGpsPosition() {
    // Any ConnectionState other than Disconnected, Connecting or Error counts as connected to
    // APRS-IS.
    val isConnected = vm.connectionState.value !is ConnectionState.Disconnected &&
            vm.connectionState.value !is ConnectionState.Connecting &&
            vm.connectionState.value !is ConnectionState.Error
    // Also report connected if any RF beacon interface is active
    val rfConnected = KissTnc.connected.value || BluetoothTnc.connected.value ||
            BleTnc.connected.value || AgwInterface.connected.value || AfskModem.isRunning
    AppLogger.d("TX", "sendGpsPosition: isConnected=$isConnected rfConnected=$rfConnected " +
        "kiss=${KissTnc.connected.value} bt=${BluetoothTnc.connected.value} ble=${BleTnc.connected.value} agw=${AgwInterface.connected.value} audio=${AfskModem.isRunning}")
    // Either link is enough: a beacon goes out if APRS-IS or any one of the five RF interfaces is
    // up.
    if (!isConnected && !rfConnected) {
        Toast.makeText(this, "Not connected — connect to APRS-IS or a TNC first",
            Toast.LENGTH_SHORT).show()
        return
    }
    // With GPS beaconing turned off in settings, the fixed QTH position is sent instead and no
    // permission is needed.
    if (!vm.settings.value.beaconUseGps) { sendQthFallback(); return }

    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
        // Asks for fine and coarse location with request code 99 and sends nothing this tick; the
        // next tick runs these checks again.
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            99
        ); return
    }

    // If GPS has timed out too many times in a row, use QTH fallback immediately.
    if (consecutiveGpsTimeouts >= MAX_GPS_TIMEOUTS) {
        // Only the 30 s timeout handler increments this count and any fix resets it, so reaching
        // the limit means that many fresh requests in a row produced nothing.
        AppLogger.w("GPS", "GPS unreliable ($consecutiveGpsTimeouts timeouts) — using QTH fallback")
        sendQthFallback()
        // The count stops at MAX_GPS_TIMEOUTS (3), a multiple of 3, so it is reset after this one
        // fallback and the next tick retries GPS in case signal returns
        if (consecutiveGpsTimeouts % 3 == 0) {
            AppLogger.d("GPS", "Resetting GPS timeout counter to retry GPS")
            consecutiveGpsTimeouts = 0
        } else {
            // Otherwise the count climbs one per tick, so from 4 it goes to 5, then 6, and the
            // tick that sees 6 resets it; each of those ticks still sends QTH.
            consecutiveGpsTimeouts++
        }
        return
    }

    // Prevent overlapping GPS requests — if one is already in progress, use QTH
    if (gpsRequestActive) {
        // An earlier request that is still unanswered owns locationListener and the timeout;
        // starting another here would replace them, so this tick sends QTH and leaves that request
        // running.
        AppLogger.w("GPS", "GPS already in progress — sending QTH fallback for this tick")
        sendQthFallback()
        return
    }

    val lm = getSystemService(android.location.LocationManager::class.java)!!
    locationManager = lm

    // 1. Instant: AppLocationManager has a recent fix
    val appLoc = AppLocationManager.lastLocation
    // The AppLocationManager fix counts as instant if it is under 120 000 ms (2 minutes) old; this
    // check runs before provider selection and the smart-beaconing cache rule, so it works even
    // with both providers disabled.
    if (appLoc != null && System.currentTimeMillis() - appLoc.time < 2 * 60 * 1000L) {
        AppLogger.d("GPS", "Instant fix from cache: ${appLoc.latitude},${appLoc.longitude}")
        consecutiveGpsTimeouts = 0
        transmitPosition(appLoc); return
    }

    // Pick the best available provider
    val provider = when {
        // GPS is preferred; network location is used only when GPS is disabled.
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER)     -> LocationManager.GPS_PROVIDER
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> {
            AppLogger.w("GPS", "No location provider available — using QTH")
            sendQthFallback(); return
        }
    }

    val settings = vm.settings.value
    // 2. Check cached fix before requesting a fresh one.
    val cachedLoc = try { lm.getLastKnownLocation(provider) } catch (_: SecurityException) { null }
    // With no cached fix the age is Long.MAX_VALUE, which always fails the age test below.
    val cacheAge  = cachedLoc?.let { System.currentTimeMillis() - it.time } ?: Long.MAX_VALUE
    // The interval is raised to at least 60 s before tripling: 30 s gives 180 000 ms, 300 s gives
    // 900 000 ms.
    val fixAge    = settings.beaconIntervalSecs.coerceAtLeast(60) * 3 * 1000L // 3× beacon interval
    // With smart beaconing on, this provider cache is skipped and a fresh fix is requested
    // instead.
    if (!settings.smartBeaconing && cachedLoc != null && cacheAge < fixAge) {
        AppLogger.d("GPS", "Using cached fix: ${cachedLoc.latitude},${cachedLoc.longitude} (${cacheAge/1000}s old)")
        consecutiveGpsTimeouts = 0
        transmitPosition(cachedLoc); return
    }

    // 3. Request a fresh fix with a 30s timeout via Handler callback
    AppLogger.d("GPS", "Requesting fresh GPS fix (timeout#${consecutiveGpsTimeouts})")
    // Set before the listener and timeout exist; the in-progress check above and the timeout
    // runnable both read it, and the fix, provider-disabled, timeout and permission-error paths
    // all clear it.
    gpsRequestActive = true

    // Unregister any previous listener before creating a new one
    locationListener?.let { try { lm.removeUpdates(it) } catch (_: Exception) {} }

    // Single-shot listener: on the first fix it cancels the timeout, unregisters itself and clears
    // the shared state before transmitting, so the fix is handled once even though updates were
    // requested with no minimum time or distance.
    locationListener = object : LocationListener {
        override fun onLocationChanged(loc: android.location.Location) {
            cancelGpsTimeout()
            try { lm.removeUpdates(this) } catch (_: SecurityException) {}
            locationListener = null
            gpsRequestActive = false
            consecutiveGpsTimeouts = 0   // reset counter on success
            AppLogger.d("GPS", "Fix received: ${loc.latitude},${loc.longitude}")
            transmitPosition(loc)
        }
        override fun onProviderEnabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        // Losing the provider mid-request ends it with a QTH beacon; unlike a timeout, this does
        // not raise consecutiveGpsTimeouts.
        override fun onProviderDisabled(provider: String) {
            AppLogger.w("GPS", "Provider disabled: $provider — using QTH")
            cancelGpsTimeout()
            try { lm.removeUpdates(this) } catch (_: SecurityException) {}
            locationListener = null
            gpsRequestActive = false
            sendQthFallback()
        }
    }

    try {
        // Callbacks arrive on mainLooper, the same thread as the timeout Handler, so the listener
        // and the timeout never run at the same moment on the shared fields.
        lm.requestLocationUpdates(provider, 0L, 0f, locationListener!!, mainLooper)
        // 30s timeout — if no fix, fall back to QTH
        gpsTimeoutHandler = Handler(mainLooper).also { h ->
            h.postDelayed({
                // A fix or provider-disabled event before 30 s has already cleared this flag and
                // removed this runnable, so the check passes only for a request that is still
                // open.
                if (gpsRequestActive) {
                    consecutiveGpsTimeouts++
                    AppLogger.w("GPS", "GPS timeout ($consecutiveGpsTimeouts/$MAX_GPS_TIMEOUTS) — sending QTH fallback")
                    locationListener?.let {
                        try { lm.removeUpdates(it) } catch (_: Exception) {}
                    }
                    locationListener = null
                    gpsRequestActive = false
                    sendQthFallback()
                }
            }, 30_000L)
        }
    } catch (e: SecurityException) {
        AppLogger.w("GPS", "Permission denied: ${e.message}")
        // Clearing the flag lets the next tick start a new request instead of taking the
        // in-progress QTH path.
        gpsRequestActive = false
    }
}

/**
 * Sends the filter centre from settings as the position, then updates the same last-position and
 * last-beacon fields a GPS beacon would; UI work goes to postQthFallback on the UI thread.
 */
internal fun MainActivity.sendQthFallback() {
    val settings = vm.settings.value
    val f = settings.filter
    // A centre of exactly 0 in both coordinates is treated as not set, so no beacon goes out.
    if (f.centerLat == 0.0 && f.centerLon == 0.0) {
        AppLogger.w("GPS", "QTH not configured — skipping beacon")
        return
    }
    vm.sendPosition(f.centerLat, f.centerLon, settings.beaconComment)
    // Unlike transmitPosition, this path skips shouldSmartBeacon, TrackLog and lastBeaconCourse.
    lastKnownLat = f.centerLat; lastKnownLon = f.centerLon
    // Backdated by 30 s so the next beacon time check is reached sooner
    lastBeaconMs = System.currentTimeMillis() - 30_000L
    lastBeaconTime = widgetTimeFmt.format(java.time.Instant.now())
    runOnUiThread { postQthFallback(this, f, settings) }
}

/** The UI half of a QTH beacon: home marker and filter circle, widget, own beacon on the map. */
fun postQthFallback(activity: MainActivity, f: AprsFilter, settings: AppSettings) {
    // Map calls are posted to the WebView's queue, so they run after any JavaScript already queued
    // there.
    activity.webView.post { pushQthHome(activity, f, settings) }
    activity.updateWidget(force = true)
    activity.webView.post { pushQthOwnBeacon(activity, f) }

    AppLogger.d("GPS", "QTH fallback sent: ${f.centerLat},${f.centerLon}")
}

fun pushQthHome(activity: MainActivity, f: AprsFilter, settings: AppSettings) {
    // The callsign and symbol are inserted between single quotes in the script text; coordinates
    // go in as plain numbers.
    activity.webView.evaluateJavascript(
        "setHome(${f.centerLat},${f.centerLon},'${settings.fullCallsign()}','${settings.beaconSymbol}'); " +
        "setFilterCircle(${f.centerLat},${f.centerLon},${settings.filter.rangeKm});",
        null
    )
}

fun pushQthOwnBeacon(activity: MainActivity, f: AprsFilter) {
    activity.webView.evaluateJavascript("addOwnBeacon(${f.centerLat},${f.centerLon});", null)
}

// ── Smart Beaconing constants ─────────────────────────────────────────────────
val SMART_SPEED_LOW_MPH   = 5f
/**
 * Below 5 mph the slow rate applies, above 60 mph the fast rate, and between them the interval
 * falls linearly.
 */
val SMART_SPEED_HIGH_MPH  = 60f
/**
 * Top-level, so it is shared by every MainActivity instance in the process; starting at 0 makes
 * the first smart-beacon check see a very long elapsed time.
 */
var lastBeaconMs = 0L              // System.currentTimeMillis() of last TX
/**
 * Set only by transmitPosition and only when the fix has a bearing; turn detection measures the
 * new bearing against it.
 */
var lastBeaconCourse = 0f          // course at last beacon for turn detection

/**
 * Returns true when a GPS fix should be sent, first by elapsed time against a speed-dependent
 * interval, then by heading change.
 */
internal fun MainActivity.shouldSmartBeacon(loc: android.location.Location): Boolean {
    val settings = vm.settings.value
    if (!settings.smartBeaconing) return true  // smart beaconing off - always send

    val now = System.currentTimeMillis()
    // Metres per second to mph: 10 m/s × 2.23694 = 22.37 mph. A fix without speed counts as
    // stopped and gets the slow interval.
    val speedMph = if (loc.hasSpeed()) loc.speed * 2.23694f else 0f
    val baseInterval = when {
        speedMph < SMART_SPEED_LOW_MPH  -> SMART_RATE_SLOW_SECS
        speedMph > SMART_SPEED_HIGH_MPH -> SMART_RATE_FAST_SECS
        else -> {
            // At 32.5 mph the ratio is (32.5 − 5) / 55 = 0.5, so the interval lies halfway between
            // the slow and fast rates; toInt truncates the seconds.
            val ratio = (speedMph - SMART_SPEED_LOW_MPH) / (SMART_SPEED_HIGH_MPH - SMART_SPEED_LOW_MPH)
            (SMART_RATE_SLOW_SECS - ratio * (SMART_RATE_SLOW_SECS - SMART_RATE_FAST_SECS)).toInt()
        }
    }
    // Whole seconds since the last beacon, truncated by integer division.
    val elapsed = (now - lastBeaconMs) / 1000

    // 1. Base time interval elapsed
    if (elapsed >= baseInterval) {
        AppLogger.d("SmartBeacon", "Time beacon: ${elapsed}s >= ${baseInterval}s @ ${speedMph}mph")
        return true
    }

    // 2. Turn detection - beacon early if heading changed significantly
    if (speedMph >= SMART_TURN_MIN_SPEED && loc.hasBearing() && elapsed >= 10L) {
        // The difference is folded to the shorter way round: bearings 350 and 10 give 340, which
        // becomes 20°.
        val turnAngle = abs(loc.bearing - lastBeaconCourse).let {
            if (it > 180f) 360f - it else it
        }
        if (turnAngle >= SMART_TURN_MIN_ANGLE) {
            AppLogger.d("SmartBeacon", "Turn beacon: ${turnAngle}° turn @ ${speedMph}mph")
            return true
        }
    }

    AppLogger.d("SmartBeacon", "Skip: ${elapsed}s elapsed < ${baseInterval}s needed, speed=${speedMph}mph, lastBeaconMs=$lastBeaconMs")
    return false
}

/**
 * Posting to the main looper lets this be called from any thread.
 */
internal fun MainActivity.showBeaconSentToast(hadGps: Boolean) {
    Handler(Looper.getMainLooper()).post { showBeaconSentToastNow(this, hadGps) }
}

fun showBeaconSentToastNow(activity: MainActivity, hadGps: Boolean) {
    Toast.makeText(activity,
        "Beacon sent via ${if (hadGps) "GPS" else "QTH"}",
        Toast.LENGTH_SHORT).show()
}

@android.annotation.SuppressLint("SetJavaScriptEnabled")
internal fun MainActivity.showTelemetryChart(call: String) {
    // With no stored rows for the call, only a toast is shown and no dialog is built.
    val history = TelemetryHistory.getHistory(call)
    if (history.isEmpty()) {
        Toast.makeText(this, "No telemetry for $call", Toast.LENGTH_SHORT).show(); return
    }

    // Build JSON data array: one {time, ch, v, seq} entry per channel value
    val sb = StringBuilder("[")
    var first = true
    for (r in history) {
        // Each record yields five entries, channels 0 to 4 from a1..a5, so 2 records give 10
        // entries; a null channel is written as JSON null rather than skipped, and commas go only
        // between entries.
        for (ch in listOf(r.a1, r.a2, r.a3, r.a4, r.a5).withIndex()) {
            val (i, v) = ch
            if (!first) sb.append(",")
            first = false
            val ts = r.time.epochSecond
            val vStr = if (v != null) v else "null"
            sb.append("""{"time":$ts,"ch":$i,"v":$vStr,"seq":${r.seq}}""")
        }
    }
    sb.append("]")

    // Without stored names or units for this call, names default to A1..A5 and units to empty
    // strings; take(5) caps longer lists at five channels.
    val names = TelemetryHistory.paramNames[call] ?: (0..4).map { "A${it + 1}" }
    val units = TelemetryHistory.paramUnits[call] ?: List(5) { "" }
    val namesJson = org.json.JSONArray(names.take(5)).toString()
    val unitsJson = org.json.JSONArray(units.take(5)).toString()

    val chartView = WebView(this).apply {
        settings.javaScriptEnabled = true
        setBackgroundColor(0xFF0D0F14.toInt())
        // Inject data via bridge
        addJavascriptInterface(object {
            // The page reads the chart input only through these four DataBridge methods; each
            // returns a string built once above.
            @android.webkit.JavascriptInterface fun getData()  = sb.toString()
            @android.webkit.JavascriptInterface fun getCall()  = call
            @android.webkit.JavascriptInterface fun getNames() = namesJson
            @android.webkit.JavascriptInterface fun getUnits() = unitsJson
        }, "DataBridge")
        val loadJs = "loadData(DataBridge.getCall(),DataBridge.getData(),DataBridge.getNames(),DataBridge.getUnits());"
        // Load the chart once the view has a size; if it has none yet, try once more after 350 ms
        webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageFinished(v: WebView?, url: String?) {
                // Waits 150 ms after the page finishes before passing the load script and this
                // chart view to evaluateJsWhenLaidOut.
                postDelayed({ evaluateJsWhenLaidOut(this@apply, loadJs) }, 150)
            }
        }
    }

    val container = android.widget.FrameLayout(this)
    // The chart area is 72% of the screen height, e.g. 1 000 px on a 1 389 px tall screen.
    container.layoutParams = android.view.ViewGroup.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        (container.resources.displayMetrics.heightPixels * 0.72).toInt()
    )
    container.addView(chartView, android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
    ))

    // Both the Close button and dismissal destroy the chart WebView, so it is released however the
    // dialog goes away.
    val dialog = android.app.AlertDialog.Builder(this)
        .setView(container)
        .setPositiveButton("Close") { d, w -> onChartCloseClicked(chartView, d, w) }
        .setOnDismissListener { d -> onChartDismissed(chartView, d) }
        .create()
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))
    dialog.show()
    // getButton only returns the button after show(), so styling must follow it.
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.styleButton()
    // The page is loaded after the dialog is shown, into a view already placed in the dialog.
    chartView.loadUrl("file:///android_asset/telemetry_chart.html")
}

/**
 * Sends a GPS fix if shouldSmartBeacon allows it; a refused fix is dropped with no QTH beacon and
 * no state change.
 */
internal fun MainActivity.transmitPosition(loc: android.location.Location) {
    // Check Smart Beaconing before sending
    val smartResult = shouldSmartBeacon(loc)
    AppLogger.d("Beacon", "transmitPosition: smartResult=$smartResult smartOn=${vm.settings.value.smartBeaconing} lastBeaconMs=$lastBeaconMs")
    if (!smartResult) return

    val settings = vm.settings.value
    // Reset GPS timeout counter on successful fix
    consecutiveGpsTimeouts = 0

    showBeaconSentToast(hadGps = true)
    AppLogger.d("Beacon", "Calling vm.sendPosition lat=${loc.latitude} lon=${loc.longitude}")
    vm.sendPosition(loc.latitude, loc.longitude, settings.beaconComment)
    // Log to outbound track
    TrackLog.addPoint(loc.latitude, loc.longitude,
        altM    = if (loc.hasAltitude()) loc.altitude else null,
        speedMph = if (loc.hasSpeed()) loc.speed * 2.23694f else null,
        courseDeg = if (loc.hasBearing())  loc.bearing else null,
        source   = "GPS")
    lastKnownLat = loc.latitude; lastKnownLon = loc.longitude
    lastBeaconTime = widgetTimeFmt.format(java.time.Instant.now())
    // The real send time, which is the base for the next elapsed check in shouldSmartBeacon.
    lastBeaconMs = System.currentTimeMillis()
    // A fix without a bearing keeps the previous course for the next turn check.
    if (loc.hasBearing()) lastBeaconCourse = loc.bearing
    AppLogger.d("GPS", "Beaconed: ${loc.latitude},${loc.longitude}")

    runOnUiThread { afterPositionTransmitted(this, loc, settings) }
    // The map is centred on the fix only with followGps on.
    if (settings.followGps)
        webView.post { pushMapView(this, loc) }
}

/** The UI half of a GPS beacon: home marker and filter circle, widget, speed badge, toast, own beacon. */
fun afterPositionTransmitted(activity: MainActivity, loc: android.location.Location, settings: AppSettings) {
    activity.webView.post { pushGpsHome(activity, loc, settings) }
    activity.updateWidget(force = true)

    // The badge is touched only when smart beaconing is on and isSmartBadgeInit returns true; a
    // fix without speed shows 0mph.
    if (activity.vm.settings.value.smartBeaconing && activity.isSmartBadgeInit()) {
        val spd = if (loc.hasSpeed()) loc.speed * 2.23694f else 0f
        activity.smartBeaconBadge.text = "⚡ %.0fmph".format(spd)
        activity.smartBeaconBadge.visibility = android.view.View.VISIBLE
    }
    // Coordinates print as absolute values with a hemisphere letter: latitude −33.8688 shows as
    // 33.86880S.
    android.widget.Toast.makeText(activity,
        "📍 %.5f%s  %.5f%s".format(abs(loc.latitude), if (loc.latitude >= 0) "N" else "S",
            abs(loc.longitude), if (loc.longitude >= 0) "E" else "W"),
        android.widget.Toast.LENGTH_SHORT).show()
    activity.webView.post { pushGpsOwnBeacon(activity, loc) }
}

fun pushGpsHome(activity: MainActivity, loc: android.location.Location, settings: AppSettings) {
    activity.webView.evaluateJavascript(
        "setHome(${loc.latitude},${loc.longitude},'${settings.fullCallsign()}','${settings.beaconSymbol}'); " +
        "setFilterCircle(${loc.latitude},${loc.longitude},${settings.filter.rangeKm});",
        null
    )
}

fun pushGpsOwnBeacon(activity: MainActivity, loc: android.location.Location) {
    activity.webView.evaluateJavascript("addOwnBeacon(${loc.latitude},${loc.longitude});", null)
}

/** Follow GPS: centres the map on the fix. */
fun pushMapView(activity: MainActivity, loc: android.location.Location) {
    activity.webView.evaluateJavascript(
        "setView(${loc.latitude},${loc.longitude});", null
    )
}

/** Close of the telemetry chart. */
fun onChartCloseClicked(chartView: WebView, d: DialogInterface, w: Int) = chartView.destroy()

/** A chart dialog button that closes the chart (no dialog of the app has such a button; same body as Close). */
fun onChartDialogClicked(chartView: WebView, d: DialogInterface, w: Int) = chartView.destroy()

/** The telemetry chart dialog went away. */
fun onChartDismissed(chartView: WebView, d: DialogInterface) = chartView.destroy()
