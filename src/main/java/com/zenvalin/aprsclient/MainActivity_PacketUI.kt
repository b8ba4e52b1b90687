/*
 * Builds three screens for MainActivity in code: the debug screen, the bottom strip of map
 * controls and the packets tab. It also defines the click handlers these screens use. Each builder
 * creates its widgets and attaches listeners that call the handlers further down. Those handlers
 * restyle the tapped control and either push state into vm (filters, search text, clearing) or run
 * JavaScript in webView for map actions. Each chip group is kept in a linked map keyed by its
 * filter key, so a handler can dim every chip and highlight only the tapped one. Saving a log
 * writes a text file, turns it into a content URI through FileProvider and opens a share chooser.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.PacketType
import com.zenvalin.aprsclient.data.Position
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Debug tab
// ---------------------------------------------------------------------------

fun MainActivity.buildDebugView(): LinearLayout {
    // The root stacks a two-tab bar, an accent line, the App Log panel and the Comms panel. Only
    // one panel is visible at a time; the tab handlers switch between them by changing visibility.
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background) }

    // ── Tab bar: [ App Log ] [ Comms ] ───────────────────────────────────
    val tabLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(C.surface)
    }
    // A width of 0 with weight 1 gives each tab an equal half of the bar, less the 1-px divider
    // placed between them.
    val tabEq = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    // The App Log tab starts in the selected style, which matches the state selectAppLogTab sets.
    val tabAppLog = TextView(this).apply {
        text = "App Log"; textSize = 12f; gravity = Gravity.CENTER; setPadding(0,10,0,10)
        setTextColor(C.accent); setBackgroundColor(C.background)
    }
    val tabComms = TextView(this).apply {
        text = "Comms"; textSize = 12f; gravity = Gravity.CENTER; setPadding(0,10,0,10)
        setTextColor(C.onSurfaceDim); setBackgroundColor(C.surface)
    }
    tabLayout.addView(tabAppLog, tabEq)
    // Divider between the two tabs
    tabLayout.addView(View(this).apply { setBackgroundColor(C.divider) },
        LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT))
    tabLayout.addView(tabComms, tabEq)
    root.addView(tabLayout, lp(MATCH, WRAP))

    // Accent line under tabs
    root.addView(View(this).apply { setBackgroundColor(C.accent) },
        lp(MATCH, 2))

    // ── App Log panel ─────────────────────────────────────────────────────
    val hdr = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setBackgroundColor(C.surface)
        setPadding(16, 10, 16, 10)
    }
    val title = UiHelpers.ViewFactory.newTitle(this, "Debug Log").also { UiHelpers.ViewFactory.setTitleSize(it, 15f) }
    hdr.addView(title, UiHelpers.ViewFactory.titleParams(title, Typeface.DEFAULT_BOLD, 0, WRAP, 1f))

    val clearBtn = Button(this).apply {
        text = "Clear"
        setTextSize(11f)
        setBackgroundColor(C.chipBg); setTextColor(C.onSurface)
        setPadding(16,4,16,4)
    }
    hdr.addView(clearBtn, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(8,0,8,0) })

    val shareDebugBtn = Button(this).apply {
        text = "💾 Save"
        setTextSize(11f)
        setBackgroundColor(C.accent); setTextColor(C.accentText)
        setPadding(16,4,16,4)
    }
    hdr.addView(shareDebugBtn, LinearLayout.LayoutParams(WRAP, WRAP))
    root.addView(hdr, lp(MATCH, WRAP))

    View(this).let { root.addView(it, UiHelpers.ViewFactory.fillParams(it, this, MATCH, 1)) }

    // App log list
    val debugAdapter = DebugLogAdapter(this).also { it.refresh() }
    val debugList = ListView(this).apply {
        adapter = debugAdapter; setBackgroundColor(C.background)
        divider = null
    }
    // Height 0 with weight 1 makes the list take all vertical space left below the header.
    root.addView(debugList, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // The new listener is registered before the previous one is removed. currentDebugListener
    // holds the listener from the last build, so rebuilding this view replaces it instead of
    // leaving an old adapter subscribed.
    val listener = DebugRefreshAction(this, debugAdapter, debugList)
    AppLogger.addListener(listener)
    currentDebugListener?.let { AppLogger.removeListener(it) }
    currentDebugListener = listener

    // Both buttons ignore the clicked view and act only on the log and adapter passed in.
    clearBtn.setOnClickListener { clearAppLog(debugAdapter, it) }
    shareDebugBtn.setOnClickListener { shareDebugLog(this, it) }

    // ── Comms Monitor panel ───────────────────────────────────────────────
    // vm is a property of MainActivity so accessible inside the extension function.
    val commsPanel = LinearLayout(this).apply {
        // The panel starts hidden because the App Log tab is selected first.
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
        visibility = android.view.View.GONE
    }

    val commsHdr = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setBackgroundColor(C.surface)
        setPadding(16, 10, 16, 10)
    }
    commsHdr.addView(UiHelpers.ViewFactory.newTitle(this, "Comms Monitor").also {
        it.setTextColor(C.accent); it.textSize=14f
        it.typeface=android.graphics.Typeface.DEFAULT_BOLD },
        LinearLayout.LayoutParams(0, WRAP, 1f))
    // The Clear button becomes child index 1 of commsHdr and Save becomes index 2, after the title
    // at index 0. Their listeners are attached later through getChildAt, so reordering these
    // children would attach the wrong actions.
    commsHdr.addView(UiHelpers.ViewFactory.newSmallButton(this, "Clear", 11f).also {
        it.setBackgroundColor(C.chipBg); it.setTextColor(C.onSurface); it.setPadding(16,4,16,4)
    }, LinearLayout.LayoutParams(WRAP, WRAP))
    commsHdr.addView(UiHelpers.ViewFactory.newSmallButton(this, "💾 Save", 11f).also {
        it.setBackgroundColor(C.accent); it.setTextColor(C.accentText); it.setPadding(16,4,16,4)
    }, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(8,0,0,0) })
    commsPanel.addView(commsHdr, lp(MATCH, WRAP))

    View(this).let { commsPanel.addView(it, UiHelpers.ViewFactory.fillParams(it, this, MATCH, 1)) }

    // Legend
    val leg = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setBackgroundColor(C.surface)
        setPadding(12, 6, 12, 6)
    }
    // A local helper that appends one coloured "● label" entry to the legend row.
    fun legendDot(text: String, color: Int) {
        leg.addView(TextView(this).apply {
            this.text = "● $text"; textSize = 9f; setTextColor(color); setPadding(0,0,16,0)
        })
    }
    legendDot("TX→IS", C.red);  legendDot("TX→RF", C.orange)
    legendDot("RX←RF", C.cyan); legendDot("RX←IS", C.onSurfaceDim)
    legendDot("iGate", C.accent); legendDot("GPS", C.green)
    commsPanel.addView(leg, lp(MATCH, WRAP))

    View(this).let { commsPanel.addView(it, UiHelpers.ViewFactory.fillParams(it, this, MATCH, 1)) }

    val commsAdapter = CommsAdapter(this)
    val commsList = ListView(this).apply { adapter = commsAdapter; setBackgroundColor(C.background); divider = null }
    commsPanel.addView(commsList, LinearLayout.LayoutParams(MATCH, 0, 1f))
    // Like debugList, the panel uses weight 1. Whichever is visible fills the remaining height,
    // because GONE views take no space.
    root.addView(commsPanel, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // Wire Comms ViewModel data
    lifecycleScope.launch { vm.rawLog.collect { log -> commsAdapter.refresh(log) } }
    // A second collector re-reads the current rawLog value whenever isBound emits. This redraws
    // the comms list on a binding change even if rawLog itself did not change.
    lifecycleScope.launch {
        // Refresh the comms list when the service binding changes
        vm.isBound.collect {
            commsAdapter.refresh(vm.rawLog.value)
        }
    }
    // getChildAt(1) is the Clear button and getChildAt(2) is Save, as added above.
    commsHdr.getChildAt(1).setOnClickListener { clearCommsLog(this, commsAdapter, it) }

    commsHdr.getChildAt(2).setOnClickListener { shareCommsLog(this, it) }

    // Tab switching — both panels are views in the same layout, no overlap
    tabAppLog.setOnClickListener { selectAppLogTab(debugList, hdr, commsPanel, tabAppLog, tabComms, it) }
    // The App Log handler shows debugList and hdr and hides commsPanel; the Comms handler does the
    // reverse. Both also swap the tab colours.
    tabComms.setOnClickListener { selectCommsTab(debugList, hdr, commsPanel, tabAppLog, tabComms, it) }

    return root
}

// ---------------------------------------------------------------------------
// Map HUD — compact bar anchored to bottom of map tab
// ---------------------------------------------------------------------------

fun MainActivity.buildHud(): FrameLayout {
    // The root is a FrameLayout with one horizontally scrolling strip pinned to its bottom edge.
    // btnH is 44 dp in pixels, so a density of 2.75 gives (44 × 2.75).toInt() = 121 px. That value
    // sets every control's height and the minimum width of the square buttons.
    val root = FrameLayout(this)

    // Subtle semi-transparent background that doesn't block the map
    val hudBg = applyAlpha(C.statusBarBg, 238)

    // Fixed-height bar used as the shared button size
    val btnH = (44 * resources.displayMetrics.density).toInt()

    // Scrollable HUD — all buttons in one horizontal strip
    val hudScroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(hudBg)
    }
    val hudRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(6, 4, 6, 4)
    }
    // Placing hudRow inside a HorizontalScrollView lets the strip scroll sideways instead of
    // wrapping or squeezing buttons.
    hudScroll.addView(hudRow)

    // ── Helper: add a plain HUD button ────────────────────────────────────
    fun btn(label: String, action: () -> Unit): Button =
        UiHelpers.ViewFactory.newSmallButton(this, label, 13f).apply {
            setPadding(16, 0, 16, 0)
            setTextColor(C.accent)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // TextView's minWidth and View's minimumWidth are separate minimums and the larger one
            // wins, so both are set to make each button at least btnH wide.
            minWidth = btnH; minimumWidth = btnH
            // The tap goes through onHudButtonClick, which simply invokes action.
            setOnClickListener { onHudButtonClick(action, it) }
        }.also { hudRow.addView(it, LinearLayout.LayoutParams(WRAP, btnH)) }

    // A vertical rule 1 px wide and 60% of btnH tall; for example, 121 × 0.6 = 72.6 becomes 72 px.
    // It is centred between button groups.
    fun divider() { hudRow.addView(View(this).apply {
        setBackgroundColor(C.divider)
    }, LinearLayout.LayoutParams(1, (btnH * 0.6f).toInt()).apply {
        gravity = Gravity.CENTER_VERTICAL; setMargins(2,0,2,0) }) }

    fun toggleBtn(labelOn: String, labelOff: String,
                  defaultOn: Boolean, action: (Boolean) -> Unit): Button {
        // state lives in this closure, so each toggle button keeps its own flag. A tap flips the
        // flag, relabels and restyles the button, then passes the new value to action. action is
        // not called at creation, so the initial style reflects only defaultOn.
        var state = defaultOn
        return Button(this).apply {
            text = if (defaultOn) labelOn else labelOff
            textSize = 11f
            setPadding(12, 0, 12, 0)
            setTextColor(if (defaultOn) C.accent else C.onSurfaceDim)
            setBackgroundColor(if (defaultOn) applyAlpha(C.accent, 68) else android.graphics.Color.TRANSPARENT)
            minWidth = btnH; minimumWidth = btnH
            setOnClickListener {
                state = !state
                text = if (state) labelOn else labelOff
                setTextColor(if (state) C.accent else C.onSurfaceDim)
                setBackgroundColor(if (state) applyAlpha(C.accent, 68) else android.graphics.Color.TRANSPARENT)
                action(state)
            }
        }.also { hudRow.addView(it, LinearLayout.LayoutParams(WRAP, btnH)) }
    }

    // ── Zoom group ────────────────────────────────────────────────────────
    btn("＋") { webView.evaluateJavascript("zoomIn();", null) }
    // The zoom buttons and the Fit button only call the named JavaScript functions in the map
    // page; they get no result back.
    btn("－") { webView.evaluateJavascript("zoomOut();", null) }

    divider()

    // ── Locate / fit / search ─────────────────────────────────────────────
    btn("⌂") { bridge.goHome() }          // Home
    btn("⊞") { webView.evaluateJavascript("zoomToFit();", null) }  // Fit all
    btn("🔍") { showMapCallsignSearch() }         // Search callsign heard (on map)
    btn("📡TX") { sendGpsPosition() }     // Send GPS position
    // Click handler is replaced below once the button exists
    val measureBtn = btn("Measure") { }
    // Lists the 15 closest positioned stations, measured from the filter centre in settings rather
    // than from GPS. Stations without a position are dropped before sorting. For example, 40
    // stations of which 20 have positions yield the 15 smallest distances in ascending order.
    btn("Near Me") {
        val s = vm.settings.value
        val cLat = s.filter.centerLat
        val cLon = s.filter.centerLon
        val isMiles = s.distanceUnit == DistanceUnit.MILES
        val top = vm.stationMap.value.values
            .mapNotNull { pkt ->
                val pos = pkt.position ?: return@mapNotNull null
                // Distances stay in kilometres here; isMiles is handed to the adapter, which
                // decides how they are shown.
                val km = AprsParser.distanceKm(cLat, cLon, pos.lat, pos.lon)
                Pair(pkt, km)
            }
            .sortedBy { it.second }
            .take(15)
        // With nothing positioned, return@btn leaves only this lambda, so no dialog is built.
        if (top.isEmpty()) {
            Toast.makeText(this, "No positioned stations heard yet", Toast.LENGTH_SHORT).show()
            return@btn
        }
        val lv = ListView(this).apply {
            setBackgroundColor(C.background)
            divider = ColorDrawable(C.divider)
            dividerHeight = 1
        }
        // The dialog is created before the adapter because the adapter takes dlg as an argument.
        val dlg = AlertDialog.Builder(this)
            .setTitle("Nearest Stations")
            .setView(lv)
            .setNegativeButton("Close", null)
            .create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(C.background))
        lv.adapter = NearbyStationAdapter(top, isMiles, this, dlg, this)
        dlg.show()
        // AlertDialog buttons are looked up after show(); ?.let skips styling if a button is
        // absent.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { UiHelpers.ViewFactory.styleCancelButton(it) }
    }
    // Replaces the empty action given to btn above. The handler needs the measureBtn reference,
    // which does not exist until btn returns.
    measureBtn.setOnClickListener { toggleMeasure(measureBtn, this, it) }
    btn("📮") { showAddressSearch() }               // Search place (geocoding)
    divider()

    // ── Layer toggles ─────────────────────────────────────────────────────
    toggleBtn("🏷 ON", "🏷 OFF", true) { on -> webView.evaluateJavascript("toggleLabels($on);", null) }
    toggleBtn("🥾 ON", "🥾 OFF", true) { on -> webView.evaluateJavascript("toggleTrails($on);", null) }
    // The on and off labels are identical here, so only the text colour and background show the
    // state.
    toggleBtn("📡 RNG", "📡 RNG", false) { on -> webView.evaluateJavascript("toggleDigiRanges($on);", null) }
    // Turning Repeaters on goes through fetchAndShowRepeaters; turning it off only hides them in
    // the page.
    toggleBtn("📡 RPT", "📡 RPT", false) { on ->
        if (on) {
            // Fetch and show repeaters
            fetchAndShowRepeaters()
        } else {
            webView.evaluateJavascript("toggleRepeaters(false);", null)
        }
    }
    // Distance rings toggle — on shows the picker, off clears the rings
    toggleBtn("⭕ RNG", "⭕ RNG", false) { on ->
        if (on) {
            // Show range picker
            showDistanceRingPicker()
        } else {
            // Clear rings when toggled off
            webView.evaluateJavascript("clearDistanceRings();", null)
        }
    }
    divider()

    // ── Map type ──────────────────────────────────────────────────────────
    val mapTypes = listOf("Map" to "carto", "OSM" to "osm", "Sat" to "satellite", "Topo" to "topo")
    // Buttons are built in mapTypes order, so index i in layerBtns matches pair i. "carto" starts
    // highlighted as the initial layer.
    val layerBtns = mapTypes.map { (label, key) ->
        UiHelpers.ViewFactory.newSmallButton(this, label, 10f).apply {
            setPadding(10, 0, 10, 0)
            setTextColor(if (key == "carto") C.accent else C.onSurfaceDim)
            setBackgroundColor(if (key == "carto") applyAlpha(C.accent, 68) else android.graphics.Color.TRANSPARENT)
            // A minimum width of 0 lets these short labels stay narrower than the btnH-square
            // buttons.
            minWidth = 0; minimumWidth = 0
            hudRow.addView(this, LinearLayout.LayoutParams(WRAP, btnH))
        }
    }
    // Listeners are attached only after every button exists, because each handler receives the
    // full list to dim the others.
    mapTypes.forEachIndexed { i, (_, key) ->
        layerBtns[i].setOnClickListener { onMapLayerButtonClick(layerBtns, i, this, key, it) }
    }
    divider()

    // ── Cluster toggle ────────────────────────────────────────────────────
    toggleBtn("Cluster ON", "Cluster OFF", true) { on ->
        webView.evaluateJavascript("setCluster($on);", null)
    }
    divider()

    // ── Station count badge ───────────────────────────────────────────────
    countBadge = UiHelpers.ViewFactory.newChip(this, "0 stn", 12f).apply {
        setTextColor(C.onSurfaceDim); setPadding(12,0,12,0)
        gravity = Gravity.CENTER_VERTICAL
    }
    // countBadge is stored on the activity, not in a local, and starts with the text "0 stn".
    hudRow.addView(countBadge, LinearLayout.LayoutParams(WRAP, btnH))

    // The badge starts empty. Its visibility comes from the smartBeaconing setting as read when
    // the strip is built.
    smartBeaconBadge = TextView(this).apply {
        text = ""
        textSize = 11f
        setTextColor(C.green)
        setPadding(4, 0, 12, 0)
        gravity = Gravity.CENTER_VERTICAL
        visibility = if (vm.settings.value.smartBeaconing) View.VISIBLE else View.GONE
    }
    hudRow.addView(smartBeaconBadge, LinearLayout.LayoutParams(WRAP, btnH))
    divider()

    // ── Type filter chips ─────────────────────────────────────────────────
    val hudChipScroll = HorizontalScrollView(this).apply {
        // The chips get their own scroll view, which is then added as the last child of the
        // already scrolling hudRow.
        isHorizontalScrollBarEnabled = false
    }
    val hudChipRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(4, 0, 4, 0)
    }
    hudChipScroll.addView(hudChipRow)

    // The linked map keeps the chips in insertion order and maps each filter key to its chip, so a
    // click can restyle the whole group.
    val chips = linkedMapOf<String, TextView>()
    listOf("All" to "ALL", "Pos" to "POSITION", "Msg" to "MESSAGE",
        "WX" to "WEATHER", "Obj" to "OBJECT").forEach { (label, key) ->
        val chip = UiHelpers.ViewFactory.newChip(this, label, 12f).apply {
            setPadding(16, 0, 16, 0); gravity = Gravity.CENTER_VERTICAL
            setTextColor(if (key == "ALL") C.chipActiveText else C.onSurfaceDim)
            setBackgroundColor(if (key == "ALL") C.chipActive else android.graphics.Color.TRANSPARENT)
            hudChipRow.addView(this, LinearLayout.LayoutParams(WRAP, btnH))
        }
        // The chip keys other than "ALL" are PacketType constant names. The handler parses them
        // with valueOf, and "ALL" means no type filter.
        chips[key] = chip; chip.setOnClickListener { onMapFilterChipClick(this, key, chips, it) }
    }

    // Add chip scroll as the final element in the HUD row
    // The whole hudRow is wrapped in a single HorizontalScrollView so buttons
    // never wrap — chips are simply the last widget in the scrollable strip.
    hudRow.addView(hudChipScroll, LinearLayout.LayoutParams(WRAP, btnH))

    // Add the scrollable strip to root, anchored to bottom
    root.addView(hudScroll, FrameLayout.LayoutParams(MATCH, WRAP).apply { gravity = Gravity.BOTTOM })

    return root
}

// ---------------------------------------------------------------------------
// Packets tab — search, filter chips, list
// ---------------------------------------------------------------------------

fun MainActivity.buildPacketContainer(packetList: ListView): LinearLayout {
    // Stacks a header (title with mode buttons, one chip row, search field), a divider and the
    // caller's packetList, which fills the rest of the height.
    val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background) }

    // Search bar
    val searchRow = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.surface); setPadding(12,8,12,8)
    }
    // ── Title and mode buttons ────────────────────────────────────────────
    val modeBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val titleTv = UiHelpers.ViewFactory.newTitle(this, "📋 Packets")
    UiHelpers.ViewFactory.setTitleSize(titleTv, 15f)
    modeBar.addView(titleTv,
        UiHelpers.ViewFactory.titleParams(titleTv, Typeface.DEFAULT_BOLD, 0, WRAP, 1f))

    // ── Auto-scroll toggle ────────────────────────────────────────────────
    val autoScrollPackets = Ref.BooleanRef()
    // autoScrollPackets is a mutable Boolean box shared by this lambda and toggleAutoScroll. The
    // function flips it in place and the lambda reads the new value on the next line.
    val autoScrollBtn = Button(this).apply {
        text = "Auto"; textSize = 11f
        minWidth = 0; minimumWidth = 0
        setBackgroundColor(C.chipBg); setTextColor(C.onSurfaceDim)
        setPadding(16,4,16,4)
        setOnClickListener {
            // The flip must happen before transcriptMode is chosen, since that choice reads the
            // flag just changed.
            toggleAutoScroll(autoScrollPackets, this, this@buildPacketContainer, it)
            // While on, every list update scrolls to the newest packet at the bottom.
            packetList.transcriptMode = if (autoScrollPackets.element) ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL
                else ListView.TRANSCRIPT_MODE_DISABLED
        }
    }
    // The auto-scroll flag starts false, matching the list's default transcript mode and the dim
    // button style.
    modeBar.addView(autoScrollBtn, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(0,0,6,0) })

    val rawChip = Button(this).apply {
        text = "Raw"; textSize = 11f
        minWidth = 0; minimumWidth = 0
        setBackgroundColor(C.chipBg)
        setTextColor(C.onSurfaceDim)
        setPadding(16,4,16,4)
    }
    modeBar.addView(rawChip, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(4,0,4,0) })

    // Save button — only visible in raw mode
    val saveBtn = Button(this).apply {
        // The save button starts hidden because the list starts in normal mode.
        text = "💾"; textSize = 11f
        minWidth = 0; minimumWidth = 0
        setBackgroundColor(C.chipBg); setTextColor(C.onSurface)
        setPadding(12,4,12,4); visibility = View.GONE
    }
    modeBar.addView(saveBtn, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(4,0,0,0) })

    val clearBtn = Button(this).apply {
        text = "Clear"; textSize = 11f
        setBackgroundColor(C.chipBg); setTextColor(C.onSurface)
        setPadding(16,4,16,4)
        setOnClickListener { onClearPacketsClick(this@buildPacketContainer, it) }
    }
    modeBar.addView(clearBtn, LinearLayout.LayoutParams(WRAP, WRAP))
    searchRow.addView(modeBar, lp(MATCH, WRAP))

    // Source filter chips — IS / RF / ALL, followed by the type chips in the same row
    val srcChipScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; setPadding(0,6,0,0) }
    val srcChipRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    srcChipScroll.addView(srcChipRow)
    val srcChipsMap = linkedMapOf<String, TextView>()
    listOf("ALL" to "🌐+📻 All", "IS" to "🌐 IS only", "RF" to "📻 RF only")
        .forEach { (key, chipLabel) ->
            val chip = UiHelpers.ViewFactory.newChip(this, chipLabel, 11f).apply {
                setPadding(14,7,14,7)
                setTextColor(if (key == "ALL") C.chipActiveText else C.onSurfaceDim)
                setBackgroundColor(if (key == "ALL") C.chipActive else C.chipBg)
                srcChipRow.addView(this, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(4,0,4,0) })
            }
            srcChipsMap[key] = chip
            // The key ("ALL", "IS" or "RF") goes to vm.setSourceFilter unchanged.
            chip.setOnClickListener { onSourceChipClick(this, key, srcChipsMap, it) }
        }
    // Separator between source and type chips
    srcChipRow.addView(UiHelpers.ViewFactory.newTitle(this, "│").also { it.setTextColor(C.divider); it.textSize=16f; it.setPadding(4,0,4,0) })

    // Type filter chips
    val chips = linkedMapOf<String, TextView>()
    // These keys are PacketType constant names, plus "ALL"; this set has more types than the map
    // strip's chips.
    listOf("ALL" to "All", "POSITION" to "📍 Pos", "MESSAGE" to "✉ Msg",
        "WEATHER" to "🌤 WX", "OBJECT" to "📦 Obj", "ITEM" to "🔹 Item",
        "STATUS" to "💬 Status", "TELEMETRY" to "📊 Telm").forEach { (key, chipLabel) ->
        val chip = UiHelpers.ViewFactory.newChip(this, chipLabel, 12f).apply {
            setPadding(20,8,20,8)
            setTextColor(if (key == "ALL") C.chipActiveText else C.onSurfaceDim)
            setBackgroundColor(if (key == "ALL") C.chipActive else C.chipBg)
            srcChipRow.addView(this, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(4,0,4,0) })
        }
        chips[key] = chip
        chip.setOnClickListener { onPacketTypeChipClick(this, key, chips, it) }
    }
    searchRow.addView(srcChipScroll, lp(MATCH, WRAP))

    // Search field at bottom
    val searchEdit = EditText(this).apply {
        hint = "Search callsign or comment…"
        textSize = 13f; isSingleLine = true
        setTextColor(C.onSurface); setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg)
        setPadding(14,8,14,8)
        // Every edit sends the whole current text to vm.setSearchQuery, so clearing the field
        // sends an empty query.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { vm.setSearchQuery(s.toString()) }
        })
    }
    searchRow.addView(searchEdit, lp(MATCH, WRAP)
        .apply { topMargin = 6 })
    container.addView(searchRow, lp(MATCH, WRAP))

    // Divider, then the packet list fills remaining space
    View(this).let { container.addView(it, UiHelpers.ViewFactory.fillParams(it, this, MATCH, 1)) }
    // The list gets height 0 with weight 1, filling all space below the header and divider.
    container.addView(packetList, LinearLayout.LayoutParams(MATCH, 0, 1f))

    // Raw toggle
    var showingRaw = false
    // showingRaw is captured by this lambda and persists across taps. Each flip sets the adapter's
    // raw mode, shows or hides the save button and swaps the title and chip colours.
    rawChip.setOnClickListener {
        showingRaw = !showingRaw
        packetAdapter.setRawMode(showingRaw)
        if (showingRaw) {
            saveBtn.visibility = View.VISIBLE
            rawChip.setBackgroundColor(C.accent); rawChip.setTextColor(C.accentText)
            titleTv.text = "📡 Raw"
        } else {
            saveBtn.visibility = View.GONE
            rawChip.setBackgroundColor(C.chipBg); rawChip.setTextColor(C.onSurfaceDim)
            titleTv.text = "📋 Packets"
        }
    }

    // 💾 Save button — raw mode only, saves the listed packets and shares the file
    saveBtn.setOnClickListener { shareRawFeed(this, it) }

    return container
}

/**
 * AllCaps upper-cases letters as they are typed, and LengthFilter stops input at 9 characters,
 * enough for "N0CALL-15". Both buttons re-read and trim the field when tapped.
 */
fun MainActivity.showMapCallsignSearch() {
    // Builds a dialog that finds a callsign on the map
    val input = EditText(this).apply {
        hint = "Callsign (e.g. N0CALL or N0CALL-9)"
        textSize = 15f
        setTextColor(C.onSurface); setHintTextColor(C.onSurfaceDim)
        setBackgroundColor(C.inputBg)
        setPadding(12,10,12,10)
        filters = arrayOf(
            InputFilter.AllCaps(),
            InputFilter.LengthFilter(9))
    }
    // Find searches live stations and then the heard log. The neutral button opens a browser
    // search. Cancel only dismisses.
    val dlg = AlertDialog.Builder(this)
        .setTitle("🔍 Find Station on Map")
        .setView(input)
        .setPositiveButton("Find") { d, w -> onFindCallsignClick(input, this, d, w) }
        .setNeutralButton("Search APRS-IS") { d, w -> openAprsFiSearch(input, this, d, w) }
        .setNegativeButton("Cancel", null)
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dlg.show()
    // Button styling happens after show(), once the dialog has created its buttons.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.let { UiHelpers.ViewFactory.stylePositiveButton(it) }
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(C.cyan)
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { UiHelpers.ViewFactory.styleCancelButton(it) }
    // Focus goes to the field so typing can start at once.
    input.requestFocus()
}

/** Clear of the debug log. */
fun clearAppLog(debugAdapter: DebugLogAdapter, v: View) {
    // The adapter is refreshed after clearing so the list shows the now-empty log.
    AppLogger.clear()
    debugAdapter.refresh()
}

/** 💾 Save of the debug log: saves it and shares the file. */
fun shareDebugLog(activity: MainActivity, v: View) {
    with(activity) {
        val file = AppLogger.saveToFile(this)
        // A null file means saving failed, and only a short toast is shown. If the save worked but
        // building the URI or chooser throws, the toast reports where the file was written
        // instead.
        if (file != null) {
            try {
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws if the file is outside the provider's configured paths, and the catch
                // below handles that.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "$packageName.fileprovider", file)
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "EXAMPLE APRS Debug Log")
                        // Read permission on the content URI lets whichever app the user picks
                        // open the file.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }, "Share Debug Log"))
            } catch (e: Exception) {
                Toast.makeText(activity, "Saved to: ${file.absolutePath}", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity, "Failed to save log", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Clear of the comms monitor. */
fun clearCommsLog(activity: MainActivity, commsAdapter: CommsAdapter, v: View) {
    // The view model's log is cleared and the adapter is given an empty list at once, rather than
    // waiting for rawLog to emit.
    activity.vm.clearRawLog(); commsAdapter.refresh(emptyList())
}

/** 💾 Save of the comms monitor: writes the raw log to a file and shares it. */
fun shareCommsLog(activity: MainActivity, v: View) {
    with(activity) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable, and the app's
            // internal files directory is used then.
            val dir = getExternalFilesDir(null) ?: filesDir
            val file = File(dir, "example_aprs_comms.txt")
            val entries = vm.rawLog.value
            // The file holds a title line, a "Saved:" time line, 60 '=' characters, a blank line,
            // then one rawLog entry per line. The name is fixed, so each save overwrites the last.
            file.writeText("EXAMPLE APRS Comms Monitor\nSaved: ${LocalDateTime.now()}\n" +
                "=".repeat(60) + "\n\n" + entries.joinToString("\n"))
            val uri = FileProvider.getUriForFile(
                activity,
                "$packageName.fileprovider", file)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "EXAMPLE APRS Comms Monitor")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }, "Share Comms Log"))
        } catch (e: Exception) {
            // Any failure in writing, URI lookup or starting the chooser ends here with the
            // exception message.
            Toast.makeText(activity, "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/** The App Log tab of the debug view. */
fun selectAppLogTab(debugList: ListView, hdr: LinearLayout, commsPanel: LinearLayout, tabAppLog: TextView, tabComms: TextView, v: View) {
    // Shows the App Log list and its header, hides the comms panel and restyles the tabs to match.
    debugList.visibility = View.VISIBLE
    hdr.visibility = View.VISIBLE
    commsPanel.visibility = View.GONE
    tabAppLog.apply { setTextColor(C.accent); setBackgroundColor(C.background) }
    tabComms.apply { setTextColor(C.onSurfaceDim); setBackgroundColor(C.surface) }
}

/** The Comms tab of the debug view. */
fun selectCommsTab(debugList: ListView, hdr: LinearLayout, commsPanel: LinearLayout, tabAppLog: TextView, tabComms: TextView, v: View) {
    // Hides the App Log list and its header, shows the comms panel and restyles the tabs to match.
    debugList.visibility = View.GONE
    hdr.visibility = View.GONE
    commsPanel.visibility = View.VISIBLE
    tabComms.apply { setTextColor(C.accent); setBackgroundColor(C.background) }
    tabAppLog.apply { setTextColor(C.onSurfaceDim); setBackgroundColor(C.surface) }
}

/** The click of a HUD button: runs the button's action. */
fun onHudButtonClick(action: () -> Unit, v: View) = action()

/** Measure on the HUD: asks the page whether measuring is on and flips it. */
fun toggleMeasure(measureBtn: Button, activity: MainActivity, v: View) {
    // The button style follows the page's own measuring state, read at tap time, rather than a
    // flag kept here.
    with(activity) {
        val evalCb = android.webkit.ValueCallback<String> { measuring ->
            val isActive = measuring?.trim() == "true"
            // evaluateJavascript hands back the result as a JSON string, so only the exact text
            // "true" counts as active. "false", "null" or a null value all lead to starting a new
            // measurement.
            if (isActive) {
                // Turn off
                webView.evaluateJavascript("clearMeasure(); null", null)
                measureBtn.apply {
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    setTextColor(C.accent)
                }
            } else {
                // Turn on
                webView.evaluateJavascript("startMeasure(); null", null)
                measureBtn.apply {
                    setBackgroundColor(applyAlpha(C.accent, 68))
                    setTextColor(C.accent)
                }
                Toast.makeText(this, "Tap two points to measure. Tap again to clear.",
                    Toast.LENGTH_SHORT).show()
            }
        }
        // The call is asynchronous; the style change and the start or stop happen later, inside
        // evalCb.
        webView.evaluateJavascript("isMeasuring()", evalCb)
    }
}

/** A type chip of the map HUD: highlights it, filters the packets and the map. */
fun onMapFilterChipClick(activity: MainActivity, key: String, chips: Map<String, TextView>, v: View) {
    // The HUD chips are dimmed to a transparent background, unlike the packets-tab chips, which
    // fall back to chipBg.
    with(activity) {
        chips.forEach { (k, chip) ->
            chip.setTextColor(if (k == key) C.chipActiveText else C.onSurfaceDim)
            chip.setBackgroundColor(if (k == key) C.chipActive else android.graphics.Color.TRANSPARENT)
        }
        // valueOf throws for a name that is not a PacketType constant; the catch turns that into
        // null, the same as "ALL".
        vm.setFilterType(
            if (key == "ALL") null
            else try { PacketType.valueOf(key) } catch (e: Exception) { null })
        // The page receives the raw key in quotes, for example filterType('WEATHER'), including
        // 'ALL'.
        webView.evaluateJavascript("filterType('$key');", null)
    }
}

/** Auto of the packets tab: flips auto-scroll and restyles the button. */
fun toggleAutoScroll(autoScrollPackets: Ref.BooleanRef, button: Button, activity: MainActivity, v: View) {
    // The flag is flipped in place so the caller's lambda sees the new value right after this
    // returns.
    autoScrollPackets.element = !autoScrollPackets.element
    button.setBackgroundColor(if (autoScrollPackets.element) applyAlpha(C.accent, 68) else C.chipBg)
    button.setTextColor(if (autoScrollPackets.element) C.accent else C.onSurfaceDim)
}

/** Clear of the packets tab. */
fun onClearPacketsClick(activity: MainActivity, v: View) {
    // Only the view model is asked to clear; the list updates from whatever vm then publishes.
    activity.vm.clearPackets()
}

/** A source chip (All / IS / RF) of the packets tab. */
fun onSourceChipClick(activity: MainActivity, key: String, srcChipsMap: Map<String, TextView>, v: View) {
    // The filter is set first, then every source chip is restyled, with only the chip for key
    // highlighted.
    activity.vm.setSourceFilter(key)
    srcChipsMap.forEach { (k, chip) ->
        chip.setTextColor(if (k == key) C.chipActiveText else C.onSurfaceDim)
        chip.setBackgroundColor(if (k == key) C.chipActive else C.chipBg)
    }
}

/** A type chip of the packets tab. */
fun onPacketTypeChipClick(activity: MainActivity, key: String, chips: Map<String, TextView>, v: View) {
    // Same restyling as the map chips, but inactive chips use chipBg and nothing is sent to the
    // page.
    chips.forEach { (k, chip) ->
        chip.setTextColor(if (k == key) C.chipActiveText else C.onSurfaceDim)
        chip.setBackgroundColor(if (k == key) C.chipActive else C.chipBg)
    }
    activity.vm.setFilterType(
        if (key == "ALL") null
        else try { PacketType.valueOf(key) } catch (e: Exception) { null })
}

/** 💾 of the raw feed: writes the listed packets to a file and shares it. */
fun shareRawFeed(activity: MainActivity, v: View) {
    // Saves exactly the rows packetAdapter currently holds, so the active filters and search
    // decide what is written.
    with(activity) {
        try {
            val file = File(getExternalFilesDir(null) ?: filesDir, "example_aprs_raw.txt")
            // Each row becomes "[HH:mm:ss] raw", for example "[14:03:22] " followed by the raw
            // packet text. The formatter carries the device time zone so times print in local
            // time.
            val entries = (0 until packetAdapter.count).map { i ->
                val p = packetAdapter.getItem(i)
                val ts = DateTimeFormatter.ofPattern("HH:mm:ss")
                    .withZone(ZoneId.systemDefault()).format(p.timestamp)
                "[$ts] ${p.raw}"
            }
            // The layout matches the comms save: title, "Saved:" line, 60 '=' characters, a blank
            // line, then one entry per line in a fixed file that each save overwrites.
            file.writeText("EXAMPLE APRS Raw Feed\nSaved: ${LocalDateTime.now()}\n" +
                "=".repeat(60) + "\n\n" + entries.joinToString("\n"))
            val uri = FileProvider.getUriForFile(
                activity,
                "$packageName.fileprovider", file)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "EXAMPLE APRS Raw Feed")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }, "Share Raw Feed"))
        } catch (e: Exception) {
            Toast.makeText(activity, "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Find of the map callsign search: centres on the station, or on its last logged position. */
fun onFindCallsignClick(input: EditText, activity: MainActivity, d: DialogInterface, w: Int) {
    with(activity) {
        val cs = input.text.toString().trim().uppercase()
        // A blank entry returns without searching; the dialog still closes, since tapping an
        // AlertDialog button dismisses it.
        if (cs.isBlank()) return
        // An exact key match is tried first. Otherwise the first entry with the same base call
        // before '-' is used, so "N0CALL" can match "N0CALL-9". Which SSID wins depends on the
        // map's iteration order.
        val found = vm.stationMap.value[cs]
            ?: vm.stationMap.value.entries
                .firstOrNull { it.key.substringBefore('-') == cs.substringBefore('-') }?.value
        // A missing station and a station without a position both fall back to the heard log. That
        // lookup requires an exact callsign match, ignoring case.
        if (found?.position == null) {
            val heardHit = HeardLog.getAll()
                .firstOrNull { it.callsign.equals(cs, ignoreCase = true) }
            if (heardHit?.lastLat != null && heardHit.lastLon != null) {
                switchTab(0)
                // switchTab(0) runs first. Posting to webView defers the JavaScript until queued
                // UI work, including the tab switch, has run.
                webView.post { centerOnHeardEntry(activity, heardHit) }
                Toast.makeText(this, "Found $cs in station log", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "$cs not found — may be outside filter range", Toast.LENGTH_LONG).show()
            }
        } else {
            // By this branch found and its position are both non-null, so the position can be
            // typed as non-null.
            val position: Position = found.position
            switchTab(0)
            webView.post {
                // Zoom level 14 is used here, as it is for heard-log hits.
                webView.evaluateJavascript("setView(${position.lat},${position.lon},14);", null)
            }
            Toast.makeText(this, "Found $cs", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Search APRS-IS of the map callsign search: opens aprs.fi's raw packets for the callsign. */
fun openAprsFiSearch(input: EditText, activity: MainActivity, d: DialogInterface, w: Int) {
    // A blank field opens nothing. Otherwise the trimmed, upper-cased callsign is placed in the
    // aprs.fi raw-packet URL as typed.
    with(activity) {
        // Open the raw packet search on aprs.fi in the browser
        val cs = input.text.toString().trim().uppercase()
        if (cs.isNotBlank()) {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://aprs.fi/?c=raw&call=$cs")))
        }
    }
}

/** A station found only in the heard log: centres the map on its last position. */
fun centerOnHeardEntry(activity: MainActivity, heardHit: HeardEntry) {
    // It is called only after both lastLat and lastLon were checked non-null, so neither prints as
    // "null" in the script.
    activity.webView.evaluateJavascript("setView(${heardHit.lastLat},${heardHit.lastLon},14);", null)
}

/** A map-type button of the HUD (Map / OSM / Sat / Topo): highlights it and switches the layer. */
fun onMapLayerButtonClick(layerBtns: List<Button>, i: Int, activity: MainActivity, key: String, v: View?) {
    // Every layer button is dimmed first, then only button i is highlighted. Its key, for example
    // 'satellite', is sent to setMapLayer.
    layerBtns.forEach {
        it.setTextColor(C.onSurfaceDim)
        it.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }
    layerBtns[i].setTextColor(C.accent)
    layerBtns[i].setBackgroundColor(applyAlpha(C.accent, 68))
    activity.webView.evaluateJavascript("setMapLayer('$key');", null)
}
