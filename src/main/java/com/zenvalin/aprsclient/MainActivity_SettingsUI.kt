/*
 * Builds the Settings tab as a scrolling column of titled sections. Small helpers each add their
 * widget to a parent and return the EditText, Switch or row that onSaveSettingsClick later reads.
 * Toggle, check and chip choices live in kotlin.jvm.internal.Ref holders that the click handlers
 * write and Save reads, so for those the views themselves are never queried. Save copies the
 * latest settings with every field from the form, stores the copy, passes it on to the service and
 * the map, and restarts a live session whose login changed. The connection toggle, the filter
 * presets, status Send and Clear Tile Cache act at once, without Save.
 */
package com.zenvalin.aprsclient

import android.graphics.Typeface
import android.os.Handler
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AppTheme
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.TempUnit
import com.zenvalin.aprsclient.data.TileCache
import com.zenvalin.aprsclient.data.aprsPasscode
import com.zenvalin.aprsclient.data.fullCallsign
import com.zenvalin.aprsclient.data.loginString
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// ── Settings tab ──────────────────────────────────────────────────────────────

/**
 * The Settings tab (tab 4), built from the current settings each time it opens and again whenever the
 * settings change while it is shown (applyTheme). Edits stay in the form until Save; the connection
 * toggle, the server and filter presets and Clear Tile Cache act at once.
 */
fun MainActivity.buildSettings(): View {
    // Captured because inside the apply blocks and listeners below `this` is the widget, while the
    // handlers need the activity.
    val activity = this
    // A snapshot taken at build time that only prefills the inputs; Save reads vm.settings again,
    // so later changes to fields not on this form are kept.
    val s = vm.settings.value
    val root = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
        setBackgroundColor(c.background); setPadding(0, 0, 0, 24)
    }

    // Header with the connection toggle: the status bar's connect button is hidden.
    val header = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply {
        setBackgroundColor(c.surface); setPadding(20, 12, 20, 12); gravity = Gravity.CENTER_VERTICAL
    }
    header.addView(label("⚙ Settings").apply { textSize = 16f; typeface = Typeface.DEFAULT_BOLD },
        LinearLayout.LayoutParams(0, WRAP, 1f))
    val state = vm.connectionState.value
    // Starts from the connection state at build time and is flipped by the header button. Save
    // reads it to decide whether a restart is needed.
    val connected = Ref.BooleanRef().apply {
        element = state is ConnectionState.Connected || state is ConnectionState.LoggedIn
    }
    // The button flips `connected` first and then calls onConnectClick, which decides from the
    // live connection state rather than from the flag.
    header.addView(toggleButton(connected, "⏹ Disconnect", "▶ Connect") { onConnectClick(activity) })
    root.addView(header, lp(MATCH, WRAP))

    // ── Station ───────────────────────────────────────────────────────────────
    section(root, "STATION")
    val callsignInput = field(root, "Callsign", s.myCallsign,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    // Save keeps the current SSID when this text does not parse as an Int.
    val ssidInput = field(root, "SSID (0-15)", s.ssid.toString(), InputType.TYPE_CLASS_NUMBER)
    val passcodeRow = row(root)
    // The passcode is kept as text; a blank field is saved as "-1".
    val passcodeInput = field(passcodeRow, "Passcode (-1 = from callsign)", s.passcode,
        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED, weight = 1f)
    // Computes from the callsign as currently typed, not the saved one, so Calc works before Save.
    smallButton(passcodeRow, "Calc") {
        passcodeInput.setText(aprsPasscode(callsignInput.readCallsign()).toString())
    }

    // ── APRS-IS server ────────────────────────────────────────────────────────
    section(root, "APRS-IS SERVER")
    val serverRow = row(root)
    val serverInput = field(serverRow, "Server", s.server, weight = 1f)
    smallButton(serverRow, "Presets") { showServerProfiles() }
    val portInput = field(root, "Port", s.port.toString(), InputType.TYPE_CLASS_NUMBER)
    // toggleRow flips this holder on each click, and Save copies its element into the settings.
    val connectOnStart = Ref.BooleanRef().apply { element = s.connectOnStart }
    toggleRow(root, "Connect on start", connectOnStart)
    val autoReconnect = Ref.BooleanRef().apply { element = s.autoReconnectOnNetworkChange }
    // The handler reference only copies the CheckBox state into the holder; checkRow passes the
    // holder along with the button and the new state.
    checkRow(root, "Reconnect when the network changes", autoReconnect, ::onAutoReconnectChanged)

    // ── Filter ────────────────────────────────────────────────────────────────
    section(root, "FILTER")
    val rangeInput = field(root, "Range (km)", s.filter.rangeKm.toString(), InputType.TYPE_CLASS_NUMBER)
    // Shared by latitude, longitude and the temperature alert, all of which may be negative or
    // fractional.
    val signedDecimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
        InputType.TYPE_NUMBER_FLAG_SIGNED
    val latInput = field(root, "Centre latitude", s.filter.centerLat.toString(), signedDecimal)
    val lonInput = field(root, "Centre longitude", s.filter.centerLon.toString(), signedDecimal)
    val filterUseGps = Ref.BooleanRef().apply { element = s.filterUseGps }
    toggleRow(root, "Centre from GPS (on Save)", filterUseGps)
    // A preset applies and saves at once; the panel is then rebuilt with its values.
    tv("Presets").apply { textSize = 11f; setPadding(20, 8, 20, 4) }.also { root.addView(it) }
    // Holds the name of the preset whose range and extra clauses both equal the saved ones. If
    // only the range matches, or nothing does, it stays null and no chip is lit.
    val presetRef = Ref.ObjectRef<String?>().apply {
        element = FilterPreset.ALL.find { it.rangeKm == s.filter.rangeKm && it.extra == s.customFilterExtra }?.name
    }
    val presetRow = chipRow(root)
    for (preset in FilterPreset.ALL) {
        // Only the chip whose name equals presetRef is painted as chosen at build time; the click
        // handler repaints the row after that.
        chip(presetRow, preset.name, preset.name == presetRef.element) { onPresetClick(presetRef, preset, it) }
    }
    val msgFilterOnly = Ref.BooleanRef().apply { element = s.msgFilterOnly }
    toggleRow(root, "Messages to me (t/m)", msgFilterOnly)
    val extraInput = field(root, "Extra filter clauses (e.g. t/w)", s.customFilterExtra)

    // ── Beacon ────────────────────────────────────────────────────────────────
    section(root, "BEACON")
    // Save passes this value to startBeaconing, so a new interval takes effect without
    // reconnecting.
    val intervalInput = field(root, "Beacon interval (seconds, 0 = off)", s.beaconIntervalSecs.toString(),
        InputType.TYPE_CLASS_NUMBER)
    // A Switch rather than a Ref holder; Save reads isChecked straight from the returned widget.
    val gpsSwitch = switchRow(root, "GPS mode (off = fixed QTH)", s.beaconUseGps)
    val smartSwitch = switchRow(root, "Smart beaconing", s.smartBeaconing)
    val followGps = Ref.BooleanRef().apply { element = s.followGps }
    toggleRow(root, "Map follows GPS", followGps)
    val symbolRow = row(root)
    // Shown as table followed by code, the same order in which Save splits the text back apart.
    val symbolInput = field(symbolRow, "Symbol (table + code, e.g. />)", s.beaconSymbolTable + s.beaconSymbol,
        weight = 1f)
    // The picker reports code and table in that order, and they are written back as table + code
    // to match the field's format.
    smallButton(symbolRow, "Pick") { showSymbolPicker { code, table -> symbolInput.setText(table + code) } }
    val commentInput = field(root, "Comment", s.beaconComment)
    val pathInput = field(root, "RF path", s.rfBeaconPath)
    // The status text is kept with the settings and sent as a status report on Send.
    val statusRow = row(root)
    val statusInput = field(statusRow, "Status text", s.statusText, weight = 1f)
    // Send stores only statusText, on a copy of the latest settings, and leaves the form's other
    // unsaved edits untouched.
    smallButton(statusRow, "Send") {
        vm.saveSettings(vm.settings.value.copy(statusText = statusInput.textOf()))
        vm.sendStatus(statusInput.textOf())
    }
    val includeBattery = Ref.BooleanRef().apply { element = s.includeBatteryInBeacon }
    checkRow(root, "Battery % in beacon", includeBattery, ::onIncludeBatteryChanged)
    val includeAltitude = Ref.BooleanRef().apply { element = s.includeAltitude }
    checkRow(root, "Altitude (/A=) in beacon", includeAltitude, ::onIncludeAltitudeChanged)
    val symbolBySsid = Ref.BooleanRef().apply { element = s.symbolBySsid }
    checkRow(root, "Symbol by SSID", symbolBySsid, ::onSymBySsidChanged)

    // ── iGate ─────────────────────────────────────────────────────────────────
    section(root, "IGATE")
    val igateSwitch = switchRow(root, "RX iGate (RF → APRS-IS)", s.igateEnabled)
    val txIgateSwitch = switchRow(root, "TX iGate (APRS-IS → RF)", s.txIgateEnabled)
    val txIgateMessages = Ref.BooleanRef().apply { element = s.txIgateMessages }
    toggleRow(root, "TX iGate: messages", txIgateMessages)
    val txIgatePositions = Ref.BooleanRef().apply { element = s.txIgatePositions }
    toggleRow(root, "TX iGate: positions", txIgatePositions)

    // ── Alerts ────────────────────────────────────────────────────────────────
    section(root, "ALERTS")
    val audioAlert = Ref.BooleanRef().apply { element = s.audioAlertOnMessage }
    toggleRow(root, "Sound on new message", audioAlert)
    val autoBeaconOnMsg = Ref.BooleanRef().apply { element = s.autoBeaconOnMessage }
    toggleRow(root, "Beacon when a message arrives", autoBeaconOnMsg)
    val keywordsInput = field(root, "Bulletin alert keywords (comma separated)", s.bulletinAlertKeywords)
    // 0 mph and -999 °F mean "no alert" to the service.
    val windAlertOn = Ref.BooleanRef().apply { element = s.wxAlertWindMph > 0 }
    val windRow = row(root)
    val windInput = field(windRow, "WX alert: wind above (mph)",
        if (s.wxAlertWindMph > 0) s.wxAlertWindMph.toString() else "", InputType.TYPE_CLASS_NUMBER, weight = 1f)
    // No callback is attached. Save reads the flag, and while it is OFF it saves 0 whatever the
    // field holds.
    windRow.addView(toggleButton(windAlertOn, "ON", "OFF"))
    // -999 is the stored "off" value, so any higher threshold starts the toggle ON and fills the
    // field.
    val tempAlertOn = Ref.BooleanRef().apply { element = s.wxAlertTempLowF > -999 }
    val tempRow = row(root)
    val tempLowInput = field(tempRow, "WX alert: temperature below (°F)",
        if (s.wxAlertTempLowF > -999) s.wxAlertTempLowF.toString() else "", signedDecimal, weight = 1f)
    tempRow.addView(toggleButton(tempAlertOn, "ON", "OFF"))

    // ── Data ──────────────────────────────────────────────────────────────────
    section(root, "DATA")
    tv("Auto-clear stale stations").apply { textSize = 11f; setPadding(20, 4, 20, 4) }.also { root.addView(it) }
    // The chosen number of hours. A stored value outside 0, 1, 2, 4 and 8 lights no chip until one
    // is tapped.
    val autoClearHours = Ref.IntRef().apply { element = s.autoClearHours }
    val clearRow = chipRow(root)
    for (hours in listOf(0, 1, 2, 4, 8)) {
        chip(clearRow, if (hours == 0) "Off" else "${hours}h", hours == autoClearHours.element) { v ->
            autoClearHours.element = hours
            // Repaints the whole row so that only the tapped chip shows as chosen.
            markChip(v)
        }
    }
    val streamRecording = Ref.BooleanRef().apply { element = s.streamRecording }
    toggleRow(root, "Record the raw stream to file", streamRecording)
    val clearCacheRow = row(root)
    // Clears at once, with no confirmation and no need for Save.
    smallButton(clearCacheRow, "🗑 Clear Tile Cache") { onClearTileCacheClick(activity, it) }

    // ── Display ───────────────────────────────────────────────────────────────
    section(root, "DISPLAY")
    // Set by any display chip tap, even one that re-picks the current value. Save re-themes only
    // when it is set.
    val displayChanged = Ref.BooleanRef()
    // Typed Any? so that one optionChips helper can serve every enum; Save casts the value back
    // with `as?` and falls back to the current setting.
    val distanceUnit = Ref.ObjectRef<Any?>().apply { element = s.distanceUnit }
    optionChips(root, distanceUnit, displayChanged, mapOf("km" to DistanceUnit.KM, "miles" to DistanceUnit.MILES))
    val tempUnit = Ref.ObjectRef<Any?>().apply { element = s.tempUnit }
    optionChips(root, tempUnit, displayChanged, mapOf("°C" to TempUnit.CELSIUS, "°F" to TempUnit.FAHRENHEIT))
    val theme = Ref.ObjectRef<Any?>().apply { element = s.theme }
    optionChips(root, theme, displayChanged, mapOf("🌙 Dark" to AppTheme.DARK, "☀ Light" to AppTheme.LIGHT))

    // ── TNC ───────────────────────────────────────────────────────────────────
    section(root, "TNC")
    val btTncKiss = Ref.BooleanRef().apply { element = s.btTncKissMode }
    // The same toggle as the other rows, but labelled KISS when on and Text when off.
    toggleRow(root, "Bluetooth TNC mode", btTncKiss, "KISS", "Text")

    // ── Save ──────────────────────────────────────────────────────────────────
    root.addView(Button(this).apply {
        text = "💾 Save Settings"; textSize = 14f
        setBackgroundColor(c.accent); setTextColor(c.accentText)
        setOnClickListener {
            // Passes every input and holder by reference, along with `connected` and the clicked
            // view `it`.
            onSaveSettingsClick(
                callsignInput, activity, ssidInput, passcodeInput, intervalInput, commentInput, symbolInput,
                pathInput, connectOnStart, followGps, filterUseGps, igateSwitch, gpsSwitch, smartSwitch,
                txIgateSwitch, serverInput, portInput, rangeInput, latInput, distanceUnit, tempUnit, lonInput,
                msgFilterOnly, txIgateMessages, txIgatePositions, audioAlert, autoBeaconOnMsg, theme,
                streamRecording, extraInput, keywordsInput, includeBattery, includeAltitude, symbolBySsid,
                autoReconnect, windInput, windAlertOn, tempAlertOn, displayChanged, autoClearHours, btTncKiss,
                connected, tempLowInput, it
            )
        }
    }, lp(MATCH, WRAP).apply { setMargins(20, 24, 20, 8) })

    // The column is wrapped in a ScrollView so the long form can scroll on small screens.
    return ScrollView(this).apply { setBackgroundColor(c.background); addView(root) }
}

// ── Handlers (also named by the listener classes) ────────────────────────────

/**
 * Save: reads every input into a copy of the current settings, saves it, hands it to the running
 * service and the map, and restarts beaconing at the saved interval. A live session whose login
 * (callsign, passcode, filter, server, port) changed is restarted, as applying a profile does. An
 * invalid callsign saves nothing.
 */
fun onSaveSettingsClick(
    callsignInput: EditText, activity: MainActivity, ssidInput: EditText, passcodeInput: EditText,
    intervalInput: EditText, commentInput: EditText, symbolInput: EditText, pathInput: EditText,
    connectOnStart: Ref.BooleanRef, followGps: Ref.BooleanRef, filterUseGps: Ref.BooleanRef,
    igateSwitch: Switch, gpsSwitch: Switch, smartSwitch: Switch, txIgateSwitch: Switch,
    serverInput: EditText, portInput: EditText, rangeInput: EditText, latInput: EditText,
    distanceUnit: Ref.ObjectRef<*>, tempUnit: Ref.ObjectRef<*>, lonInput: EditText,
    msgFilterOnly: Ref.BooleanRef, txIgateMessages: Ref.BooleanRef, txIgatePositions: Ref.BooleanRef,
    audioAlert: Ref.BooleanRef, autoBeaconOnMsg: Ref.BooleanRef, theme: Ref.ObjectRef<*>,
    streamRecording: Ref.BooleanRef, extraInput: EditText, keywordsInput: EditText,
    includeBattery: Ref.BooleanRef, includeAltitude: Ref.BooleanRef, symbolBySsid: Ref.BooleanRef,
    autoReconnect: Ref.BooleanRef, windInput: EditText, windAlertOn: Ref.BooleanRef,
    tempAlertOn: Ref.BooleanRef, displayChanged: Ref.BooleanRef, autoClearHours: Ref.IntRef,
    btTncKiss: Ref.BooleanRef, connected: Ref.BooleanRef, tempLowInput: EditText, v: View
) {
    val call = callsignInput.readCallsign()
    // A base callsign: 3 to 6 letters and digits with at least one digit; the SSID has its own field.
    if (!call.matches(Regex("(?=.*[0-9])[A-Z0-9]{3,6}"))) {
        // For example, W1AW passes; ABCDEF fails because it has no digit; W1AW-7 fails because the
        // hyphen is not in the allowed class.
        Toast.makeText(activity, "Invalid callsign", Toast.LENGTH_SHORT).show()
        return
    }
    // Read fresh at click time, so changes made since the tab was built, such as a preset tap,
    // form the base of the copy.
    val s = activity.vm.settings.value
    // An empty or unreadable number keeps the current value.
    val symbol = symbolInput.textOf()
    // Each numeric field falls back to its current value when unparsable; for example, port "abc"
    // keeps s.port. The symbol text "/>" splits into table "/" and code ">". A wind alert that is
    // ON with blank text saves 0, and a temperature alert with blank or unparsable text saves
    // -999; both mean no alert.
    val updated = s.copy(
        myCallsign = call,
        ssid = ssidInput.textOf().toIntOrNull() ?: s.ssid,
        passcode = passcodeInput.textOf().ifBlank { "-1" },
        server = serverInput.textOf().ifBlank { s.server },
        port = portInput.textOf().toIntOrNull() ?: s.port,
        filter = s.filter.copy(
            rangeKm = rangeInput.textOf().toIntOrNull() ?: s.filter.rangeKm,
            centerLat = latInput.textOf().toDoubleOrNull() ?: s.filter.centerLat,
            centerLon = lonInput.textOf().toDoubleOrNull() ?: s.filter.centerLon
        ),
        filterUseGps = filterUseGps.element,
        msgFilterOnly = msgFilterOnly.element,
        customFilterExtra = extraInput.textOf(),
        connectOnStart = connectOnStart.element,
        autoReconnectOnNetworkChange = autoReconnect.element,
        beaconIntervalSecs = intervalInput.textOf().toIntOrNull() ?: s.beaconIntervalSecs,
        beaconUseGps = gpsSwitch.isChecked,
        smartBeaconing = smartSwitch.isChecked,
        followGps = followGps.element,
        // "/>" is table "/" and code ">"; a single character is the code in the current table.
        beaconSymbolTable = if (symbol.length >= 2) symbol.substring(0, 1) else s.beaconSymbolTable,
        beaconSymbol = if (symbol.length >= 2) symbol.substring(1, 2) else symbol.ifEmpty { s.beaconSymbol },
        beaconComment = commentInput.textOf(),
        rfBeaconPath = pathInput.textOf(),
        includeBatteryInBeacon = includeBattery.element,
        includeAltitude = includeAltitude.element,
        symbolBySsid = symbolBySsid.element,
        igateEnabled = igateSwitch.isChecked,
        txIgateEnabled = txIgateSwitch.isChecked,
        txIgateMessages = txIgateMessages.element,
        txIgatePositions = txIgatePositions.element,
        audioAlertOnMessage = audioAlert.element,
        autoBeaconOnMessage = autoBeaconOnMsg.element,
        bulletinAlertKeywords = keywordsInput.textOf(),
        wxAlertWindMph = if (windAlertOn.element) windInput.textOf().toIntOrNull() ?: 0 else 0,
        wxAlertTempLowF = if (tempAlertOn.element) tempLowInput.textOf().toIntOrNull() ?: -999 else -999,
        autoClearHours = autoClearHours.element,
        streamRecording = streamRecording.element,
        distanceUnit = distanceUnit.element as? DistanceUnit ?: s.distanceUnit,
        tempUnit = tempUnit.element as? TempUnit ?: s.tempUnit,
        theme = theme.element as? AppTheme ?: s.theme,
        btTncKissMode = btTncKiss.element
    )
    // The new copy is compared with the settings before Save; server and port are checked apart
    // from loginString.
    val loginChanged = updated.loginString() != s.loginString() ||
        updated.server != s.server || updated.port != s.port
    // The steps run in order in one coroutine on the lifecycle scope, so they stop if the activity
    // is destroyed before they finish.
    activity.lifecycleScope.launch {
        activity.vm.updateSettings(updated)
        activity.vm.updateServiceSettings(updated)
        // Beaconing is restarted with the saved interval on every Save, even when the interval did
        // not change.
        activity.vm.startBeaconing(updated.beaconIntervalSecs)
        notifyMapFilterChanged(activity, updated.filter, updated)
        // The global palette is swapped for the new theme before applyTheme, so the rebuilt views
        // pick up the new colours.
        if (displayChanged.element) { c = Themes.get(updated.theme); activity.applyTheme() }
        if (updated.filterUseGps) activity.updateFilterCentreFromGps(updated)
        Toast.makeText(activity, "✓ Settings saved", Toast.LENGTH_SHORT).show()
        AppLogger.i("Settings", "Saved: ${updated.fullCallsign()} ${updated.server}:${updated.port}")
        // The new login takes effect on a fresh session: disconnect now, connect 1.5 s later.
        if (connected.element && loginChanged) {
            // Restarts only a session that the header toggle shows as live; a disconnected session
            // just keeps the new settings for its next connect.
            activity.vm.disconnect()
            Handler(activity.mainLooper).postDelayed({ activity.vm.connect() }, 1500)
        }
    }
}

/** The connection toggle: disconnects a live session, otherwise connects. */
fun onConnectClick(activity: MainActivity) {
    // Every state other than Connected and LoggedIn, for example a connection still in progress,
    // leads to connect().
    val state = activity.vm.connectionState.value
    if (state !is ConnectionState.Connected && state !is ConnectionState.LoggedIn) {
        activity.vm.connect()
    } else {
        activity.vm.disconnect()
    }
}

/** Moves the map's home marker and filter circle to the given filter. */
fun notifyMapFilterChanged(activity: MainActivity, filter: AprsFilter, settings: AppSettings) {
    // Posted to the WebView's queue; the filter centre, callsign, symbol and range are written
    // into one script that sets both the home marker and the filter circle.
    activity.webView.post {
        activity.webView.evaluateJavascript(
            "setHome(${filter.centerLat},${filter.centerLon},'${settings.fullCallsign()}','${settings.beaconSymbol}'); " +
            "setFilterCircle(${filter.centerLat},${filter.centerLon},${filter.rangeKm});", null
        )
    }
}

/**
 * Clears the tile cache immediately and shows a toast.
 */
fun onClearTileCacheClick(activity: MainActivity, v: View) {
    TileCache.clear()
    Toast.makeText(activity, "Tile cache cleared", Toast.LENGTH_SHORT).show()
}

/**
 * The four handlers share the (Ref.BooleanRef, CompoundButton, Boolean) shape that checkRow
 * expects, and each only copies the new state into the holder that Save reads.
 */
fun onIncludeBatteryChanged(flag: Ref.BooleanRef, bv: CompoundButton, checked: Boolean) { flag.element = checked }
fun onIncludeAltitudeChanged(flag: Ref.BooleanRef, bv: CompoundButton, checked: Boolean) { flag.element = checked }
fun onSymBySsidChanged(flag: Ref.BooleanRef, bv: CompoundButton, checked: Boolean) { flag.element = checked }
fun onAutoReconnectChanged(flag: Ref.BooleanRef, bv: CompoundButton, checked: Boolean) { flag.element = checked }

/** A two-state button: flips the flag, shows the matching label and colour, then calls back. */
fun onToggleButtonClick(
    flag: Ref.BooleanRef, button: Button, onText: String, offText: String,
    activity: MainActivity, onToggled: (Boolean) -> Unit, v: View
) {
    // The flag is flipped first, so both the repaint and the callback see the new state. For
    // example, a button showing OFF becomes ON and onToggled receives true.
    flag.element = !flag.element
    paintToggle(button, flag.element, onText, offText)
    onToggled(flag.element)
}

/**
 * A filter preset chip: sets the preset's range and extra clauses, saves them, hands them to the
 * service and the map at once and marks the chip.
 */
fun onPresetClick(ref: Ref.ObjectRef<String?>, preset: FilterPreset, v: View) {
    // Relies on the chip having been created with the activity as its context, as chip() does.
    val activity = v.context as MainActivity
    ref.element = preset.name
    markChip(v)
    val s = activity.vm.settings.value
    val updated = s.copy(filter = s.filter.copy(rangeKm = preset.rangeKm), customFilterExtra = preset.extra)
    // The store write runs in a coroutine, while the service and the map get the same copy
    // straight away without waiting for it.
    activity.lifecycleScope.launch { activity.vm.updateSettings(updated) }
    activity.vm.updateServiceSettings(updated)
    notifyMapFilterChanged(activity, updated.filter, updated)
    Toast.makeText(activity, "Filter preset ${preset.name}: ${preset.rangeKm} km", Toast.LENGTH_SHORT).show()
}

/** An option chip of a group (units, theme): stores its value, marks the group changed and the chip. */
fun onOptionChipClick(ref: Ref.ObjectRef<Any?>, key: String, flag: Ref.BooleanRef, options: Map<String, Any?>, v: View) {
    // Stores the mapped value, for example "miles" → DistanceUnit.MILES.
    ref.element = options[key]
    // Marks the display as changed even when the same value is picked again.
    flag.element = true
    markChip(v)
}

// ── View helpers of this screen ───────────────────────────────────────────────

private fun paintToggle(b: Button, on: Boolean, onText: String, offText: String) {
    // The label and the colours both follow the state, so the button always shows what the flag
    // holds.
    b.text = if (on) onText else offText
    b.setBackgroundColor(if (on) c.chipActive else c.chipBg)
    b.setTextColor(if (on) c.chipActiveText else c.onSurface)
}

/**
 * Any view gets the background, but only a TextView gets the text colour.
 */
private fun paintChip(v: View, on: Boolean) {
    v.setBackgroundColor(if (on) c.chipActive else c.chipBg)
    (v as? TextView)?.setTextColor(if (on) c.chipActiveText else c.onSurface)
}

// Marks v as the chosen chip of its row.
private fun markChip(v: View) {
    // A view without a ViewGroup parent is left unpainted. Every chip in the row is cleared and
    // then the tapped one is lit, so a row shows at most one chosen chip.
    val row = v.parent as? ViewGroup ?: return
    for (i in 0 until row.childCount) paintChip(row.getChildAt(i), false)
    paintChip(v, true)
}

private fun MainActivity.section(parent: LinearLayout, title: String) {
    tv(title).apply { textSize = 10f; typeface = Typeface.DEFAULT_BOLD; setPadding(20, 20, 20, 4) }
        .also { parent.addView(it) }
}

/**
 * A horizontal row with 20 px side padding, added at full width to the column.
 */
private fun MainActivity.row(parent: LinearLayout): LinearLayout =
    createOrientedLayout(this, LinearLayout.HORIZONTAL).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(20, 0, 20, 0)
    }.also { parent.addView(it, lp(MATCH, WRAP)) }

// A labelled input; in a row it takes the given weight of the width.
private fun MainActivity.field(
    parent: LinearLayout, hint: String, value: String,
    type: Int = InputType.TYPE_CLASS_TEXT, weight: Float = 0f
): EditText {
    // A small hint label sits above the input in its own vertical box.
    val box = createOrientedLayout(this, LinearLayout.VERTICAL)
    box.addView(tv(hint).apply { textSize = 10f })
    val input = EditText(this).apply {
        setText(value); textSize = 13f; inputType = type; isSingleLine = true
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg); setPadding(16, 10, 16, 10)
    }
    box.addView(input, lp(MATCH, WRAP))
    // With a weight the box shares the row's width and keeps an 8 px right margin for the button
    // beside it; without one it fills the column with 20 px side margins.
    if (weight > 0f) parent.addView(box, LinearLayout.LayoutParams(0, WRAP, weight).apply { setMargins(0, 0, 8, 8) })
    else parent.addView(box, lp(MATCH, WRAP).apply { setMargins(20, 0, 20, 8) })
    return input
}

/**
 * Both minimum widths are zeroed so short labels like "Calc" are not stretched to the platform's
 * default button width.
 */
private fun MainActivity.smallButton(parent: LinearLayout, text: String, action: (View) -> Unit): Button =
    Button(this).apply {
        this.text = text; textSize = 11f; minWidth = 0; minimumWidth = 0
        setBackgroundColor(c.chipBg); setTextColor(c.accent); setPadding(16, 4, 16, 4)
        setOnClickListener { action(it) }
    }.also { parent.addView(it, lp(WRAP, WRAP)) }

/**
 * Painted from the flag when created; the default callback does nothing, so toggles without an
 * action only change the flag.
 */
private fun MainActivity.toggleButton(
    flag: Ref.BooleanRef, onText: String, offText: String, onToggled: (Boolean) -> Unit = {}
): Button {
    val activity = this
    return Button(this).apply {
        textSize = 11f; minWidth = 0; minimumWidth = 0; setPadding(16, 4, 16, 4)
        paintToggle(this, flag.element, onText, offText)
        setOnClickListener { onToggleButtonClick(flag, this, onText, offText, activity, onToggled, it) }
    }
}

/**
 * The label takes all the width left over (weight 1), which pushes the toggle to the right edge.
 */
private fun MainActivity.toggleRow(
    parent: LinearLayout, title: String, flag: Ref.BooleanRef, onText: String = "ON", offText: String = "OFF"
) {
    val r = row(parent).apply { setPadding(20, 6, 20, 6) }
    r.addView(label(title).apply { textSize = 13f }, LinearLayout.LayoutParams(0, WRAP, 1f))
    r.addView(toggleButton(flag, onText, offText))
}

/**
 * The box starts checked from the holder, and the handler keeps the holder in step with each
 * change.
 */
private fun MainActivity.checkRow(
    parent: LinearLayout, title: String, flag: Ref.BooleanRef,
    handler: (Ref.BooleanRef, CompoundButton, Boolean) -> Unit
) {
    parent.addView(CheckBox(this).apply {
        text = title; textSize = 13f; setTextColor(c.onSurface); isChecked = flag.element
        setOnCheckedChangeListener { bv, checked -> handler(flag, bv, checked) }
    }, lp(MATCH, WRAP).apply { setMargins(20, 0, 20, 0) })
}

/**
 * The returned Switch is the only record of the state; Save reads isChecked from it.
 */
private fun MainActivity.switchRow(parent: LinearLayout, title: String, checked: Boolean): Switch {
    val r = row(parent).apply { setPadding(20, 6, 20, 6) }
    r.addView(label(title).apply { textSize = 13f }, LinearLayout.LayoutParams(0, WRAP, 1f))
    return Switch(this).apply { isChecked = checked }.also { r.addView(it) }
}

/**
 * Returns the inner LinearLayout, not the HorizontalScrollView, so chips go into the inner row and
 * markChip treats it as their row.
 */
private fun MainActivity.chipRow(parent: LinearLayout): LinearLayout =
    createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(20, 0, 20, 8) }
        .also { parent.addView(android.widget.HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(it)
        }, lp(MATCH, WRAP)) }

private fun MainActivity.chip(parent: LinearLayout, text: String, on: Boolean, action: (View) -> Unit) {
    parent.addView(TextView(this).apply {
        this.text = text; textSize = 12f; setPadding(20, 8, 20, 8)
        paintChip(this, on)
        setOnClickListener { action(it) }
    }, lp(WRAP, WRAP).apply { setMargins(0, 0, 8, 0) })
}

/**
 * A chip is lit when its value equals the holder's; for example, a stored DistanceUnit.MILES
 * lights "miles".
 */
private fun MainActivity.optionChips(
    parent: LinearLayout, ref: Ref.ObjectRef<Any?>, changed: Ref.BooleanRef, options: Map<String, Any?>
) {
    val r = chipRow(parent)
    for ((key, value) in options) {
        chip(r, key, value == ref.element) { onOptionChipClick(ref, key, changed, options, it) }
    }
}
