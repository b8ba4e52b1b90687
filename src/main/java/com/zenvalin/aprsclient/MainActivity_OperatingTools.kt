/*
 * Builds the operating-tool dialogs of the main screen and the background checks behind them:
 * reconnecting when the network changes, switching the theme at sunrise and sunset, station
 * profiles, ISS pass predictions, stream recordings and a packet-rate chart. Each show function
 * builds its views in code with the current palette c, wraps them in an AlertDialog, and sends
 * button clicks to the top-level handler functions further down, which take the activity as a
 * parameter. They share the view model vm (settings, connection state, connect and disconnect),
 * the palette c, and the SharedPreferences files "theme_schedule" and "iss_tle". Once the "auto"
 * flag is on, scheduleThemeCheck posts itself again every five minutes.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AppSettings

import com.zenvalin.aprsclient.data.AppTheme
import com.zenvalin.aprsclient.data.CallsignProfile
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.IssPredictor
import com.zenvalin.aprsclient.data.PacketRateHistory
import com.zenvalin.aprsclient.data.ProfileStore
import com.zenvalin.aprsclient.data.SunriseSunset
import com.zenvalin.aprsclient.data.applyProfile
import com.zenvalin.aprsclient.data.toProfile

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * File-level holder for the callback built by registerNetworkCallback; each call replaces the
 * reference with a new object.
 */
var networkCallback: ConnectivityManager.NetworkCallback? = null

/**
 * Listens for networks with internet capability and reconnects the APRS session from the main
 * looper. It does nothing if the ConnectivityManager service cannot be obtained.
 */
fun MainActivity.registerNetworkCallback() {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return
    // A new callback is told at once of each network already up: for these, no network changed.
    @Suppress("DEPRECATION") val upAtStart = cm.allNetworks.toSet()
    networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The setting is read on every callback, so turning it off takes effect without
            // registering again.
            if (!vm.settings.value.autoReconnectOnNetworkChange) return
            val state = vm.connectionState.value
            // A dropped or failed session reconnects 2000 ms later. The work is posted to the main
            // looper, so connect runs on the UI thread and not on the callback's thread.
            if (state is ConnectionState.Disconnected || state is ConnectionState.Error) {
                AppLogger.i("Network", "Network available — reconnecting")
                Handler(mainLooper).postDelayed({ vm.connect() }, 2000)
            } else if ((state is ConnectionState.Connected || state is ConnectionState.LoggedIn) && network !in upAtStart) {
                // Network changed while connected — reconnect to use new network
                AppLogger.i("Network", "Network switched — reconnecting")
                // The total delay is 1000 ms here plus 1500 ms inside disconnectThenReconnect, so
                // connect runs about 2.5 s after the callback.
                Handler(mainLooper).postDelayed({ disconnectThenReconnect(this@registerNetworkCallback) }, 1000)
            }
        }
    }
    // Any exception from registration is swallowed. networkCallback then still holds the object,
    // but it gets no events.
    try {
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            networkCallback!!
        )
    } catch (e: Exception) { }
}

// ── Sunrise/sunset auto theme ──────────────────────────────────────────────

fun MainActivity.scheduleThemeCheck() {
    // The "auto" flag here is the same one showThemeSchedule writes.
    val prefs = getSharedPreferences("theme_schedule", Context.MODE_PRIVATE)
    // The method returns before posting the next check, so turning the flag off stops the
    // five-minute loop at its next tick.
    if (!prefs.getBoolean("auto", false)) return
    val settings = vm.settings.value
    val now = LocalTime.now()
    // Times come from the filter centre and today's date, the same inputs the schedule dialog
    // shows.
    val times = SunriseSunset.calculate(
        settings.filter.centerLat,
        settings.filter.centerLon,
        LocalDate.now()
    )
    // Both ends are inclusive. With sunrise 06:12 and sunset 19:40, a check at 19:40 counts as day
    // and one at 19:41 counts as night. If either time is null, the result is night, so the dark
    // theme is used.
    val isDay = if (times.sunrise != null && times.sunset != null) {
        !now.isBefore(times.sunrise) && !now.isAfter(times.sunset)
    } else {
        false
    }
    val targetTheme = if (isDay) AppTheme.LIGHT else AppTheme.DARK
    // Apply theme if it differs from current
    if (vm.settings.value.theme != targetTheme) {
        // The save runs in lifecycleScope. The palette swap and applyTheme then go through
        // runOnUiThread because they touch views.
        lifecycleScope.launch {
            vm.saveSettings(vm.settings.value.copy(theme = targetTheme))
            runOnUiThread {
                c = Themes.get(targetTheme)
                applyTheme()
            }
        }
    }
    // Check again in 5 minutes
    Handler(mainLooper).postDelayed({ scheduleThemeCheck() }, 5 * 60 * 1000L)
}

/**
 * Shows the auto-theme switch with today's sunrise and sunset. Nothing is stored until Save, and
 * Cancel leaves the preference unchanged.
 */
fun MainActivity.showThemeSchedule() {
    val prefs = getSharedPreferences("theme_schedule", Context.MODE_PRIVATE)
    // The mutable box starts from the stored flag and is handed to the Save handler, which writes
    // the switch state into it.
    val autoEnabled = Ref.BooleanRef().apply { element = prefs.getBoolean("auto", false) }
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(20, 16, 20, 16)
        setBackgroundColor(c.background)
    }
    layout.addView(TextView(this).apply {
        text = "🌙 Automatic Theme Schedule"
        textSize = 15f; setTextColor(c.accent)
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 0, 0, 8)
    })
    layout.addView(TextView(this).apply {
        text = "Automatically switches between dark and light theme at sunrise and sunset based on your QTH."
        textSize = 12f; setTextColor(c.onSurfaceDim)
        setPadding(0, 0, 0, 12)
    })
    val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, 4, 0, 4)
    }
    row.addView(TextView(this).apply {
        text = "Auto-switch at sunrise/sunset"
        setTextColor(c.onSurface); textSize = 13f
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    val switch = Switch(this).apply { isChecked = autoEnabled.element }
    row.addView(switch)
    layout.addView(row, lp(MATCH, WRAP))
    val settings = vm.settings.value
    // This uses the same inputs as scheduleThemeCheck, so the times shown are the ones the check
    // compares against.
    val times = SunriseSunset.calculate(
        settings.filter.centerLat,
        settings.filter.centerLon,
        LocalDate.now()
    )
    val fmt = DateTimeFormatter.ofPattern("HH:mm")
    layout.addView(TextView(this).apply {
        // A null time is shown as N/A. In that case the automatic check keeps the dark theme all
        // day.
        val sunriseStr = times.sunrise?.format(fmt) ?: "N/A"
        val sunsetStr = times.sunset?.format(fmt) ?: "N/A"
        text = "Today at your QTH:\nSunrise: $sunriseStr  →  Light theme\nSunset:  $sunsetStr  →  Dark theme"
        setTextColor(c.cyan); textSize = 12f
        typeface = Typeface.MONOSPACE
        setPadding(0, 12, 0, 12)
    })
    layout.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))
    layout.addView(TextView(this).apply {
        text = "Manual override: theme can always be changed in Settings → Display."
        textSize = 11f; setTextColor(c.onSurfaceDim)
        setPadding(0, 8, 0, 0)
    })
    val dialog = AlertDialog.Builder(this)
        .setTitle("Theme Schedule")
        .setView(layout)
        .setPositiveButton("Save") { d, w -> onThemeScheduleChecked(autoEnabled, switch, prefs, this, d, w) }
        .setNegativeButton("Cancel", null)
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    // getButton returns the button only after show(), so the colour is set last.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(c.green)
}

// ── Callsign Profiles ─────────────────────────────────────────────────────

fun MainActivity.showCallsignProfiles() {
    val profiles = ProfileStore.load(this).toMutableList()
    val current = vm.settings.value
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    // Header hint
    layout.addView(TextView(this).apply {
        text = "Switch between different callsign configurations."
        textSize = 11f; setTextColor(c.onSurfaceDim); setPadding(16, 12, 16, 4)
    })
    // Track dialog reference for apply-from-list
    val dialogRef = arrayOfNulls<AlertDialog>(1)
    // Rebuild list function
    fun refreshList() {
        // Child 0, the header hint, is kept and every child after it is removed, so the header
        // must be the first view added.
        layout.removeViews(1, layout.childCount - 1)
        val items = ProfileStore.load(this)
        // With an empty store only the placeholder is added, and the loop below adds nothing.
        if (items.isEmpty()) {
            layout.addView(TextView(this).apply {
                text = "No profiles saved.\nTap + to save current settings as a profile."
                setTextColor(c.onSurfaceDim); textSize = 12f
                gravity = Gravity.CENTER; setPadding(16, 24, 16, 24)
            })
        }
        items.forEach { prof ->
            layout.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(16, 12, 16, 12); setBackgroundColor(c.surface)
                isClickable = true; isFocusable = true
                addView(LinearLayout(this@showCallsignProfiles).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(this@showCallsignProfiles).apply {
                        text = prof.name
                        textSize = 14f; setTextColor(c.accent); typeface = Typeface.DEFAULT_BOLD
                    })
                    addView(TextView(this@showCallsignProfiles).apply {
                        text = buildString {
                            // SSID 0 is shown as the bare callsign. SSID 9 gives "callsign-9".
                            val title = if (prof.ssid == 0) prof.callsign else "${prof.callsign}-${prof.ssid}"
                            append(title)
                            if (prof.beaconSymbol.isNotEmpty()) append(" · ${prof.beaconSymbol}")
                            // Smart beaconing takes the place of the interval. A fixed interval of
                            // 600 shows as " · 600s", while 0 or a negative interval is left out.
                            if (prof.smartBeaconing) append(" · Smart")
                            else if (prof.beaconIntervalSecs > 0) append(" · ${prof.beaconIntervalSecs}s")
                            append(" · ${prof.server}")
                        }
                        textSize = 11f; setTextColor(c.onSurfaceDim)
                    })
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
                // Delete button
                addView(Button(this@showCallsignProfiles).apply {
                    text = "✕"; textSize = 12f; minWidth = 0; minimumWidth = 0
                    setBackgroundColor(Color.TRANSPARENT); setTextColor(c.red); setPadding(12, 0, 4, 0)
                    setOnClickListener {
                        onDeleteProfileClick(this@showCallsignProfiles, prof, layout, Ref.ObjectRef(), this@showCallsignProfiles, it)
                        // The list is rebuilt from the store after the delete, so the row
                        // disappears.
                        refreshList()
                    }
                }, LinearLayout.LayoutParams(WRAP, WRAP).apply { gravity = Gravity.CENTER_VERTICAL })
                setOnClickListener {
                    // dialogRef[0] is read when the row is tapped, by which time the dialog has
                    // been created, so onProfileApplied can dismiss it.
                    onApplyProfileClick(this@showCallsignProfiles, prof, Ref.ObjectRef<AlertDialog?>().apply { element = dialogRef[0] },
                        this@showCallsignProfiles, it)
                }
            }, lp(MATCH, WRAP))
            layout.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))
        }
    }
    // The first build runs before the dialog exists. That is fine because rows read dialogRef only
    // on a tap.
    refreshList()
    // Add profile bar
    val addBar = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(16, 10, 16, 10); setBackgroundColor(c.surface)
        val et = EditText(this@showCallsignProfiles).apply {
            hint = "Profile name e.g. Home / Portable / Club"; textSize = 12f
            setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
            setBackgroundColor(c.inputBg); setPadding(10, 6, 10, 6)
        }
        val saveBtn = Button(this@showCallsignProfiles).apply {
            text = "+ Save"; textSize = 12f; minWidth = 0; minimumWidth = 0
            setBackgroundColor(c.accent); setTextColor(c.accentText)
            setPadding(16, 6, 16, 6)
        }
        addView(et, LinearLayout.LayoutParams(0, WRAP, 1f).apply { rightMargin = 8 })
        addView(saveBtn, LinearLayout.LayoutParams(WRAP, WRAP))
        saveBtn.setOnClickListener {
            // The settings snapshot taken when the dialog opened is what gets stored.
            onSaveProfileClick(et, this@showCallsignProfiles, current, layout, Ref.ObjectRef(), this@showCallsignProfiles, it)
            // The rebuild makes a newly saved profile appear at once.
            refreshList()
        }
    }
    val outerLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    // The scroll view takes all height left over after the add bar, so the bar stays pinned at the
    // bottom.
    outerLayout.addView(ScrollView(this).apply {
        addView(layout)
    }, LinearLayout.LayoutParams(MATCH, 0, 1f))
    outerLayout.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))
    outerLayout.addView(addBar, lp(MATCH, WRAP))
    val dialogView = FrameLayout(this).apply {
        // The dialog is 75% of the screen height, for example 1800 px on a 2400 px display.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.75).toInt())
        addView(outerLayout, fp())
    }
    val dlg = AlertDialog.Builder(this)
        .setTitle("📻 Station Profiles")
        .setView(dialogView)
        .setNegativeButton("Close", null)
        .create()
    // This must be set before any row tap, because row taps read the reference.
    dialogRef[0] = dlg
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
}

/**
 * A station position passed in takes precedence. Missing coordinates fall back to the filter
 * centre.
 */
fun MainActivity.showIssPasses(stationLat: Double? = null, stationLon: Double? = null, stationCall: String? = null) {
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    // Header
    val refreshBtn = Button(this).apply {
        text = "↻ Refresh TLE"; textSize = 10f
        setBackgroundColor(c.chipBg); setTextColor(c.onSurface)
        setPadding(12, 4, 12, 4)
    }
    root.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface); setPadding(16, 12, 16, 12)
        addView(TextView(this@showIssPasses).apply {
            text = "🛰 ISS Pass Predictor"
            textSize = 15f; setTextColor(c.accent)
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        addView(refreshBtn)
    }, lp(MATCH, WRAP))
    root.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))
    val statusTv = TextView(this).apply {
        text = "Fetching TLE data…"; textSize = 12f; setTextColor(c.onSurfaceDim); setPadding(16, 12, 16, 4)
    }
    root.addView(statusTv, lp(MATCH, WRAP))
    val listView = ListView(this).apply {
        setBackgroundColor(c.background)
        divider = ColorDrawable(c.divider); dividerHeight = 1
    }
    // The list gets the weighted height, so the header, status and footnote keep their natural
    // sizes.
    root.addView(listView, LinearLayout.LayoutParams(MATCH, 0, 1f))
    // Footnote
    root.addView(TextView(this).apply {
        text = "📡 APRS packet: 145.825 MHz · Crossband repeater: 437.825 MHz up / 145.990 MHz dn\n🟡 = visible pass (night)  ⚪ = daylight pass  |  Doppler shown at peak elevation"
        textSize = 10f; setTextColor(c.onSurfaceDim); setPadding(16, 8, 16, 8)
    })
    val container = FrameLayout(this).apply {
        // The dialog is 80% of the screen height.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.8).toInt())
        addView(root, fp())
    }
    val dialog = AlertDialog.Builder(this).setView(container).setNegativeButton("Close", null).create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    // The dialog is shown before any loading starts, so the status line reports progress while the
    // data arrives.
    dialog.show(); dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(c.accent)

    // Use passed station location, fall back to default filter centre
    val settings = vm.settings.value
    val lat = stationLat ?: settings.filter.centerLat
    val lon = stationLon ?: settings.filter.centerLon

    // Clears the list and fetches the TLE and predictions on Dispatchers.Default. Every change to
    // a view is routed back through runOnUiThread.
    fun loadPasses(forceRefresh: Boolean) {
        statusTv.text = "Fetching TLE from Celestrak…"
        listView.adapter = null
        lifecycleScope.launch(Dispatchers.Default) {
            if (forceRefresh) {
                // Delete cached TLE to force re-fetch
                getSharedPreferences("iss_tle", Context.MODE_PRIVATE).edit().remove("tle_json").apply()
            }
            val tle = IssPredictor.fetchTle(this@showIssPasses)
            // A missing TLE ends the load with a warning, and the list stays empty.
            if (tle == null) { runOnUiThread { showTleFailure(statusTv) }; return@launch }
            runOnUiThread { showComputingStatus(statusTv, lat, lon) }
            // The prediction looks five days ahead and keeps only passes that peak at 10° or
            // higher.
            val passes = IssPredictor.predict(tle, lat, lon, daysAhead = 5, minElevDeg = 10.0).passes
            runOnUiThread {
                // This return leaves only the UI lambda, and the status line keeps the no-passes
                // message.
                if (passes.isEmpty()) { statusTv.text = "No passes above 10° in next 5 days"; return@runOnUiThread }
                // The age uses integer division and truncates, so a TLE fetched 5,400,000 ms ago
                // shows as 1h old.
                val ageH = (System.currentTimeMillis() - getSharedPreferences("iss_tle", Context.MODE_PRIVATE).getLong("tle_time", 0L)) / 3_600_000
                val fetchTime = getSharedPreferences("iss_tle", Context.MODE_PRIVATE).getLong("tle_time", 0L)
                // A stored time of 0 means no fetch time was recorded, and it is shown as "?".
                val fetchStr = if (fetchTime > 0) DateTimeFormatter.ofPattern("dd MMM HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(fetchTime)) else "?"
                statusTv.text = "TLE: ${tle.name.trim()}  · fetched $fetchStr (${ageH}h old) · ${passes.size} passes"

                // The formatters carry the system zone because Instants have no date or time
                // fields without one.
                val dateFmt = DateTimeFormatter.ofPattern("EEE dd MMM").withZone(ZoneId.systemDefault())
                val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
                listView.adapter = object : BaseAdapter() {
                    override fun getCount() = passes.size
                    override fun getItem(position: Int) = passes[position]
                    override fun getItemId(position: Int) = position.toLong()
                    // convertView is not reused; every call builds a fresh row view.
                    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                        val pass = passes[pos]
                        // Pass times are epoch seconds.
                        val riseInst  = Instant.ofEpochSecond(pass.riseTime)
                        val maxInst   = Instant.ofEpochSecond(pass.maxTime)
                        val setInst   = Instant.ofEpochSecond(pass.setTime)
                        // A rise at 1000 and a set at 1600 gives a duration of 600s.
                        val durSec    = pass.setTime - pass.riseTime
                        // A peak at or above 40° is coloured green.
                        val isGood    = pass.maxElevDeg >= 40.0
                        return LinearLayout(this@showIssPasses).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(14, 12, 14, 12)
                            // Rows alternate between the background and surface colours by the
                            // parity of their position.
                            setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
                            // Row 1: date + max elevation
                            addView(LinearLayout(this@showIssPasses).apply {
                                orientation = LinearLayout.HORIZONTAL
                                addView(TextView(this@showIssPasses).apply {
                                    text = if (pass.visible) "🟡" else "⚪"
                                    textSize = 18f; setPadding(0,0,8,0)
                                })
                                addView(TextView(this@showIssPasses).apply {
                                    text = dateFmt.format(riseInst)
                                    setTextColor(c.accent); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
                                }, LinearLayout.LayoutParams(0, WRAP, 1f))
                                addView(TextView(this@showIssPasses).apply {
                                    text = "MAX %.0f°".format(pass.maxElevDeg)
                                    setTextColor(if (isGood) c.green else c.accent)
                                    textSize = 15f; typeface = Typeface.DEFAULT_BOLD
                                })
                            }, lp(MATCH, WRAP))
                            // Row 2: rise / max / set times with azimuths
                            addView(TextView(this@showIssPasses).apply {
                                text = "Rise  ${timeFmt.format(riseInst)}  ${IssPredictor.azDirName(pass.riseAzDeg)} (${"%.0f".format(pass.riseAzDeg)}°)"
                                setTextColor(c.onSurface); textSize = 11f; typeface = Typeface.MONOSPACE
                            })
                            addView(TextView(this@showIssPasses).apply {
                                text = "Peak  ${timeFmt.format(maxInst)}  ${IssPredictor.azDirName(pass.maxAzDeg)} (${"%.0f".format(pass.maxAzDeg)}°)"
                                setTextColor(c.cyan); textSize = 11f; typeface = Typeface.MONOSPACE
                            })
                            addView(TextView(this@showIssPasses).apply {
                                text = "Set   ${timeFmt.format(setInst)}  ${IssPredictor.azDirName(pass.setAzDeg)} (${"%.0f".format(pass.setAzDeg)}°)  · ${durSec}s"
                                setTextColor(c.onSurface); textSize = 11f; typeface = Typeface.MONOSPACE
                            })
                            // Row 3: Doppler at peak
                            val rangeRate = pass.peakRangeRateKmS
                            // The three footnote frequencies are each shifted with the same range
                            // rate at peak.
                            val d145 = IssPredictor.dopplerMHz(145.825, rangeRate)
                            val d437u = IssPredictor.dopplerMHz(437.825, rangeRate)
                            val d145d = IssPredictor.dopplerMHz(145.990, rangeRate)
                            addView(TextView(this@showIssPasses).apply {
                                text = "Doppler @ peak:  145.825→${"%.4f".format(d145)}  437.825→${"%.4f".format(d437u)}  145.990→${"%.4f".format(d145d)} MHz"
                                setTextColor(c.accent); textSize = 9f; typeface = Typeface.MONOSPACE; setPadding(0, 4, 0, 0)
                            })
                        }
                    }
                }
            }
        }
    }

    // The first load does not clear the TLE. Only the refresh button removes the stored tle_json
    // before fetching.
    loadPasses(false)
    // Wire refresh button
    refreshBtn.setOnClickListener { loadPasses(true) }
}

fun MainActivity.showStreamLogs() {
    val dir  = File(filesDir, "stream_logs")
    // listFiles returns null when the directory does not exist, and that is treated as no files.
    // Files are ordered newest first by modification time.
    val files = dir.listFiles()?.sortedByDescending { it.lastModified() }?.toList() ?: emptyList()
    if (files.isEmpty()) {
        AlertDialog.Builder(this)
            .setTitle("📼 Stream Recordings")
            .setMessage("No recordings yet. Enable 'Record APRS Stream' in Settings to start capturing all raw packets to daily log files.")
            .setPositiveButton("OK", null).show()
        return
    }
    // Sizes use integer division, so 1500 bytes shows as 1KB and anything under 1024 bytes shows
    // as 0KB.
    val names = files.map { "${it.name}  (${it.length()/1024}KB)" }.toTypedArray()
    AlertDialog.Builder(this)
        .setTitle("📼 Stream Recordings (${files.size} files)")
        .setItems(names) { d, idx -> shareStreamLog(this, files, d, idx) }
        .setNegativeButton("Close", null)
        .setNeutralButton("Delete All") { d, w -> deleteAllStreamLogs(this, files, d, w) }
        .create().show()
}

/** A recording picked from the stream logs: shares the file. */
fun shareStreamLog(activity: MainActivity, files: List<File>, d: DialogInterface, idx: Int) = with(activity) {
    val file = files[idx]
    // The authority must match a FileProvider declared for this package. getUriForFile throws
    // IllegalArgumentException for a file outside that provider's configured paths.
    val uri  = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
    startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // The read grant lets the chosen app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Share Recording"
    ))
}

/** Delete All of the stream logs. */
fun deleteAllStreamLogs(activity: MainActivity, files: List<File>, d: DialogInterface, w: Int) {
    // File.delete returns false instead of throwing, so a file that cannot be removed stays and
    // the loop goes on. The toast is shown either way.
    files.forEach { it.delete() }
    Toast.makeText(activity, "All recordings deleted", Toast.LENGTH_SHORT).show()
}

// ── Packet rate graph ──────────────────────────────────────────────────────

fun MainActivity.showPacketRateGraph() {
    val samples = PacketRateHistory.getSamples()
    val current = PacketRateHistory.currentRate()
    val view    = WebView(this).apply {
        settings.javaScriptEnabled = true
        setBackgroundColor(c.background)
    }
    // The chart scale is at least 1, so the script never divides by zero. No samples or a peak of
    // 0.4 both give 1.
    val maxRate = (samples.maxOfOrNull { it.rate } ?: 1f).coerceAtLeast(1f)
    // Each point is its index and rate, for example {x:0,y:3.5}.
    val jsData  = samples.mapIndexed { i, s -> "{x:$i,y:${s.rate}}" }.joinToString(",")
    val jsLabels = samples.map {
        DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault()).format(it.time)
    }.joinToString(",") { "\"$it\"" }
    // Masking each colour with 0xFFFFFF drops the alpha before hex formatting, so 0xFF121212
    // becomes "#121212". Fewer than two points draws a message instead of a chart. Otherwise the
    // script draws five grid lines from 0 to the peak in quarters and places point i at x = left
    // pad + i/(n−1) of the plot width. It labels every floor(n/6)th point, so 30 points are
    // labelled at indices 0, 5, 10, 15, 20 and 25.
    val html = """
        <html><body style='background:${"#%06X".format(c.background and 0xFFFFFF)};margin:0;padding:8px'>
        <p style='color:${"#%06X".format(c.onSurface and 0xFFFFFF)};font-family:monospace;font-size:14px;margin:4px 0'>
        Current rate: <b style='color:${"#%06X".format(c.accent and 0xFFFFFF)}'>${"%.1f".format(current)} pkts/min</b>
        &nbsp;&nbsp;Peak: ${"%.1f".format(maxRate)} pkts/min
        &nbsp;&nbsp;Samples: ${samples.size}
        </p>
        <canvas id='c' width='600' height='260'></canvas>
        <script>
        var c=document.getElementById('c');
        c.width=window.innerWidth-16; c.height=240;
        var ctx=c.getContext('2d');
        var pts=[$jsData];
        var labels=[$jsLabels];
        if(pts.length<2){
          ctx.fillStyle='${"#%06X".format(c.onSurface and 0xFFFFFF)}';ctx.font='14px monospace';
          ctx.fillText('Not enough data yet — need at least 2 minutes of connection.',10,120);
        } else {
          var W=c.width,H=c.height,PAD={t:10,r:10,b:30,l:45};
          var cw=W-PAD.l-PAD.r,ch=H-PAD.t-PAD.b;
          var mx=${maxRate};
          ctx.fillStyle='${"#%06X".format(c.background and 0xFFFFFF)}';ctx.fillRect(0,0,W,H);
          // Grid
          for(var g=0;g<=4;g++){
            var y=PAD.t+ch-(g/4)*ch;
            ctx.strokeStyle='rgba(255,255,255,0.1)';ctx.lineWidth=1;
            ctx.beginPath();ctx.moveTo(PAD.l,y);ctx.lineTo(PAD.l+cw,y);ctx.stroke();
            ctx.fillStyle='${"#%06X".format(c.onSurface and 0xFFFFFF)}';ctx.font='10px monospace';ctx.textAlign='right';
            ctx.fillText((g/4*mx).toFixed(1),PAD.l-4,y+4);
          }
          // Line
          ctx.beginPath();ctx.strokeStyle='${"#%06X".format(c.accent and 0xFFFFFF)}';ctx.lineWidth=2;
          pts.forEach(function(p,i){
            var x=PAD.l+(i/(pts.length-1))*cw;
            var y=PAD.t+ch-(p.y/mx)*ch;
            if(i===0)ctx.moveTo(x,y);else ctx.lineTo(x,y);
          });ctx.stroke();
          // Fill
          ctx.beginPath();ctx.fillStyle='rgba(255,202,40,0.1)';
          pts.forEach(function(p,i){
            var x=PAD.l+(i/(pts.length-1))*cw;
            var y=PAD.t+ch-(p.y/mx)*ch;
            if(i===0)ctx.moveTo(x,y);else ctx.lineTo(x,y);
          });
          ctx.lineTo(PAD.l+cw,PAD.t+ch);ctx.lineTo(PAD.l,PAD.t+ch);ctx.closePath();ctx.fill();
          // X labels
          ctx.fillStyle='${"#%06X".format(c.onSurface and 0xFFFFFF)}';ctx.font='9px monospace';ctx.textAlign='center';
          var step=Math.max(1,Math.floor(pts.length/6));
          for(var i=0;i<pts.length;i+=step){
            var x=PAD.l+(i/(pts.length-1))*cw;
            ctx.fillText(labels[i],x,H-6);
          }
        }
        </script></body></html>
    """.trimIndent()
    view.webViewClient = object : WebViewClient() {
        override fun onPageFinished(v: WebView?, url: String?) {
            // The call is posted 300 ms after the page reports that it finished loading.
            view.postDelayed({ redrawChart(view) }, 300)
        }
    }
    // A null base URL loads the page from the string with no origin for relative links.
    view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    val container = FrameLayout(this).apply {
        // The dialog is 55% of the screen height.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.55).toInt())
        addView(view, fp())
    }
    val dlg = AlertDialog.Builder(this).setTitle("📈 Packet Rate")
        .setView(container).setPositiveButton("Close", null).create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(c.accent)
}

/** + Save of the station profiles: stores the settings captured when the dialog opened under the name. */
fun onSaveProfileClick(et: EditText, activity: MainActivity, current: AppSettings, container: LinearLayout,
                       listRef: Ref.ObjectRef<LinearLayout?>, owner: MainActivity, v: View) {
    // The name is trimmed, and a blank name saves nothing and leaves the field as typed.
    val name = et.text.toString().trim()
    if (name.isBlank()) return
    // Built from the settings captured when the dialog opened; changes made while it is
    // open are not included.
    val saved = ProfileStore.add(activity, current.toProfile(name))
    // The field is cleared whether or not the store accepted the profile.
    et.setText("")
    Toast.makeText(activity, if (saved) "Profile '$name' saved" else "Profile '$name' not saved", Toast.LENGTH_SHORT).show()
}

/** The network came back while connected: drops the session and connects again 1.5 s later. */
fun disconnectThenReconnect(activity: MainActivity) {
    activity.vm.disconnect()
    // The reconnect is posted to the main looper, the same thread the other reconnect paths use.
    Handler(activity.mainLooper).postDelayed({ activity.vm.connect() }, 1500)
}

/** Save of the theme schedule: stores the switch and starts the schedule when on. */
fun onThemeScheduleChecked(autoEnabled: Ref.BooleanRef, switch: Switch, prefs: SharedPreferences, activity: MainActivity,
                           d: DialogInterface, w: Int) {
    // The switch is read only here, when Save is pressed.
    autoEnabled.element = switch.isChecked
    prefs.edit().putBoolean("auto", autoEnabled.element).apply()
    // Starting the schedule runs one check immediately, so a wrong theme changes without waiting
    // five minutes.
    if (autoEnabled.element) activity.scheduleThemeCheck()
    Toast.makeText(activity, if (autoEnabled.element) "✓ Auto theme enabled" else "Auto theme disabled", Toast.LENGTH_SHORT).show()
}

/** ✕ of a station profile: deletes it from the store (the open list is rebuilt by its caller). */
fun onDeleteProfileClick(activity: MainActivity, prof: CallsignProfile, container: LinearLayout,
                         listRef: Ref.ObjectRef<LinearLayout?>, owner: MainActivity, v: View) {
    // The profile is removed by its name.
    ProfileStore.delete(activity, prof.name)
}

/** A tap on a station profile: merges it into the settings, then finishes on the UI thread. */
fun onApplyProfileClick(activity: MainActivity, prof: CallsignProfile, dialogRef: Ref.ObjectRef<AlertDialog?>, owner: MainActivity, v: View) {
    // The coroutine runs in the activity's lifecycleScope, so it is cancelled if the activity is
    // destroyed first.
    activity.lifecycleScope.launch {
        // The profile is merged onto the settings as they are at the time of the tap, not onto the
        // snapshot the dialog took.
        val newSettings = activity.vm.settings.value.applyProfile(prof)
        activity.vm.updateSettings(newSettings)
        activity.runOnUiThread { onProfileApplied(dialogRef, newSettings, activity, owner, prof) }
    }
}

/** After a profile is applied: closes the list, restyles, and restarts a live session. */
fun onProfileApplied(dialogRef: Ref.ObjectRef<AlertDialog?>, newSettings: AppSettings, activity: MainActivity, owner: MainActivity,
                     prof: CallsignProfile) {
    // A null reference skips the dismiss, and the rest still runs.
    dialogRef.element?.dismiss()
    // The palette is swapped and views restyled only when the profile's theme differs from the one
    // showing.
    if (c != Themes.get(newSettings.theme)) { c = Themes.get(newSettings.theme); activity.applyTheme() }
    Toast.makeText(activity, "Profile '${prof.name}' applied", Toast.LENGTH_SHORT).show()
    val state = activity.vm.connectionState.value
    // Only a live session is restarted with the new identity. A disconnected client stays
    // disconnected.
    if (state is ConnectionState.Connected || state is ConnectionState.LoggedIn) {
        activity.vm.disconnect()
        Handler(activity.mainLooper).postDelayed({ activity.vm.connect() }, 1500)
    }
}

/** ISS passes: the TLE could not be fetched. */
fun showTleFailure(statusTv: TextView) {
    statusTv.text = "⚠ Could not fetch TLE — check internet connection"
}

/** ISS passes: prediction started for the point. */
fun showComputingStatus(statusTv: TextView, lat: Double, lon: Double) {
    // The labels are fixed. A longitude of -0.127 shows as "-0.127°E".
    statusTv.text = "Computing passes for ${"%.3f".format(lat)}°N ${"%.3f".format(lon)}°E…"
}

/** Packet rate chart: calls drawChart if the page has one; showPacketRateGraph's page draws on load and has none. */
fun redrawChart(view: WebView) {
    // The null callback discards whatever the script returns.
    view.evaluateJavascript("if(typeof drawChart==='function')drawChart();", null)
}
