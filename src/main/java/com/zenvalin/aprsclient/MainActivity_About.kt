/*
 * Builds the exit confirmation and the About dialog, refreshes the status-bar connection badge and
 * the menu's unread dot, and pushes a status snapshot to the home-screen widget, all as extensions
 * of MainActivity. Exiting runs in a fixed order: confirmExit shows the prompt, onExitConfirmed
 * saves the log, disconnects and stops the service, and exitApp runs 500 ms later on the main
 * looper. updateConnectionQuality derives a colour, bar string and iGate text from the view
 * model's state and the packet rate, then hands them to applyConnectionQuality on the UI thread.
 * That function only touches views whose init checks pass. updateWidget is throttled through the
 * activity's lastWidgetUpdate field before it gathers values for AprsWidget.push.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.BulletinStore
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.data.PacketRateHistory
import com.zenvalin.aprsclient.data.fullCallsign
import com.zenvalin.aprsclient.service.AprsIsService

/**
 * Built once and shared by every widget refresh, since DateTimeFormatter is immutable. The zone
 * lets the hour fields be resolved when the formatted value carries no zone of its own, such as an
 * Instant.
 */
val widgetTimeFmt: java.time.format.DateTimeFormatter = java.time.format.DateTimeFormatter
    .ofPattern("HH:mm:ss")
    .withZone(java.time.ZoneId.systemDefault())

/**
 * Asks before shutting down, because the Exit button stops the service and ends the process, not
 * just the activity.
 */
fun MainActivity.confirmExit() {
    // A null listener on Cancel is enough, because AlertDialog dismisses itself after any button
    // click.
    val dlg = AlertDialog.Builder(this)
        .setTitle("⏻ Exit N0CALL APRS Client")
        .setMessage("Stop the APRS service and exit completely?\n\nBeaconing and packet reception will stop.")
        .setPositiveButton("Exit") { d, w -> onExitConfirmed(this, d, w) }
        .setNegativeButton("Cancel", null)
        .create()
    dlg.show()
    // getButton only returns the buttons once the dialog has been shown, so colouring has to
    // follow show(). The safe calls skip styling if a button is absent.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.red)
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { UiHelpers.ViewFactory.styleDialogButton(it) }
}

/** Exit of the exit prompt: saves the log, disconnects, stops the service, then ends the process. */
fun onExitConfirmed(activity: MainActivity, d: DialogInterface, w: Int) {
    // 1. Save heard log immediately
    try { HeardLog.saveToFile(activity) } catch (e: Exception) {}
    // 2. Disconnect ViewModel
    activity.vm.disconnect()
    // Failures while unbinding are swallowed, so the service stop and the delayed exit below still
    // run.
    try { activity.vm.unbindService() } catch (e: Exception) {}
    // 3. Stop the foreground service
    activity.stopService(Intent(activity, AprsIsService::class.java))
    // 4. Finish and kill the process after 500 ms
    Handler(Looper.getMainLooper()).postDelayed({ exitApp(activity) }, 500)
}

/**
 * Runs after the 500 ms delay posted by onExitConfirmed.
 */
fun exitApp(activity: MainActivity) {
    // Finishing and removing the task first takes the app out of the recents list. killProcess
    // then ends whatever work is still running in the process.
    activity.finishAndRemoveTask()
    android.os.Process.killProcess(android.os.Process.myPid())
}

/**
 * Builds a long scrolling help text from small local helpers, each of which appends one styled
 * view to the same vertical layout. The text therefore appears in call order. A horizontal bar of
 * link buttons sits under it, and the whole view goes into a fixed-height AlertDialog.
 */
fun MainActivity.showAbout() {
    // If the package lookup throws, the version shown falls back to the fixed string here.
    val version = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "1.1.0" }
    // Padding values throughout this dialog are raw pixels, not dp.
    val layout  = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
        setPadding(28, 28, 28, 28); setBackgroundColor(c.background) }

    // The textSize getter returns pixels while the setter takes sp, so the line height is
    // pixel-based. For example, 12 sp at density 2 reads back as 24 px, giving setLineHeight(36).
    fun body(text: String) = layout.addView(UiHelpers.ViewFactory.makeTextView(this@showAbout, text).apply {
        setTextColor(c.onSurface); textSize = 12f
        setLineHeight((textSize * 1.5f).toInt()); setPadding(0, 2, 0, 2)
    })
    // Each call appends a fresh 1-unit-high rule with 8 px above and 4 px below.
    fun divider() {
        val view = View(this)
        layout.addView(view, UiHelpers.ViewFactory.makeLineParams(view, this@showAbout, LinearLayout.LayoutParams.MATCH_PARENT, 1)
            .apply { topMargin = 8; bottomMargin = 4 })
    }
    // Section titles get a 20 px top padding, which spaces the sections apart.
    fun head(title: String) = layout.addView(UiHelpers.ViewFactory.makeTextView(this@showAbout, title).apply {
        UiHelpers.ViewFactory.setHeaderSize(this, 13f)
        setTypeface(Typeface.DEFAULT_BOLD)
        setPadding(0, 20, 0, 4)
    })
    // Uses a plain TextView rather than the factory, prefixes a bullet, and indents 24 px so items
    // sit under their heading.
    fun indent(line: String) = layout.addView(TextView(this).apply {
        text = "  • $line"; setTextColor(c.onSurface); textSize = 12f
        setLineHeight((textSize * 1.5f).toInt())
        setPadding(24, 1, 0, 1)
    })
    // Dimmer and smaller than body text, with an info symbol prefix, for side remarks.
    fun note(line: String) = layout.addView(TextView(this).apply {
        text = "ℹ $line"; setTextColor(c.onSurfaceDim); textSize = 11f
        setPadding(16, 2, 0, 2)
    })
    // Cyan bold labels for subsections within a head() section.
    fun subHead(title: String) = layout.addView(UiHelpers.ViewFactory.makeTextView(this@showAbout, title).apply {
        setTextColor(c.cyan); textSize = 12f
        setTypeface(Typeface.DEFAULT_BOLD)
        setPadding(0, 10, 0, 2)
    })

    // ── Title & credits ──────────────────────────────────────────────
    layout.addView(TextView(this).apply { text = "N0CALL APRS Client v$version"; setTextColor(c.accent); textSize = 20f; setTypeface(Typeface.DEFAULT_BOLD) })
    // Credit line shown under the title in the dim colour.
    layout.addView(TextView(this).apply { text = "Sam Example · N0CALL · Exampleton · www.aprs-client.example"; setTextColor(c.onSurfaceDim); textSize = 11f; setPadding(0, 2, 0, 8) })
    // Separates the title block from the first section.
    divider()

    // ── Navigation ───────────────────────────────────────────────────
    head("NAVIGATION")
    // All section text below is fixed strings and does not read live settings or state.
    body("All screens via the menu button (three lines, top right). Red dot = unread messages. Back button goes to previous screen. From the Map, back shows exit prompt.")
    indent("Map, Packets, Messages, Debug/Comms, Settings, Bulletins — main tabs")
    indent("Station section: Station Log, Watchlist")
    indent("Radio Connections: KISS TNC, Bluetooth TNC, BLE TNC, AGW, Audio DSP TNC")
    indent("Messaging: Email Gateway")
    indent("Tools: WX Stations, Offline Tiles, Objects Manager, Station Profiles, TX History, Stream Logs, Group Broadcast")
    indent("Logging: Track Log, QSO Log, Packet Rate")
    indent("Radio Tools: Propagation, ISS Passes, Sunrise/Sunset, Repeaters, Geo-Fence Alerts, DX Cluster, Load KML, Grid Square, Passcode Calc, SSID Reference")
    indent("Export: Station Export, Theme Schedule")

    // ── Connections ──────────────────────────────────────────────────
    head("CONNECTIONS")
    body("Six connection types active simultaneously. Beacons and message replies are routed to the interface the remote station was last heard on.")
    indent("APRS-IS — internet TCP. 9-minute watchdog, auto-reconnect")
    indent("KISS TNC — TCP host:port (Direwolf, TNC-Pi, SCS)")
    indent("Bluetooth SPP — pair first in Android settings (Kenwood, TinyTrak)")
    indent("BLE TNC — NUS service scan, no pairing (Mobilinkd TNC4/3/2)")
    indent("AGW — AGWPE binary protocol (Direwolf AGW mode)")
    indent("Audio DSP TNC — Bell 202 AFSK 1200 baud via phone mic/speaker")
    note("Quick Settings tiles: APRS Connect (toggle) and APRS Beacon (send now)")

    // ── Beaconing ────────────────────────────────────────────────────
    head("BEACONING")
    indent("Interval: Settings → Beacon Interval (seconds, 0 = off)")
    indent("GPS: FusedLocationProvider shares lock with Google Maps — instant if Maps running")
    indent("GPS Mode vs QTH Mode: setting in Settings. QTH = fixed coords, no GPS request")
    indent("Smart Beaconing: 10s tick, fast when moving, slow when stationary, immediate on course change")
    indent("Symbol picker: tap Pick next to symbol field to choose from common symbols visually")
    indent("Altitude: optional /A=NNNNN appended to beacon comment (Settings toggle)")
    indent("Battery %: optional %B in comment replaced with current level")
    indent("TX button on map HUD: send beacon now. Toast shows GPS or QTH source.")

    // ── Map ──────────────────────────────────────────────────────────
    head("MAP")
    subHead("HUD Toolbar")
    indent("+ / -: zoom  |  Home: pan to QTH  |  Fit: zoom to all stations")
    indent("TX: beacon now  |  Measure: tap two points (highlights when active)  |  Near Me: 15 nearest stations list")
    indent("Address search: Nominatim geocoder  |  Scale bar: bottom-right, auto km/mi")
    indent("Layer buttons highlight active tile (Map/OSM/Sat/Topo)")
    indent("Toggles highlight when on: Cluster, Labels, Trails, RPT, RNG, WX filter")
    subHead("Interactions")
    indent("Tap marker → Station Detail (no intermediate popup)")
    indent("Tap repeater marker → Repeater Detail (freq, CTCSS, distance, Log QSO, Share)")
    indent("Tap own home marker → My Station summary")
    indent("Long-press map → Drop Waypoint dialog showing distance and bearing from QTH")
    subHead("Station Detail")
    indent("Callsign, type, comment, position, distance, bearing, grid, speed/course, altitude, weather")
    indent("ISS Passes and Sunrise/Sunset: calculated for THAT station's QTH, not yours")
    indent("Copy All: copies all station info to clipboard in one tap")
    indent("Share: includes Google Maps link to station position")
    indent("Buttons: Weather History, Telemetry, Track, ISS, Sunrise, Copy, Share, Message")
    subHead("Offline Map Tiles")
    indent("Tiles cached automatically as you browse. Menu → Tools → Offline Tiles to pre-download")
    indent("Choose radius (10–75km) and zoom level (10–13). Cache capped at 50MB.")

    // ── Messages ─────────────────────────────────────────────────────
    head("MESSAGES")
    subHead("My Messages")
    indent("Thread list with unread badge. Tap to open bubble conversation.")
    indent("PENDING → ACKED → FAILED. Retry 5 × 30s.")
    indent("Replies sent via same interface the message was received on")
    indent("Notification: tap to open conversation. Reply inline from notification shade (no app needed)")
    indent("Position button: inserts GPS coords. Template button: pre-written messages")
    subHead("Email Gateway (☰ → Messaging → Email Gateway)")
    indent("SMTP forward of incoming messages. Gmail = App Password. Outlook/Yahoo/custom supported.")
    indent("Test Connection + Send Test buttons. Credentials not included in Station Profiles.")

    // ── Stations & Logging ───────────────────────────────────────────
    head("STATIONS & LOGGING")
    subHead("Station Log (☰ → Station → Station Log)")
    indent("All stations heard last 7 days. Sort by distance. Export CSV.")
    indent("Long-press → add to Watchlist")
    subHead("Watchlist (☰ → Station → Watchlist)")
    indent("Push notification when watched callsign is heard")
    subHead("Geo-Fence Alerts (☰ → Radio Tools → Geo-Fence Alerts)")
    indent("Define circular areas. Push notification when any station enters or exits.")
    indent("Optionally filter by callsign prefix. Enter and/or exit alerts selectable.")
    subHead("QSO Log (☰ → Logging → QSO Log)")
    indent("Contact diary. Export ADIF. Pre-filled from Repeater Detail or Station Detail.")
    subHead("Track Log (☰ → Logging → Track Log)")
    indent("GPS trail on map in real time while recording. Export GPX.")

    // ── Weather & Telemetry ──────────────────────────────────────────
    head("WEATHER & TELEMETRY")
    indent("WX Stations picker (☰ → Tools → WX Stations): all weather stations with temp/wind/humidity")
    indent("30-day history chart: Temperature, Wind, Humidity, Pressure, Rainfall. Sticky pan bar.")
    indent("Telemetry chart: shown in Station Detail when telemetry data available. 5 channels, period selector.")

    // ── Tools ────────────────────────────────────────────────────────
    head("OPERATING TOOLS")
    indent("ISS Passes: 5-day forecast for your QTH or any station's QTH (via Station Detail)")
    indent("Propagation: NOAA SFI, K-index, A-index, sunspot number")
    indent("DX Cluster: live TCP connection to DX Spider")
    indent("Repeaters: GB repeaters on map from RepeaterBook. Tap marker for detail (freq, CTCSS, Log QSO)")
    indent("Grid Square: Maidenhead encode/decode and distance between squares")
    indent("Passcode Calculator: type any callsign → instant APRS-IS passcode. Copy button.")
    indent("SSID Reference: table of conventional SSID meanings (0=home, 9=mobile, 11=phone, etc.)")
    indent("Offline Tiles: pre-download map tiles for offline use")
    indent("Objects Manager: create APRS objects, auto re-beacon every 10 min")
    indent("Crash Logs (☰ → Tools → Crash Logs): view, share, or delete crash reports in-app")

    // ── Key Settings ─────────────────────────────────────────────────
    head("KEY SETTINGS")
    indent("Server presets: tap Presets next to server field for regional APRS-IS servers")
    indent("Filter presets: Local/County/Region/Wide/Weather-only/Mobiles-only/Friend-tracking")
    indent("Extra Filter Clauses: raw APRS-IS filter syntax appended verbatim (e.g. t/w)")
    indent("Auto-clear stale stations: Off / 1h / 2h / 4h / 8h")
    indent("Include altitude: /A=NNNNN in beacon comment (requires GPS)")
    indent("Station Profiles save ALL settings including all the above")

    // ── UI Features ──────────────────────────────────────────────────
    head("UI FEATURES")
    indent("Connection quality dot: grey=off, red=connected/silent, amber=low traffic, green=active")
    indent("iGate stats in HUD badge: RX-iG and TX-iG counts shown when iGating active")
    indent("Theme toggle (☀/◑) in status bar: one tap switch between Dark and Light")
    indent("Night mode (☽) in status bar: dark theme + CARTO dark tiles + 15% brightness")
    indent("Station Log badge: (+N) in menu when new stations heard since last visit")
    indent("Packet source colour badges: blue=IS, green=KISS, purple=BT, teal=BLE, brown=AGW, orange=Audio")
    indent("Long-press any packet → full decoded packet detail (all AX.25 fields, raw string, Copy Raw)")

    // ── Troubleshooting ──────────────────────────────────────────────
    head("TROUBLESHOOTING")
    indent("Map goes blank: fixed in v1.2.0. If still blank, switch tab and back — stations reload.")
    indent("GPS timeout: open Google Maps first to warm GPS. App shares the lock via FusedLocationProvider.")
    indent("GPS Mode vs QTH: check Settings — if GPS Mode off, app uses fixed coordinates only.")
    indent("My Messages empty after restart: conversations now save synchronously. Check connection is active.")
    indent("Chart blank (weather/telemetry): close and reopen the popup.")
    indent("Not connecting: check internet, try alternate server, see ☰ → Debug → Comms tab")
    indent("BT TNC: pair in Android Bluetooth settings first; check SPP/serial mode")
    indent("Audio DSP TNC locks: fixed v1.2.0. stopRx() runs on background thread.")
    indent("Measure tool stuck: tap 📏 again — button highlights yellow when active.")
    indent("No track points: tap ⏺ Record first — GPS listener starts then, not automatically")
    indent("Battery: unrestricted mode required — Settings → Apps → N0CALL APRS → Battery → Unrestricted")
    indent("High battery: disable track recording when not in use; use Smart Beaconing")

    // ── Licence ───────────────────────────────────────────────────────
    head("LICENCE REQUIREMENT")
    body("Transmitting on APRS (beaconing, iGating, messaging) requires a valid amateur radio licence. In the UK this means a Full or Intermediate licence issued by Ofcom. Receive-only and APRS-IS internet features do not require a licence.")
    // The licence warning is added directly so it can be coloured red, unlike the body() text.
    layout.addView(UiHelpers.ViewFactory.makeTextView(this, "⚠ Ensure you are licensed before enabling beaconing or TX iGating.").apply {
        setTextColor(c.red)
        textSize = 11f
        setPadding(0, 2, 0, 8)
    })

    // ── Support ──────────────────────────────────────────────────────
    head("SUPPORT & CREDITS")
    body("www.aprs-client.example  ·  N0CALL  ·  Exampleton  ·  aprs.org  ·  aprs2.net")
    body("APRS protocol by Bob Bruninga WB4APR SK  ·  Tocall APZGJJ")
    note("Full PDF user manual available at www.aprs-client.example")

    // ── Scrollable button bar against background ─────────────────────
    val scroll = ScrollView(this).apply { addView(layout) }
    // The button row can be wider than the screen, so it scrolls sideways with its scrollbar
    // hidden.
    val btnScroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(c.surface)
    }
    val btnRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(12, 10, 12, 10)
    }
    // Builds one button and, as a side effect, appends it to btnRow with an 8 px right margin, so
    // buttons appear in call order. Both minWidth and minimumWidth are cleared because TextView
    // and View keep separate minimums, and a Button's default minimum would pad short labels. The
    // accent background gets accentText and any other background gets accent-coloured text. Clicks
    // go through onAboutButtonClick.
    fun actionButton(label: String, bgColor: Int = c.accent, action: () -> Unit) = Button(this).apply {
        text = label; textSize = 12f
        minWidth = 0
        minimumWidth = 0
        setBackgroundColor(bgColor)
        setTextColor(if (bgColor == c.accent) c.accentText else c.accent)
        setPadding(24, 8, 24, 8)
        setOnClickListener { onAboutButtonClick(action, it) }
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 0, 8, 0)
        btnRow.addView(this, params)
    }
    // Each link opens through an ACTION_VIEW intent, leaving the choice of app to the system.
    actionButton("🌐 Website") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aprs-client.example"))) }
    actionButton("🔒 Privacy Policy", c.chipBg) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aprs-client.example/aprs-privacy.htm"))) }
    actionButton("📖 APRS.org", c.chipBg) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://aprs.org"))) }
    actionButton("📡 APRS2.net", c.chipBg) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://aprs2.net"))) }
    // The row is attached only after every actionButton call has added its button.
    btnScroll.addView(btnRow)

    // ── Wrap scroll + button bar in a vertical container ─────────────
    val outerLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
        // Height 0 with weight 1 makes the text scroll take whatever height remains after the
        // divider and button bar. This keeps the buttons on screen however long the text is.
        addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // A 1-unit rule between the scrolling text and the button bar.
        View(this@showAbout).let { addView(it, UiHelpers.ViewFactory.makeLineParams(it, this@showAbout, ViewGroup.LayoutParams.MATCH_PARENT, 1)) }
        // The bar wraps its own height, so only the scroll above shrinks or grows.
        addView(btnScroll, this@showAbout.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // ── Fixed height (85% of the screen) so the weighted ScrollView can size itself ──
    val dialogView = android.widget.FrameLayout(this).apply {
        // The frame's height is screen-dependent. For example, a 2000 px tall display gives a 1700
        // px dialog body.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.85).toInt()
        )
        // outerLayout fills the fixed-height frame, which lets its weighted child resolve its
        // size.
        addView(outerLayout, this@showAbout.fp())
    }

    // The Close button has a null listener and simply dismisses the dialog.
    val dlg = AlertDialog.Builder(this)
        .setView(dialogView)
        .setPositiveButton("Close", null)
        .create()
    // The window background is set before show() so the dialog frame matches the content colour
    // from the first frame.
    dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))
    dlg.show()
    // Styling happens after show() because the button exists only then.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.let { UiHelpers.ViewFactory.styleDialogButton(it) }
}
// ── Status / quality ──────────────────────────────────────────────────────────

fun MainActivity.updateConnectionQuality() {
    // Reads current snapshot values, so the result reflects state at call time only.
    val connState   = vm.connectionState.value
    val rate        = PacketRateHistory.currentRate()
    // Connected and LoggedIn both count as connected for the dot colour. Every other state shows
    // grey.
    val isConnected = connState is ConnectionState.Connected || connState is ConnectionState.LoggedIn
    // Checks run top-down, and the first match wins. For example, a connected link with a rate of
    // 2.0 gets orange, while 0 gets red.
    val qualityColor = when {
        !isConnected        -> c.onSurfaceDim   // grey  — off
        rate <= 0f          -> c.red             // red   — connected but silent
        rate < 3f           -> c.orange          // amber — low traffic
        else                -> c.green           // green — active
    }
    // Bar fill approximation using characters
    val bars = when {
        // Uses the same rate with finer thresholds than the colour. A rate of 2.0 falls in the
        // under-5 band and shows two filled dots; 30 or more fills all five.
        rate <= 0f  -> "○○○○○"
        rate < 1f   -> "●○○○○"
        rate < 5f   -> "●●○○○"
        rate < 15f  -> "●●●○○"
        rate < 30f  -> "●●●●○"
        else        -> "●●●●●"
    }
    // iGate stats
    val (rxCount, txCount) = vm.getIgateStats()
    // Each count appears only when positive, each with two leading spaces, so with no iGate
    // traffic the badge text gets nothing extra.
    val igText = buildString {
        if (rxCount > 0) append("  RX-iG:$rxCount")
        if (txCount > 0) append("  TX-iG:$txCount")
    }

    // The values above are computed on the calling thread; only the view updates are posted to the
    // UI thread.
    runOnUiThread { applyConnectionQuality(this, qualityColor, bars, igText) }
}

/**
 * The init checks let this run before the status views exist without touching an uninitialised
 * lateinit property. A sample badge reads "12 stn  ●●○○○  RX-iG:3".
 */
fun applyConnectionQuality(activity: MainActivity, qualityColor: Int, bars: String, igText: String) {
    if (activity.isQualityDotInit()) activity.qualityDot.setTextColor(qualityColor)
    if (activity.isCountBadgeInit()) {
        // The station count is read here, at apply time, not when the bars were computed.
        val stationCount = activity.vm.stationMap.value.size
        activity.countBadge.text = "$stationCount stn  $bars$igText"
    }
}

/**
 * Puts a dot on the menu button when anything is unread, because the message screens are reached
 * through that menu.
 */
fun MainActivity.updateMsgTabLabel() {
    // The menu button may not be created yet, so nothing is updated until it is.
    if (!isMenuBtnInit()) return
    // Either unread direct messages or unread bulletins turn the dot on.
    val dot = unreadMessages > 0 || BulletinStore.unreadCount > 0
    menuBtn.text = if (dot) "☰ ●" else "☰"   // red dot on menu when unread
    menuBtn.setTextColor(if (dot) c.red else c.accent)
}

// ── Widget ────────────────────────────────────────────────────────────────────

fun MainActivity.updateWidget(force: Boolean = false) {
    // Throttle — only update every 30 seconds unless forced
    val now = System.currentTimeMillis()
    // Skips the update unless forced or 30 s have passed. For example, a last update at 100000 ms
    // and a call at 120000 ms differ by 20000, so the call returns early.
    if (!force && now - lastWidgetUpdate < 30_000) return
    // The timestamp is stored before any work, so the throttle window starts even if a step below
    // throws.
    lastWidgetUpdate = now

    // All inputs are read once here as snapshots and used for the whole push.
    val connState = vm.connectionState.value
    val settings  = getSettingsValue(this)
    val stations  = vm.stationMap.value

    // Last heard station from HeardLog — most recent entry
    val lastHeard = HeardLog.getAll(HeardLog.SortBy.LAST_HEARD).firstOrNull()
    // With nothing heard yet, the call, time and distance all become empty strings.
    val lastHeardCall = lastHeard?.callsign ?: ""
    // Formats the entry's last-heard value with the shared HH:mm:ss formatter in the device's
    // zone.
    val lastHeardTime = if (lastHeard != null) widgetTimeFmt.format(lastHeard.lastHeard) else ""
    val heardLat = lastHeard?.lastLat
    val heardLon = lastHeard?.lastLon
    // Distance and bearing are built only when the entry has both coordinates.
    val lastHeardDist = if (heardLat != null && heardLon != null) {
        // Measured from the filter centre in settings, not from the GPS fix used for the grid
        // below.
        val distKm = AprsParser.distanceKm(
            settings.filter.centerLat, settings.filter.centerLon,
            heardLat, heardLon)
        val bearing = AprsParser.bearingDeg(
            settings.filter.centerLat, settings.filter.centerLon,
            heardLat, heardLon).toInt()
        // Kilometres are converted with 0.621371 when the unit is miles, and the bearing is
        // truncated by toInt. For example, 10 km at 123.9° shows as "6.2 mi 123°".
        if (settings.distanceUnit == com.zenvalin.aprsclient.data.DistanceUnit.MILES)
            "${"%.1f".format(distKm * 0.621371)} mi $bearing°"
        else
            "${"%.1f".format(distKm)} km $bearing°"
    } else ""

    // GPS — use last known fix, fall back to filter centre or SharedPreferences
    val wLat = lastKnownLat ?: settings.filter.centerLat.takeIf { it != 0.0 }
        ?: getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getFloat("lat", Float.NaN).takeIf { !it.isNaN() }?.toDouble()
    // Longitude runs its own fallback chain, separately from latitude. The chain takes the live
    // fix first, then the filter centre unless it is exactly 0.0, then a stored float whose NaN
    // default marks the value as absent.
    val wLon = lastKnownLon ?: settings.filter.centerLon.takeIf { it != 0.0 }
        ?: getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getFloat("lon", Float.NaN).takeIf { !it.isNaN() }?.toDouble()

    // Grid square
    val gridRef = if (wLat != null && wLon != null) MaidenheadGrid.toGrid(wLat, wLon) else "------"

    // Unread messages count
    val unread = vm.messages.value.count { !it.isOwn && it.forMe && it.status == MessageStatus.RECEIVED }

    // Connected or LoggedIn both count as connected
    val serverOk = connState is com.zenvalin.aprsclient.data.ConnectionState.LoggedIn ||
                   connState is com.zenvalin.aprsclient.data.ConnectionState.Connected

    // Sends one snapshot of everything gathered above. The grid shows dashes when either
    // coordinate could not be found.
    AprsWidget.push(
        context        = this,
        connected      = serverOk,
        callsign       = settings.fullCallsign(),
        gpsLat         = wLat,
        gpsLon         = wLon,
        gridRef        = gridRef,
        lastBeacon     = lastBeaconTime,
        stationCount   = stations.size,
        unreadMsgs     = unread,
        lastHeardCall  = lastHeardCall,
        lastHeardTime  = lastHeardTime,
        lastHeardDist  = lastHeardDist)
}

/** The click of an About action button: runs the button's action. */
fun onAboutButtonClick(action: () -> Unit, v: View) = action()
