/*
 * Runs the client's single screen, built in code: a status bar with menu, night and theme buttons
 * sits over a frame of seven stacked tab views. switchTab shows one of them and pushes the tab it
 * left onto a capped back stack, which handleBackPress unwinds. onCreate binds the view model and
 * registers a receiver and callbacks, then calls buildUI. buildUI wires the map WebView to
 * MapBridge and starts collectors that push connection, packet, beacon, station and message state
 * into the views. The companion holds the bodies of click handlers and delayed start-up tasks,
 * each taking the activity as a parameter.
 */
package com.zenvalin.aprsclient

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.audio.AfskModem
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AppTheme
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.BulletinStore
import com.zenvalin.aprsclient.data.BulletinType
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.data.PacketType
import com.zenvalin.aprsclient.data.TileCache
import com.zenvalin.aprsclient.data.WeatherHistory
import com.zenvalin.aprsclient.data.fullCallsign
import com.zenvalin.aprsclient.ui.map.MapBridge
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before buildUI, the collectors or the message receiver read it.
     * Any code that runs earlier in the activity's life would hit an uninitialised property.
     */
    internal lateinit var vm: MainViewModel
    internal lateinit var webView: WebView
    internal lateinit var bridge: MapBridge
    internal lateinit var packetAdapter: PacketAdapter
    // ── Messaging UI refs ─────────────────────────────────────────────────
    internal lateinit var msgListView:    ListView
    internal lateinit var msgToField:     EditText
    internal lateinit var msgAdapter:     MessageAdapter
    internal lateinit var mapHud:         FrameLayout
    /**
     * Indexed by tab number: 0 map, 1 packets, 2 messages, 3 debug, 4 settings, 5 bulletins, 6
     * station log. handleBackPress, switchTab, applyTheme and the menu all rely on these numbers,
     * so inserting a view here shifts every tab after it.
     */
    internal lateinit var allViews:       List<View>
    internal lateinit var rootView:       LinearLayout
    internal lateinit var countBadge:     TextView
    internal lateinit var qualityDot:     TextView
    @JvmField internal var stationCountAtLastLogView = 0  // station count when log was last opened
    /**
     * Holds totalPacketsReceived as it was when the Packets menu row was last chosen. The menu
     * shows the difference as a "+n" badge on that row.
     */
    @JvmField internal var packetCountAtLastPacketsView = 0
    /**
     * Running total maintained by countNewPackets. It only grows, even when the packet list is
     * cleared or trimmed, so it can exceed the list's size.
     */
    @JvmField internal var totalPacketsReceived = 0
    internal var currentTab = 0         // currently visible tab index
    /**
     * Tabs left through switchTab, newest at the end, capped at ten entries. handleBackPress pops
     * from the end.
     */
    private val tabBackStack = ArrayDeque<Int>()
    /**
     * True only while tab 2 is the visible tab. Both switchTab and handleBackPress keep it in step
     * with currentTab.
     */
    internal var messagesTabVisible = false
    // Tab switcher — replaced by buildUI once the views exist
    internal var switchTab: (Int) -> Unit = {}

    // Handle back button — go back through tab history, then exit
    private fun handleBackPress(): Boolean {
        // On Messages tab with thread open — close thread first
        if (currentTab == 2) {
            // Both refs must be set and the conversation view visible. Otherwise back falls
            // through to the tab history. Clearing currentConvPeer marks that no conversation is
            // open any more.
            val convView = _convViewRef
            val threadPanel = _threadViewRef
            if (convView != null && threadPanel != null && convView.visibility == View.VISIBLE) {
                convView.visibility = View.GONE
                threadPanel.visibility = View.VISIBLE
                currentConvPeer = null
                return true
            }
        }
        // Popping sets visibility directly instead of calling switchTab. The popped tab is
        // therefore not pushed again. The map's overlay and messagesTabVisible follow the popped
        // tab; the rest of switchTab's per-tab work (rebuilding panels, marking read) is not
        // repeated.
        if (tabBackStack.isNotEmpty()) {
            currentTab = tabBackStack.removeLast()
            allViews.forEachIndexed { i, v -> v.visibility = if (i == currentTab) View.VISIBLE else View.GONE }
            mapHud.visibility = if (currentTab == 0) View.VISIBLE else View.GONE
            messagesTabVisible = (currentTab == 2)
            return true
        }
        if (currentTab == 0) {
            confirmExit()
            return true
        }
        // Not on map — clear stack and go to map
        // switchTab(0) pushes the current tab, so the stack is cleared after it. A second back
        // press then offers exit.
        switchTab(0)
        tabBackStack.clear()
        return true
    }
    internal lateinit var statusTv:       TextView
    internal lateinit var connectBtn:     Button
    internal lateinit var menuBtn:        Button   // ☰ overflow menu — always visible
    internal lateinit var smartBeaconBadge: TextView

    // ── SmartBeaconing / Follow Me ───────────────────────────────────────────
    internal var locationListener: LocationListener? = null
    internal var locationManager:  LocationManager? = null

    /**
     * Cached in memory and mirrored into the widget_prefs file under beacon_time. While the field
     * is empty, the getter falls back to the stored value, so a new activity instance still shows
     * the last beacon time. The setter writes only non-empty values. Assigning an empty string
     * therefore clears the cache, but the getter keeps returning the stored time.
     */
    internal var lastBeaconTime: String = ""
        get() {
            var value = field
            if (value.isEmpty()) {
                value = getSharedPreferences("widget_prefs", MODE_PRIVATE).getString("beacon_time", "") ?: ""
            }
            return value
        }
        set(value) {
            field = value
            if (value.isNotEmpty()) {
                getSharedPreferences("widget_prefs", MODE_PRIVATE).edit().putString("beacon_time", value).apply()
            }
        }
    /**
     * Kept so that a new countdown, or stopReconnectCountdown, can cancel the running one before
     * it writes the status text again.
     */
    private var reconnectCountdownJob: Job? = null
    internal var lastWidgetUpdate = 0L
    // Last known position
    internal var lastKnownLat: Double? = null
    internal var lastKnownLon: Double? = null
    internal var gpsTimeoutHandler: Handler? = null
    // Consecutive GPS requests that timed out with no fix
    internal var consecutiveGpsTimeouts = 0
    internal var gpsRequestActive = false

    internal var trackLocationListener: LocationListener? = null
    internal var currentDebugListener: (() -> Unit)? = null
    internal var wasLoggedIn = false

    // ── Unread message tracking ───────────────────────────────────────────
    internal var unreadMessages = 0
    internal var lastMessagesReadMs = 0L  // persisted last time Messages tab opened

    internal val MAX_GPS_TIMEOUTS = 3
    internal val SMART_RATE_SLOW_SECS = 300
    internal val SMART_RATE_FAST_SECS = 30
    internal val SMART_TURN_MIN_ANGLE = 30.0f
    internal val SMART_TURN_MIN_SPEED = 3.0f
    internal val activeObjects = mutableListOf<Triple<String, Double, Double>>()

    /**
     * Registered in onCreate for the SEND_MESSAGE action. An intent missing either the to or the
     * text extra is dropped without sending. After handing the text to the view model, it calls
     * AprsNotifications.cancel with the recipient's callsign.
     */
    private val sendMessageReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: android.content.Context, intent: android.content.Intent) {
            val to   = intent.getStringExtra("to")   ?: return
            val text = intent.getStringExtra("text") ?: return
            vm.sendMessage(to, text)
            AprsNotifications.cancel(ctx, to)
        }
    }

    /**
     * Registered as a field initializer, that is, during construction and before the activity
     * starts, which registerForActivityResult requires. A cancelled pick or a result without a URI
     * does nothing. Otherwise KmlPickerLoader reads the chosen file on the IO dispatcher, off the
     * main thread.
     */
    internal val kmlPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val uri = result.data?.data ?: return@registerForActivityResult
        lifecycleScope.launch(Dispatchers.IO) { KmlPickerLoader(this@MainActivity, uri).load() }
    }

    /**
     * Code outside this class can test the lateinit views with these before touching them. Reading
     * one before buildUI has set it throws UninitializedPropertyAccessException.
     */
    internal fun isAllViewsInit(): Boolean = ::allViews.isInitialized
    internal fun isCountBadgeInit(): Boolean = ::countBadge.isInitialized
    internal fun isMenuBtnInit(): Boolean = ::menuBtn.isInitialized
    internal fun isMsgAdapterInit(): Boolean = ::msgAdapter.isInitialized
    internal fun isQualityDotInit(): Boolean = ::qualityDot.isInitialized
    internal fun isSmartBadgeInit(): Boolean = ::smartBeaconBadge.isInitialized

    // ── Build UI entirely in code ─────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun buildUI() {
        // The status bar goes first, then a content FrameLayout holding the map, its overlay and
        // six other tab views, all hidden except the one switchTab later shows. Order matters:
        // setContentView runs before the WebView exists, the local switchTab is published to the
        // field before switchTab(0), and the collectors start last, once every view they write to
        // exists.
        rootView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(c.background)
        }

        // ── Status bar ─────────────────────────────────────────────
        val statusBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(c.statusBarBg)
            gravity = Gravity.CENTER_VERTICAL
        }

        // ☰ overflow menu — always visible at far left
        menuBtn = Button(this).apply {
            text = "☰"; textSize = 20f
            setTextColor(c.accent)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(12, 0, 16, 0)
            minWidth = 0; minimumWidth = 0
        }
        statusBar.addView(menuBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        // Divider between menu and status
        val divider = View(this).apply {
            setBackgroundColor(c.divider)
        }
        statusBar.addView(divider, LinearLayout.LayoutParams(1, dpToPx(24)).apply {
            setMargins(4, 0, 4, 0)
        })

        // Called to leave night mode; set once the night button exists
        lateinit var onNightModeOff: () -> Unit

        // Theme toggle — ◑ dark ↔ light
        val themeBtn = Button(this).apply {
            // The label shows the theme a tap switches to: a sun while the theme is dark, the half
            // circle otherwise. Night mode sets the sun directly because it forces the dark theme.
            text = if (vm.settings.value.theme == AppTheme.DARK) "\u2600" else "◑"; textSize = 16f
            setTextColor(c.onSurfaceDim)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(12, 0, 12, 0)
            minWidth = 0; minimumWidth = 0
        }
        themeBtn.setOnClickListener {
            // The lambda reads onNightModeOff only when clicked, after the assignment below has
            // run, so the lateinit local is set by then. Each click wraps the current function in
            // a fresh ObjectRef for toggleTheme.
            onThemeButtonClick(this, themeBtn, Ref.ObjectRef<(() -> Unit)?>().apply { element = onNightModeOff }, it)
        }

        // Boxes shared by the night button, restoreBrightness and onNightModeOff, so all three
        // read and write one flag and one saved theme. preNightTheme holds DARK until night mode
        // first records the theme in use.
        val nightModeActive = Ref.BooleanRef()
        val preNightTheme = Ref.ObjectRef<AppTheme>().apply { element = AppTheme.DARK }

        // Night mode button ☽ — applies dark theme, dark map (CartoDB) + 15% brightness
        val nightBtn = Button(this).apply {
            text = "☽"; textSize = 16f
            setTextColor(c.onSurfaceDim)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(12, 0, 12, 0)
            minWidth = 0; minimumWidth = 0
        }

        // Restore system brightness and the theme used before night mode
        fun restoreBrightness() {
            nightModeActive.element = false
            val lp = window.attributes
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting. The attributes
            // object must be assigned back to the window for the change to take effect.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            window.attributes = lp
            nightBtn.setTextColor(c.onSurfaceDim)
            nightBtn.text = "☽"
            lifecycleScope.launch { restoreTheme(this@MainActivity, preNightTheme.element) }
        }
        // Only while night mode is on: the theme button calls this after every toggle.
        onNightModeOff = { if (nightModeActive.element) restoreBrightness() }

        nightBtn.setOnClickListener { onNightModeClick(nightModeActive, this, preNightTheme, nightBtn, themeBtn, it) }
        statusBar.addView(nightBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        statusBar.addView(themeBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        // Quality dot
        qualityDot = TextView(this).apply {
            text = "●"; textSize = 12f
            setPadding(4, 0, 4, 0)
            setTextColor(c.onSurfaceDim)
            gravity = Gravity.CENTER_VERTICAL
        }
        statusBar.addView(qualityDot, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        // Status text — takes remaining space
        statusTv = TextView(this).apply {
            // Matches the final "Disconnected" branch of updateStatusBar, so the label looks the
            // same before the first state arrives.
            text = "Disconnected"; setTextColor(c.onSurfaceDim); textSize = 13f
            setPadding(4, 0, 8, 0)
            typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER_VERTICAL
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
        }
        statusBar.addView(statusTv, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Connect button — hidden, connect controlled via Settings toggle
        connectBtn = Button(this).apply {
            // Never shown, but the menu's APRS-IS row calls performClick on it. Its click
            // listener, set further down, is therefore the live connect path and must stay.
            visibility = View.GONE
        }

        rootView.addView(statusBar, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // ── Content area ──────────────────────────────────────────
        val contentArea = FrameLayout(this)
        // Zero height with weight 1 makes the content area take all the height left below the
        // status bar.
        rootView.addView(contentArea, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(rootView)

        // ── WebView (map) ─────────────────────────────────────────
        webView = WebView(this).apply {
            settings.apply {
                // The map is an HTML page driven through evaluateJavascript and the bridge, so
                // scripts and DOM storage must be on for it to work.
                javaScriptEnabled   = true
                domStorageEnabled   = true
                allowFileAccess     = true
                cacheMode           = WebSettings.LOAD_DEFAULT
                mixedContentMode    = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            setBackgroundColor(c.background)
            webViewClient = object : WebViewClient() {
                // Runs after every page load, so theme and distance unit are sent to each fresh
                // page. The two restores are posted, which makes them run after this callback
                // returns.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    applyTheme()
                    // As MapWebViewClient does: saved waypoints and the saved map view come back.
                    view?.post { restoreWaypointsToMap() }
                    view?.post { restoreMapPosition() }
                }

                // Tiles saved for offline use are served from the tile cache.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    // Called off the main thread. Returning null lets the WebView fetch the URL
                    // itself, so non-tile URLs and tiles missing from the cache go to the network.
                    val url = request?.url?.toString() ?: return null
                    return if (TileCache.isTileUrl(url)) TileCache.getIfCached(url) else null
                }
            }
        }
        // The callbacks are set before loadUrl, so they are in place by the time the page can
        // start calling into the bridge.
        bridge = MapBridge(webView, vm, this)
        bridge.onStation = { call: String -> showStationDetail(call) }
        bridge.onMapLongPress = { lat, lon, distInfo -> showDropWaypointDialog(lat, lon, distInfo) }
        // Missing keys take the defaults shown, for example a repeater without coordinates opens
        // at 0.0, 0.0. A payload that is not JSON makes JSONObject throw, and the tap is ignored.
        bridge.onRepeaterClick = { json: String ->
            try {
                val obj = JSONObject(json)
                showRepeaterDetail(
                    obj.optString("call", "Unknown"),
                    obj.optString("freq", ""),
                    obj.optString("tone", ""),
                    obj.optDouble("lat", 0.0),
                    obj.optDouble("lon", 0.0))
            } catch (e: Exception) {}
        }
        bridge.onMapMoved = { lat, lon, zoom -> saveMapPosition(lat, lon, zoom) }
        // Page scripts reach the bridge as the global named Android.
        webView.addJavascriptInterface(bridge, "Android")
        webView.loadUrl("file:///android_asset/aprs_map.html")
        contentArea.addView(webView, fp())

        // Map HUD overlay
        mapHud = buildHud()
        contentArea.addView(mapHud, fp())

        // ── Packets view ──────────────────────────────────────────
        packetAdapter = PacketAdapter(this) { vm.settings.value }.apply {
            onTap = { packet -> showStationDetail(packet.fromCall) }
        }
        val packetList = ListView(this).apply {
            adapter = packetAdapter
            setBackgroundColor(c.background)
            this.divider = ColorDrawable(c.divider)
            dividerHeight = 1
        }
        val packetsView = buildPacketContainer(packetList)
        packetsView.visibility = View.GONE
        contentArea.addView(packetsView, fp())

        // ── Messages view ─────────────────────────────────────────
        val messagesView = buildMessagesView()
        messagesView.visibility = View.GONE
        contentArea.addView(messagesView, fp())

        // ── Settings panel — filled when the tab is opened ────────
        val settingsFrame = FrameLayout(this)
        settingsFrame.visibility = View.GONE
        contentArea.addView(settingsFrame, fp())

        // ── Debug view ────────────────────────────────────────────
        val debugView = buildDebugView()
        debugView.visibility = View.GONE
        contentArea.addView(debugView, fp())

        // ── Bulletins and Station Log panels — filled when opened ─
        val bulletinsFrame = FrameLayout(this)
        bulletinsFrame.visibility = View.GONE
        contentArea.addView(bulletinsFrame, fp())
        val heardFrame = FrameLayout(this)
        heardFrame.visibility = View.GONE
        contentArea.addView(heardFrame, fp())

        // Connects, or disconnects a live session (the body lives in onConnectClick, which the
        // Settings toggle also runs).
        connectBtn.setOnClickListener { onConnectClick(this) }
        // All switchable views, indexed by tab
        allViews = listOf(
            webView,           // 0 Map
            packetsView,       // 1 Packets
            messagesView,      // 2 Messages
            debugView,         // 3 Debug
            settingsFrame,     // 4 Settings
            bulletinsFrame,    // 5 Bulletins
            heardFrame         // 6 Station Log
        )
        // Overlays shown only with their tab
        val allHuds = listOf<View?>(mapHud, null, null, null, null, null, null)

        // Switch to a specific tab — pushes the current tab to history when the tab changes
        fun switchTab(index: Int) {
            // Only a real change is pushed, so reopening the current tab adds no history; Clear on
            // Bulletins relies on this to rebuild its tab. With ten entries stored, an eleventh
            // push drops the oldest, keeping the stack at ten.
            val fromTab = currentTab
            if (index != fromTab) {
                tabBackStack.addLast(fromTab)
                if (tabBackStack.size > 10) tabBackStack.removeFirst()
            }
            currentTab = index
            allViews.forEachIndexed { i, v -> v.visibility = if (i == index) View.VISIBLE else View.GONE }
            allHuds.forEachIndexed { i, v -> v?.visibility = if (i == index) View.VISIBLE else View.GONE }

            // On map tab, ensure WebView gets a fresh layout
            if (index == 0) {
                // One-shot listener: it removes itself on the first layout after the map is shown
                // and redraws then. The immediate forceMapRender below may run before that layout,
                // so both calls are kept.
                webView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        forceMapRender()
                    }
                })
                if (::webView.isInitialized) forceMapRender()
            }

            // Mark messages as read when Messages tab is viewed
            messagesTabVisible = (index == 2)
            // Zeroes the counter and saves the time in msg_read/last_read_ms, which onCreate reads
            // back, so the read point survives restarts. Then every active notification on the
            // aprs_messages channel is cancelled.
            if (index == 2) {
                unreadMessages = 0
                lastMessagesReadMs = System.currentTimeMillis()
                getSharedPreferences("msg_read", MODE_PRIVATE)
                    .edit().putLong("last_read_ms", lastMessagesReadMs).apply()
                updateMsgTabLabel()
                // Clear notification shade entries for messages
                val nm = getSystemService(NotificationManager::class.java)
                nm?.activeNotifications
                    ?.filter { it.notification.channelId == "aprs_messages" }
                    ?.forEach { nm.cancel(it.id) }
            }

            // Rebuilding picks up current values. Removing the old panel detaches it from the
            // window.
            if (index == 4) {
                // Rebuild settings panel each time it is opened
                settingsFrame.removeAllViews()
                settingsFrame.addView(buildSettings())
            }

            // Bulletins are marked read and the label updated before the view is built, so the
            // badge clears as soon as the tab opens.
            if (index == 5) {
                bulletinsFrame.removeAllViews()
                BulletinStore.markAllRead()
                updateMsgTabLabel()
                bulletinsFrame.addView(buildBulletinsView())
            }

            // A fresh view each time resets sort, filters and search. Detaching the old view
            // removes its HeardLog listener.
            if (index == 6) {
                heardFrame.removeAllViews()
                heardFrame.addView(buildHeardLogView())
            }
        }
        // Publishes the local function through the field, so menu actions, companion handlers and
        // handleBackPress all reach the same tab logic.
        this.switchTab = ::switchTab

        // Menu button — ☰ overflow menu
        menuBtn.setOnClickListener { onMenuButtonClick(this, it) }

        // Start on Map tab
        switchTab(0)

        // ── Observe state ──────────────────────────────────────────
        lifecycleScope.launch {
            listOf(KissTnc.connected, BluetoothTnc.connected, BleTnc.connected, AgwInterface.connected)
                .forEach { connected ->
                    lifecycleScope.launch { connected.collect(StatusBarFlowCollector(this@MainActivity)) }
                }
            // Label and colour, the connect button's text, the map cleared on reconnect, the
            // stations replayed once logged in, wasLoggedIn and the widget.
            vm.connectionState.collect(ConnectionStateCollector(this, this@MainActivity))
        }
        lifecycleScope.launch {
            // The list is fed by the filtered flow alone (it follows every packet), so a new packet
            // does not undo the type chips or the search.
            vm.packets.collect { newPackets -> countNewPackets(newPackets) }
        }
        // Each flow gets its own coroutine for the same reason: a collect call here does not
        // return while the activity lives.
        lifecycleScope.launch {
            vm.filteredPackets.collect(PacketListCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            // Each tick sends a GPS or fixed-QTH beacon.
            vm.beaconTick.collect(BeaconTickCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            vm.stationMap.collect(ConnectionQualityCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            vm.messages.collect(MessageBadgeCollector(this@MainActivity))
        }
    }

    // The newest packet already counted into totalPacketsReceived. The packet list only grows at
    // its end, so everything after this packet is new; if it is gone (cleared, or trimmed away)
    // the whole list is new.
    private var lastCountedPacket: AprsPacket? = null

    /**
     * Example: the last counted packet is b and the list is [a, b, c, d]. lastIndexOf gives 1, so
     * 4 − (1 + 1) = 2 packets are added. If b has been trimmed away, the index is −1 and all 4
     * count. An empty list adds nothing and resets the marker to null.
     */
    private fun countNewPackets(list: List<AprsPacket>) {
        val seen = lastCountedPacket?.let { list.lastIndexOf(it) } ?: -1
        totalPacketsReceived += list.size - (seen + 1)
        lastCountedPacket = list.lastOrNull()
    }

    // Status label and colour from the APRS-IS state and the RF links that are up. Called on the
    // UI thread whenever one of them changes (StatusBarFlowCollector).
    fun updateStatusBar() {
        // RF links are joined in a fixed order, so KISS and BLE up gives "KISS+BLE". The first
        // matching branch wins. Example: LoggedIn with KISS and BT up shows "IS + KISS+BT" in
        // green. An Error while any RF link is up shows cyan with the link list instead of the
        // error message. With no APRS-IS state matched, any RF link gives "RF: …".
        val rf = mutableListOf<String>()
        if (KissTnc.connected.value) rf.add("KISS")
        if (BluetoothTnc.connected.value) rf.add("BT")
        if (BleTnc.connected.value) rf.add("BLE")
        if (AgwInterface.connected.value) rf.add("AGW")
        if (AfskModem.isRunning) rf.add("Audio")
        val rfLabel = if (rf.isEmpty()) null else rf.joinToString("+")
        val state = vm.connectionState.value
        val (label, color) = when {
            state is ConnectionState.LoggedIn && rfLabel != null -> "IS + $rfLabel" to c.green
            state is ConnectionState.LoggedIn -> "IS Connected" to c.green
            state is ConnectionState.Connected && rfLabel != null -> "Connected \u00b7 ${state.host} + $rfLabel" to c.green
            state is ConnectionState.Connected -> "Connected" to c.green
            state is ConnectionState.Connecting -> "Connecting to ${state.host}…" to c.orange
            state is ConnectionState.Error && rfLabel != null -> "Error · RF: $rfLabel" to c.cyan
            state is ConnectionState.Error -> "Error: ${state.message}" to c.red
            rfLabel != null -> "RF: $rfLabel" to c.cyan
            else -> "Disconnected" to c.onSurfaceDim
        }
        statusTv.text = label
        statusTv.setTextColor(color)
    }

    // ── Station Log ───────────────────────────────────────────────────────

    private fun buildHeardLogView(): LinearLayout {
        // sortBy, searchText and the two filters are locals captured by the adapter and the chip
        // listeners, so each opening starts at Recent, All and an empty search. heardEntriesRef is
        // a one-element array, so the adapter and the companion's click handler share whichever
        // list is shown.
        var sortBy = HeardLog.SortBy.LAST_HEARD
        var searchText = ""
        val heardEntriesRef = arrayOf<List<HeardEntry>>(emptyList())
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(c.background)
        }

        // Header: title, station count, clear
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(c.surface)
            setPadding(16, 10, 16, 10)
        }
        val title = TextView(this).apply {
            text = "\ud83d\udc42 Station Log"
            setTextColor(c.onSurface)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val countLabel = TextView(this).apply {
            // This first figure is the whole log. After refresh it shows the size of the filtered
            // list instead.
            text = "${HeardLog.count()} stations"
            setTextColor(c.onSurfaceDim)
            textSize = 11f
            setPadding(0, 0, 12, 0)
        }
        header.addView(countLabel)
        val clearBtn = Button(this).apply {
            text = "Clear"
            textSize = 11f
            setBackgroundColor(c.chipBg)
            setTextColor(c.onSurface)
            setPadding(16, 4, 16, 4)
            setOnClickListener { HeardLog.clear() }
        }
        header.addView(clearBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(header, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Session statistics row
        val statsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(c.surface)
            setPadding(16, 6, 16, 8)
        }
        // The statistics row is computed once, when the view is built. Only the list and the count
        // label follow later log changes.
        val allEntries = HeardLog.getAll()
        // Status-only and unknown stations and blank callsigns cannot take the top spot. On a tie,
        // maxByOrNull keeps the first entry in getAll's order.
        val mostActive = allEntries
            .filter { it.bestType != PacketType.STATUS && it.bestType != PacketType.UNKNOWN && it.callsign.isNotBlank() }
            .maxByOrNull { it.packetCount }
        AppLogger.d("StationLog",
            "mostActive=${mostActive?.callsign} count=${mostActive?.packetCount} totalEntries=${allEntries.size}")
        val statsLabel = TextView(this).apply {
            val sessionMins = HeardLog.sessionDurationMins()
            val positioned = allEntries.count { it.hasPosition }
            val weather = allEntries.count { it.hasWeather }
            text = "\u23f1${sessionMins}m  \ud83d\udccd$positioned  \ud83c\udf24$weather  \ud83d\udcfb${allEntries.size}"
            setTextColor(c.onSurfaceDim)
            textSize = 11f
        }
        statsRow.addView(statsLabel, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 10, 0)
        })
        if (mostActive != null) {
            val topLabel = TextView(this).apply {
                text = "\ud83c\udfc6 ${mostActive.callsign} (${mostActive.packetCount})"
                setTextColor(c.green)
                textSize = 11f
                ellipsize = TextUtils.TruncateAt.END
                maxLines = 1
            }
            statsRow.addView(topLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // A tap on the session statistics opens the full packet statistics.
        statsRow.setOnClickListener { showPacketStatistics() }
        root.addView(statsRow, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val divider1 = View(this).apply { setBackgroundColor(c.divider) }
        root.addView(divider1, lp(LinearLayout.LayoutParams.MATCH_PARENT, 1))

        // Search box
        val searchField = EditText(this).apply {
            hint = "Search callsign or comment…"
            textSize = 12f
            setSingleLine(true)
            setTextColor(c.onSurface)
            setHintTextColor(c.onSurfaceDim)
            setBackgroundColor(c.inputBg)
            setPadding(14, 8, 14, 8)
        }
        root.addView(searchField, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Sort chips
        val sortScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(c.surface)
        }
        val sortRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(8, 6, 8, 6)
        }
        sortScroll.addView(sortRow)
        val sortOptions = listOf(
            "\ud83d\udd50 Recent" to HeardLog.SortBy.LAST_HEARD,
            "\ud83d\udd51 First" to HeardLog.SortBy.FIRST_HEARD,
            "\ud83d\udd24 Call" to HeardLog.SortBy.CALLSIGN,
            "\ud83d\udd22 Count" to HeardLog.SortBy.COUNT,
            "\ud83d\udccd Distance" to HeardLog.SortBy.DISTANCE)
        val sortChips = mutableListOf<TextView>()

        // Mode and source filter chips
        val filterScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(c.surface)
            setPadding(0, 4, 0, 4)
        }
        val filterRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(8, 2, 8, 2)
        }
        filterScroll.addView(filterRow)
        var stationModeFilter = "ALL"
        var stationSourceFilter = "ALL"
        // The keys are the codes refresh tests against. mapOf keeps insertion order, so the chips
        // appear as listed, with All first and highlighted.
        val modeOptions = mapOf(
            "ALL" to "All",
            "POSITIONED" to "\ud83d\udccd Pos",
            "WEATHER" to "\ud83c\udf24 WX",
            "MOBILE" to "\ud83d\ude97 Mobile")
        val modeChipViews = LinkedHashMap<String, TextView>()
        for ((key, label) in modeOptions) {
            val chip = TextView(this).apply {
                text = label
                textSize = 11f
                setPadding(14, 6, 14, 6)
                setTextColor(if (key == "ALL") c.chipActiveText else c.onSurfaceDim)
                setBackgroundColor(if (key == "ALL") c.chipActive else c.chipBg)
            }
            filterRow.addView(chip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(4, 0, 4, 0)
            })
            modeChipViews[key] = chip
        }
        val separator = TextView(this).apply {
            text = "│"
            setTextColor(c.divider)
            textSize = 16f
            setPadding(4, 0, 4, 0)
        }
        filterRow.addView(separator)
        val sourceOptions = mapOf(
            "ALL" to "\ud83c\udf10+\ud83d\udcfb All",
            "IS" to "\ud83c\udf10 IS",
            "RF" to "\ud83d\udcfb RF")
        val srcChipViews = LinkedHashMap<String, TextView>()
        for ((key, label) in sourceOptions) {
            val chip = TextView(this).apply {
                text = label
                textSize = 11f
                setPadding(14, 6, 14, 6)
                setTextColor(if (key == "ALL") c.chipActiveText else c.onSurfaceDim)
                setBackgroundColor(if (key == "ALL") c.chipActive else c.chipBg)
            }
            filterRow.addView(chip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(4, 0, 4, 0)
            })
            srcChipViews[key] = chip
        }
        // The filter row is added to root before the sort row, so it sits above the sort chips
        // even though sortScroll was created first.
        root.addView(filterScroll, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        for ((label, sort) in sortOptions) {
            val chip = TextView(this).apply {
                text = label
                textSize = 11f
                setPadding(16, 6, 16, 6)
                setTextColor(if (sort == sortBy) c.chipActiveText else c.onSurfaceDim)
                setBackgroundColor(if (sort == sortBy) c.chipActive else c.chipBg)
            }
            sortRow.addView(chip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(4, 0, 4, 0)
            })
            sortChips.add(chip)
        }
        root.addView(sortScroll, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val divider2 = View(this).apply { setBackgroundColor(c.divider) }
        root.addView(divider2, lp(LinearLayout.LayoutParams.MATCH_PARENT, 1))

        // Station list, re-filtered on every chip, search or log change
        val adapter = object : BaseAdapter() {
            // Search, mode and source tests are ANDed. Example: search "wx" with mode WEATHER and
            // source RF keeps only RF entries that have weather and whose callsign or comment
            // contains "wx" in any case. A blank or all-space search matches everything, since the
            // query is trimmed.
            fun refresh() {
                val query = searchText.trim()
                // Distance sorting uses the last known position, or the filter centre when none is
                // known yet.
                heardEntriesRef[0] = HeardLog.getAll(sortBy, lastKnownLat ?: vm.settings.value.filter.centerLat,
                    lastKnownLon ?: vm.settings.value.filter.centerLon).filter { e ->
                    val matchesSearch = query.isEmpty() ||
                        e.callsign.contains(query, ignoreCase = true) ||
                        e.lastComment.contains(query, ignoreCase = true)
                    val matchesMode = when (stationModeFilter) {
                        "POSITIONED" -> e.hasPosition
                        "WEATHER" -> e.hasWeather
                        "MOBILE" -> e.isMobile
                        else -> true
                    }
                    val matchesSource = when (stationSourceFilter) {
                        "IS" -> !e.isRf
                        "RF" -> e.isRf
                        else -> true
                    }
                    matchesSearch && matchesMode && matchesSource
                }
                countLabel.text = "${heardEntriesRef[0].size} stations"
                notifyDataSetChanged()
            }

            // Rows are read from the shared list that refresh replaces, so getCount and getView
            // always agree with the last refresh.
            override fun getCount() = heardEntriesRef[0].size
            override fun getItem(position: Int) = heardEntriesRef[0][position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val e = heardEntriesRef[0][position]
                return TextView(this@MainActivity).apply {
                    text = "${e.callsign}  (${e.packetCount})"
                    setTextColor(c.onSurface)
                    textSize = 13f
                    setPadding(16, 10, 16, 10)
                }
            }
        }
        // Fills the list before the ListView is attached, so it is populated from the first frame.
        adapter.refresh()
        val listView = ListView(this).apply {
            this.adapter = adapter
            setBackgroundColor(c.background)
            divider = ColorDrawable(c.divider)
            dividerHeight = 1
        }
        root.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        for ((key, chip) in modeChipViews) {
            chip.setOnClickListener {
                stationModeFilter = key
                for ((k, v) in modeChipViews) {
                    v.setTextColor(if (k == key) c.chipActiveText else c.onSurfaceDim)
                    v.setBackgroundColor(if (k == key) c.chipActive else c.chipBg)
                }
                adapter.refresh()
            }
        }
        for ((key, chip) in srcChipViews) {
            chip.setOnClickListener {
                stationSourceFilter = key
                for ((k, v) in srcChipViews) {
                    v.setTextColor(if (k == key) c.chipActiveText else c.onSurfaceDim)
                    v.setBackgroundColor(if (k == key) c.chipActive else c.chipBg)
                }
                adapter.refresh()
            }
        }
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString() ?: ""
                adapter.refresh()
            }
        })
        // Chip i corresponds to sortOptions[i], since both were built from the same list in the
        // same order.
        sortOptions.forEachIndexed { i, (_, sort) ->
            sortChips[i].setOnClickListener {
                sortBy = sort
                sortChips.forEachIndexed { j, chip ->
                    chip.setTextColor(if (j == i) c.chipActiveText else c.onSurfaceDim)
                    chip.setBackgroundColor(if (j == i) c.chipActive else c.chipBg)
                }
                adapter.refresh()
            }
        }

        // Live updates while the log is on screen
        val listener: () -> Unit = { runOnUiThread { adapter.refresh() } }
        HeardLog.listeners.add(listener)
        listView.setOnItemClickListener { parent, view, position, id ->
            onHeardLogItemClick(heardEntriesRef, this, parent, view, position, id)
        }
        // The listener is dropped when this view leaves the window, as when switchTab rebuilds the
        // frame. Without this, every past opening would keep refreshing a hidden list.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                HeardLog.listeners.remove(listener)
            }
        })
        return root
    }

    // ── Bulletins ─────────────────────────────────────────────────────────

    internal fun buildBulletinsView(): LinearLayout {
        // Each card marks its bulletin read as it is built, and updateMsgTabLabel runs at the end
        // so the badge reflects those marks. Colour follows type: NWS red, ANNOUNCEMENT cyan, all
        // others accent.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(c.background)
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(c.surface)
            setPadding(16, 12, 16, 12)
        }
        val title = TextView(this).apply {
            text = "\ud83d\udce2 Bulletins & Announcements"
            setTextColor(c.onSurface)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val sendBtn = Button(this).apply {
            text = "\ud83d\udce4 Send"
            textSize = 11f
            setBackgroundColor(c.accent)
            setTextColor(c.accentText)
            setPadding(16, 4, 16, 4)
            setOnClickListener { onSendBulletinClick(this@MainActivity, it) }
        }
        header.addView(sendBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 8, 0)
        })
        val clearBtn = Button(this).apply {
            text = "Clear"
            textSize = 11f
            setBackgroundColor(c.chipBg)
            setTextColor(c.onSurface)
            setPadding(16, 4, 16, 4)
            // As tab 5 is already current, switchTab(5) pushes no history and only rebuilds this
            // view, now showing the empty message.
            setOnClickListener { BulletinStore.clear(); switchTab(5) }
        }
        header.addView(clearBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(header, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val divider = View(this).apply { setBackgroundColor(c.divider) }
        root.addView(divider, lp(LinearLayout.LayoutParams.MATCH_PARENT, 1))

        val all = BulletinStore.all
        if (all.isEmpty()) {
            val empty = TextView(this).apply {
                text = "No bulletins received yet.\nBulletins and NWS alerts appear here."
                setTextColor(c.onSurfaceDim)
                textSize = 13f
                setPadding(24, 32, 24, 32)
            }
            root.addView(empty)
        } else {
            val scroll = ScrollView(this)
            val list = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(12, 8, 12, 8)
            }
            for (bulletin in all) {
                val color = when (bulletin.type) {
                    BulletinType.NWS -> c.red
                    BulletinType.ANNOUNCEMENT -> c.cyan
                    else -> c.accent
                }
                val card = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(c.surface)
                    setPadding(12, 10, 12, 10)
                }
                card.addView(TextView(this).apply {
                    text = "${bulletin.id}  ${bulletin.fromCall}"
                    setTextColor(color)
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                })
                card.addView(TextView(this).apply {
                    text = bulletin.text
                    setTextColor(c.onSurface)
                    textSize = 13f
                })
                card.addView(TextView(this).apply {
                    // Converted to the device's time zone before formatting.
                    text = LocalDateTime.ofInstant(bulletin.time, ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("HH:mm:ss dd/MM"))
                    setTextColor(c.onSurfaceDim)
                    textSize = 10f
                })
                bulletin.isRead = true
                list.addView(card)
                val cardDivider = View(this).apply { setBackgroundColor(c.divider) }
                list.addView(cardDivider, lp(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            }
            scroll.addView(list)
            root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        updateMsgTabLabel()
        return root
    }

    /**
     * The id field is upper-cased as typed and capped at nine characters, the addressee width
     * sendBulletin pads to. The text is capped at 67 characters. Presets only replace the id
     * field. A blank id or text makes the Send handler return without sending, and AlertDialog
     * still closes the dialog.
     */
    internal fun showSendBulletinDialog() {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 16, 20, 16)
            setBackgroundColor(c.background)
        }
        form.addView(TextView(this).apply {
            text = "BULLETIN ID"
            setTextColor(c.onSurfaceDim)
            textSize = 11f
            setPadding(0, 0, 0, 4)
        })
        form.addView(TextView(this).apply {
            text = "BLN0–BLN9 = general bulletins sent to all stations on frequency.\nBLNWX = weather,  BLNEMG = emergency,  BLNX = custom name (max 5 chars)."
            setTextColor(c.onSurfaceDim)
            textSize = 10f
            setPadding(0, 0, 0, 8)
        })
        val presetScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val presetRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        presetScroll.addView(presetRow)
        form.addView(presetScroll, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = 8
        })
        val idField = EditText(this).apply {
            setText("BLN0")
            setTextColor(c.onSurface)
            setHintTextColor(c.onSurfaceDim)
            setBackgroundColor(c.inputBg)
            setPadding(12, 8, 12, 8)
            filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(9))
        }
        form.addView(idField, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = 12
        })
        for (id in listOf("BLN0", "BLN1", "BLN2", "BLNWX", "BLNEMG")) {
            val chip = TextView(this).apply {
                text = id
                textSize = 11f
                setPadding(14, 6, 14, 6)
                setBackgroundColor(c.chipBg)
                setTextColor(c.onSurfaceDim)
                setOnClickListener { onBulletinPresetClick(idField, id, it) }
            }
            presetRow.addView(chip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, 6, 0)
            })
        }
        form.addView(TextView(this).apply {
            text = "BULLETIN TEXT (max 67 chars)"
            setTextColor(c.onSurfaceDim)
            textSize = 11f
            setPadding(0, 0, 0, 4)
        })
        val textField = EditText(this).apply {
            hint = "e.g. Net starts 19:30 UTC on 144.800 MHz"
            setTextColor(c.onSurface)
            setHintTextColor(c.onSurfaceDim)
            setBackgroundColor(c.inputBg)
            setPadding(12, 8, 12, 8)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(67))
            maxLines = 3
            minLines = 2
        }
        form.addView(textField, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = 8
        })
        form.addView(TextView(this).apply {
            text = "Transmitted via all connected interfaces (APRS-IS, KISS TNC, BT TNC, BLE TNC, AGW)."
            setTextColor(c.onSurfaceDim)
            textSize = 10f
        })
        val dialog = AlertDialog.Builder(this)
            .setTitle("\ud83d\udce4 Send Bulletin")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Send") { d, w -> onSendBulletinConfirmed(idField, textField, this, d, w) }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.accent)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.onSurfaceDim)
        textField.requestFocus()
    }

    /**
     * Example: id BLN0 padded to nine gives "BLN0" plus five spaces, and the info field ":BLN0
     * :text". APRS-IS gets the full line with TCPIP* and CRLF. KISS and AGW get the info with call
     * and path as separate arguments. The Bluetooth and BLE TNCs get a text line carrying the RF
     * path. Only links connected at call time are used.
     */
    internal fun sendBulletin(bulletinId: String, text: String) {
        val settings = vm.settings.value
        val call = settings.fullCallsign()
        // A blank configured path falls back to WIDE1-1,WIDE2-1.
        val rfPath = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
        // Bulletin addressee is padded to the 9-character APRS field
        val addressee = bulletinId.padEnd(9)
        val raw = "$call>APZGJJ,TCPIP*::$addressee:$text\r\n"
        val info = ":$addressee:$text"
        // The APRS-IS send runs in a coroutine, so the RF sends, the log line and the toast below
        // do not wait for it.
        lifecycleScope.launch { vm.sendRaw(raw) }
        if (KissTnc.connected.value) {
            KissTnc.sendFrame(info, call, rfPath)
        }
        if (BluetoothTnc.connected.value) {
            BluetoothTnc.sendText("$call>APZGJJ,$rfPath$info\r\n")
        }
        if (BleTnc.connected.value) {
            BleTnc.send("$call>APZGJJ,$rfPath$info\r\n")
        }
        if (AgwInterface.connected.value) {
            AgwInterface.sendAprs(info, call, path = rfPath)
        }
        // trim drops the raw line's trailing CRLF before logging.
        vm.appendRawLine(">> [BULLETIN $bulletinId] $raw".trim())
        Toast.makeText(this, "\ud83d\udce2 Bulletin $bulletinId sent", Toast.LENGTH_SHORT).show()
        AppLogger.i("Bulletin", "Sent $bulletinId: $text")
    }

    // ── Theme ─────────────────────────────────────────────────────────────

    internal fun applyTheme() {
        // Can run before buildUI has built the views. After the dialog style is applied, it stops
        // if rootView is unset and checks each later view on its own. The map gets theme and
        // distance unit by script. The settings panel is rebuilt only while it is the visible tab.
        // Any exception is logged, not thrown.
        try {
            // The platform's dialog text (title, message, items) follows the palette drawn behind it.
            theme.applyStyle(if (c == Themes.LIGHT) R.style.LightDialogs else R.style.DarkDialogs, true)
            if (!::rootView.isInitialized) return
            rootView.setBackgroundColor(c.background)
            if (::statusTv.isInitialized) {
                statusTv.setBackgroundColor(Color.TRANSPARENT)
            }
            if (::connectBtn.isInitialized) {
                connectBtn.setBackgroundColor(c.accent)
                connectBtn.setTextColor(c.accentText)
            }
            if (::menuBtn.isInitialized) {
                menuBtn.setTextColor(c.accent)
            }
            if (::webView.isInitialized) {
                val mode = if (c == Themes.LIGHT) "light" else "dark"
                webView.evaluateJavascript("setMapTheme('$mode');", null)
                val miles = vm.settings.value.distanceUnit == DistanceUnit.MILES
                webView.evaluateJavascript("setDistanceUnit($miles);", null)
            }
            if (::msgListView.isInitialized) {
                msgListView.setBackgroundColor(c.background)
                (msgListView.parent as? View)?.setBackgroundColor(c.background)
                if (::msgAdapter.isInitialized) {
                    msgAdapter.notifyDataSetChanged()
                }
            }
            if (::allViews.isInitialized) {
                val settingsFrame = allViews.getOrNull(4) as? FrameLayout
                if (settingsFrame != null && settingsFrame.visibility == View.VISIBLE) {
                    settingsFrame.removeAllViews()
                    settingsFrame.addView(buildSettings())
                }
            }
        } catch (e: Exception) {
            AppLogger.w("Theme", "applyTheme error: ${e.message}")
        }
    }

    // ── GPS filter centre ─────────────────────────────────────────────────

    internal fun applyGpsFilter(settings: AppSettings, lat: Double, lon: Double) {
        // Only the filter centre changes. The saved settings are a copy of the snapshot passed in.
        val updated = settings.copy(filter = settings.filter.copy(centerLat = lat, centerLon = lon))
        lifecycleScope.launch { vm.saveSettings(updated) }
    }

    /**
     * Does nothing without fine-location permission, or when neither the GPS nor the network
     * provider is enabled. GPS is preferred. Without a recent last fix, it asks for updates on the
     * main looper and uses the first fix. After 10000 ms, removeGpsFilterListener stops the
     * request and shows its toast.
     */
    internal fun updateFilterCentreFromGps(settings: AppSettings) {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(LocationManager::class.java) ?: return
        var provider = LocationManager.GPS_PROVIDER
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
        }
        var last: Location? = null
        try {
            // getLastKnownLocation can throw SecurityException if permission is revoked after the
            // check above. last then stays null and live updates are requested.
            last = lm.getLastKnownLocation(provider)
        } catch (e: SecurityException) {}
        // A fix under five minutes old is used directly
        if (last != null && System.currentTimeMillis() - last.time < 300000L) {
            applyGpsFilter(settings, last.latitude, last.longitude)
            return
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                lm.removeUpdates(this)
                applyGpsFilter(settings, location.latitude, location.longitude)
            }
        }
        try {
            lm.requestLocationUpdates(provider, 0L, 0f, listener, mainLooper)
            Handler(mainLooper).postDelayed({ removeGpsFilterListener(lm, listener, this) }, 10000L)
        } catch (e: SecurityException) {}
    }

    // ── Reconnect countdown ───────────────────────────────────────────────

    internal fun startReconnectCountdown(seconds: Int) {
        // Example: seconds = 3 shows 3s, 2s and 1s, one second apart. The 1s text stays until
        // something else writes the status. Zero or negative shows nothing. Cancelling first keeps
        // two countdowns from writing the label at once.
        reconnectCountdownJob?.cancel()
        reconnectCountdownJob = lifecycleScope.launch {
            for (remaining in seconds downTo 1) {
                statusTv.text = "Reconnecting in ${remaining}s…"
                delay(1000L)
            }
        }
    }

    internal fun stopReconnectCountdown() {
        reconnectCountdownJob?.cancel()
        reconnectCountdownJob = null
    }

    // ── Activity lifecycle ────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // vm is created and bound before anything reads it. The receiver, callbacks and theme
        // collector are set up before buildUI. The delayed tasks are posted on the main looper, so
        // they run only after onCreate returns: auto-connect at 500 ms, a notification open at 800
        // ms, objects at 2000 ms and the crash-log offer at 3000 ms.
        super.onCreate(savedInstanceState)
        vm = ViewModelProvider(this)[MainViewModel::class.java]
        (application as AprsApp).registerViewModel(vm)
        vm.bindService()
        AprsNotifications.createChannels(this)
        TileCache.init(this@MainActivity)

        // Load saved objects after the service has had time to connect
        Handler(mainLooper).postDelayed({ loadActiveObjects() }, 2000)

        // Android back button handling
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // handleBackPress always consumes the press. Because this callback is enabled, the
            // default finish never happens.
            override fun handleOnBackPressed() { handleBackPress() }
        })

        // Handle tap on message notification — open the relevant conversation
        intent?.getStringExtra("open_message_from")?.let { from ->
            Handler(mainLooper).postDelayed({ onMessageNotificationAtLaunch(this, from) }, 800)  // delay until UI is ready
        }

        WeatherHistory.onThresholdExceeded = WxAlertCallback(this)

        // Restore last-read timestamp for unread badge
        lastMessagesReadMs = getSharedPreferences("msg_read", MODE_PRIVATE)
            .getLong("last_read_ms", 0L)

        // ── Android Auto diagnostics ─────────────────────────────────────────
        try {
            // Only logs: the services answering the queried action in this package, then every
            // service the package declares. Any failure becomes a warning.
            val pm = packageManager
            val query = Intent("androidx.car.app.CarAppService")
            query.setPackage(packageName)
            val matches = pm.queryIntentServices(query, 0)
            AppLogger.i("N0CALL_AA", "AA service query: found ${matches.size} service(s) for this package")
            matches.forEach { ri ->
                AppLogger.i("N0CALL_AA", "  -> ${ri.serviceInfo.name}")
            }
            // Also dump all services in the package to confirm ours is registered
            val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES)
            val services = pkgInfo.services?.map { it.name }
            AppLogger.i("N0CALL_AA", "All services in package: $services")
        } catch (e: Exception) {
            AppLogger.w("N0CALL_AA", "AA diagnostic failed: ${e.message}")
        }
        // Auto-connect per settings
        Handler(mainLooper).postDelayed({ autoConnectAtStart(this) }, 500)
        // Offer to share or delete a crash log left by the previous session
        Handler(mainLooper).postDelayed({ offerCrashLogShare(this) }, 3000)

        // Request notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Request battery optimisation exemption
        val pm = getSystemService(android.os.PowerManager::class.java)
        // A null PowerManager gives null, which is not false, so nothing is asked. The request is
        // made only when the app is not already exempt, and is repeated on each onCreate until it
        // is.
        if (pm?.isIgnoringBatteryOptimizations(packageName) == false) {
            try {
                val uri = android.net.Uri.parse("package:$packageName")
                startActivity(Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri))
            } catch (e: Exception) {
                AppLogger.w("Battery", "Could not request battery optimisation exemption")
            }
        }

        val filter = IntentFilter("com.zenvalin.aprsclient.SEND_MESSAGE")
        // The export flag argument is passed only from API 33, where RECEIVER_NOT_EXPORTED exists.
        // Before that, the receiver takes only senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sendMessageReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(sendMessageReceiver, filter, "$packageName.permission.SEND_MESSAGE", null)
        }

        lifecycleScope.launch {
            // Sets the palette c from the saved theme, then applies it.
            vm.settings.collect(ThemeCollector(this@MainActivity))
        }

        buildUI()
        scheduleThemeCheck()
        registerNetworkCallback()
    }

    override fun onDestroy() {
        // Listeners are removed only when set. unregisterReceiver and unregisterNetworkCallback
        // throw when nothing is registered, so their errors are swallowed. The WebView is
        // destroyed before super.onDestroy.
        locationListener?.let { locationManager?.removeUpdates(it) }
        stopTrackGps()
        currentDebugListener?.let { AppLogger.removeListener(it) }
        try { unregisterReceiver(sendMessageReceiver) } catch (_: Exception) {}
        try {
            networkCallback?.let { callback ->
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
            }
        } catch (_: Exception) {}
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle re-launch from tile cache notification while app already open
        if (intent.getBooleanExtra("tile_connect", false)) {
            // Half a second later the view model connects, with no check of the current connection
            // state.
            Handler(mainLooper).postDelayed({ vm.connect() }, 500)
        }
        // Handle tap on message notification while app already open
        intent.getStringExtra("open_message_from")?.let { from ->
            Handler(mainLooper).postDelayed({ onMessageNotificationWhileOpen(this, from) }, 200)
        }
    }
    /**
     * WebView.onPause pauses the WebView's extra processing while the activity is in the
     * background. onResume below restarts it.
     */
    override fun onPause()  { super.onPause(); if (::webView.isInitialized) webView.onPause() }
    /**
     * Rebinds if the binding was lost. The map is resumed and redrawn only once buildUI has
     * created the WebView.
     */
    override fun onResume() {
        super.onResume()
        // Always ensure bound to service
        if (!vm.isBound.value) {
            AppLogger.d("MainActivity", "onResume: not bound, rebinding to service")
            vm.bindService()
        }
        if (!::webView.isInitialized) return
        webView.onResume()
        forceMapRender()
    }

    // Named bodies of the activity's lambdas, called by them and by the listener classes.
    companion object {
        /** The theme button: toggles dark/light (and leaves night mode). */
        @JvmStatic
        fun onThemeButtonClick(activity: MainActivity, themeBtn: Button, onNightModeOff: Ref.ObjectRef<(() -> Unit)?>, v: View) {
            // toggleTheme runs in the activity's lifecycle scope, so it is cancelled if the
            // activity is destroyed.
            activity.lifecycleScope.launch {
                toggleTheme(activity, themeBtn, onNightModeOff)
            }
        }

        /** The night-mode button: dims the screen with the dark theme and map, or restores both. */
        @JvmStatic
        fun onNightModeClick(nightModeActive: Ref.BooleanRef, activity: MainActivity, preNightTheme: Ref.ObjectRef<AppTheme>,
                               nightBtn: Button, themeBtn: Button, v: View) {
            with(activity) {
                // While active, the tap calls restoreBrightness with the shared boxes. Otherwise
                // it records the theme, forces dark, switches the map layer by script, dims the
                // window and marks the night button in the accent colour.
                if (nightModeActive.element) {
                    restoreBrightness(nightModeActive, this, nightBtn, preNightTheme)
                    nightBtn.setTextColor(c.onSurfaceDim)
                    Toast.makeText(this, "Night mode off", Toast.LENGTH_SHORT).show()
                } else {
                    nightModeActive.element = true
                    // The theme is captured before setDarkTheme changes it, so restoreBrightness
                    // can return to the earlier theme.
                    preNightTheme.element = vm.settings.value.theme
                    // Apply dark app theme for night readability
                    lifecycleScope.launch { setDarkTheme(activity) }
                    // Switch map to dark layer (CartoDB Dark)
                    if (isAllViewsInit()) {
                        (allViews.getOrNull(0) as? WebView)
                            ?.evaluateJavascript("setMapLayer('carto');", null)
                    }
                    // Dim app screen brightness
                    val lp = window.attributes
                    // A fraction of full brightness for this window only. The system brightness
                    // setting is untouched, and restoring NONE returns to it.
                    lp.screenBrightness = 0.15f
                    window.attributes = lp
                    nightBtn.setTextColor(c.accent)
                    themeBtn.text = "\u2600"
                    Toast.makeText(this, "Night mode on — tap ☽ again to restore brightness",
                        Toast.LENGTH_LONG).show()
                }
            }
        }

        /** ☰: builds the main menu (sections, badges, TNC rows) and shows it. */
        @JvmStatic
        fun onMenuButtonClick(activity: MainActivity, v: View) {
            with(activity) {
                try {
                    // Badges compare live counts with the values saved when a row was last chosen.
                    // Example: 42 stations against 30 at the last Station Log visit shows "(+12)".
                    // Choosing the row saves 42.
                    val stationCount = vm.stationMap.value.size
                    // Unread here counts received messages addressed to this station and not sent
                    // by it, whose status is still RECEIVED.
                    val unreadCount = vm.messages.value.count {
                        !it.isOwn && it.forMe && it.status == MessageStatus.RECEIVED
                    }
                    val sections: List<Pair<String?, List<Pair<String, () -> Unit>>>> = listOf(
                        null to listOf(
                            "\ud83d\uddfa Map" to { switchTab(0) },
                            "\ud83d\udc42 Station Log" + (if (stationCount > stationCountAtLastLogView)
                                " (+${stationCount - stationCountAtLastLogView})" else "") to {
                                stationCountAtLastLogView = vm.stationMap.value.size
                                switchTab(6)
                            },
                            "\ud83d\udccb Packets" + (if (totalPacketsReceived > packetCountAtLastPacketsView)
                                " (+${totalPacketsReceived - packetCountAtLastPacketsView})" else "") to {
                                packetCountAtLastPacketsView = totalPacketsReceived
                                switchTab(1)
                            },
                            "\u2709 Messages" + (if (unreadCount > 0) " ($unreadCount)" else "") to { switchTab(2) },
                            "\ud83d\udce2 Bulletins" to { switchTab(5) },
                            "\u2699 Settings" to { switchTab(4) },
                            "\ud83d\udc1b Debug" to { switchTab(3) }
                        ),
                        "── APRS Connections ──" to listOf(
                            "TNC:\ud83c\udf10 APRS-IS" to { connectBtn.performClick() },
                            "TNC:\ud83d\udcf6 Bluetooth TNC" to { showBluetoothTnc() },
                            "TNC:\ud83d\udcf2 BLE TNC" to { showBleTncConnect() },
                            "TNC:\ud83d\udce1 AGW Interface" to { showAgwConnect() },
                            "TNC:\ud83d\udd0c KISS TNC TCP/IP" to { showKissTncConnect() },
                            "\ud83c\udfb5 Audio DSP TNC" to { showAudioTnc() }
                        ),
                        "── Tools ──" to listOf(
                            "\ud83d\udc41 Watchlist" to { showWatchlist() },
                            "\ud83c\udf24 WX Stations" to { showWxStationPicker() },
                            "\ud83d\uddfa Offline Tiles" to { showOfflineTileDownload() },
                            "\ud83d\udccd Objects Manager" to { showObjectsManager() },
                            "\ud83d\udcfb Station Profiles" to { showCallsignProfiles() },
                            "\ud83d\udccb TX History" to { showTxLog() },
                            "\ud83d\udcfc Stream Logs" to { showStreamLogs() },
                            "\ud83d\udce2 Group Broadcast" to { showGroupBroadcast() },
                            "\ud83d\udcc4 Crash Logs" to { showCrashLogViewer() }
                        ),
                        "── Logging & Tracking ──" to listOf(
                            "\ud83d\udcdc Track Log" to { showTrackLog() },
                            "\ud83d\udcd2 QSO Log" to { showQsoLog() },
                            "\ud83d\udcca Packet Rate" to { showPacketRateGraph() }
                        ),
                        "── Messaging ──" to listOf(
                            "\ud83d\udce7 Email Gateway" to { showEmailGateway() }
                        ),
                        "── Radio Tools ──" to listOf(
                            "\ud83c\udf10 Propagation" to { showPropagation() },
                            "\ud83d\udef0 ISS Passes" to { showIssPasses() },
                            "\u2600 Sunrise/Sunset" to { showSunriseSunset() },
                            "\ud83d\udce1 Repeaters" to { showRepeaterLookup() },
                            "\ud83d\udccd Geo-Fence Alerts" to { showGeoFenceManager() },
                            "\ud83d\uddc2 DX Cluster" to { showDxCluster() },
                            "\ud83d\uddfa Load KML" to {
                                // Opens the picker (the result arrives in kmlPickerLauncher), or
                                // clears the overlay while one is showing (LoadKmlOverlayAction).
                                loadKmlOverlay()
                            },
                            "\u25fb Grid Square" to { showGridSquareCalculator() },
                            "\ud83d\udd11 Passcode Calc" to { showPasscodeCalculator() },
                            "\ud83d\udccb SSID Reference" to { showSsidLegend() }
                        ),
                        "── Export ──" to listOf(
                            "\ud83d\udce4 Station Export" to { showStationLogExport() },
                            "\ud83c\udf0d Station Map KML" to { exportKml() },
                            "\u23f0 Theme Schedule" to { showThemeSchedule() }
                        ),
                        null to listOf(
                            "\u2139 About / Help" to { showAbout() },
                            "\u23fb Exit" to { confirmExit() }
                        )
                    )
                    // Flatten into rows; section headers have no action
                    val labels = mutableListOf<String>()
                    // Headers get a null action. Example: the Tools section becomes ten rows, its
                    // header plus nine indented items. actions stays index-aligned with labels,
                    // which the adapter and click handler rely on.
                    val actions = mutableListOf<(() -> Unit)?>()
                    for ((header, items) in sections) {
                        if (header != null) {
                            labels.add(header)
                            actions.add(null)
                        }
                        for ((label, action) in items) {
                            labels.add("  $label")
                            actions.add(action)
                        }
                    }
                    // The dot appears when unreadMessages plus unread bulletins is above zero.
                    val title = if (unreadMessages + BulletinStore.unreadCount > 0) "N0CALL APRS  ●" else "N0CALL APRS"
                    val dialog = AlertDialog.Builder(this).setTitle(title).setNegativeButton("Close", null).create()
                    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
                    dialog.show()
                    // Window size takes effect only after show, so the width, 85% of the screen,
                    // is set afterwards.
                    dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.onSurfaceDim)
                    val menuList = ListView(this).apply {
                        setBackgroundColor(c.background)
                        this.divider = ColorDrawable(c.divider)
                        dividerHeight = 1
                        // Interface rows ("TNC:") are drawn with their ● ON / ○ OFF switch.
                        val tncRows = TncPickerAdapter(labels, actions, activity, dialog)
                        adapter = object : BaseAdapter() {
                            override fun getCount() = labels.size
                            override fun getItem(position: Int) = labels[position]
                            override fun getItemId(position: Int) = position.toLong()
                            // Header rows, which have a null action, are disabled and so cannot be
                            // clicked.
                            override fun isEnabled(position: Int) = actions[position] != null
                            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                                // trimStart is needed because every item label was indented with
                                // two spaces.
                                if (labels[position].trimStart().startsWith("TNC:"))
                                    return tncRows.getView(position, convertView, parent ?: this@apply)
                                val isHeader = actions[position] == null
                                return TextView(activity).apply {
                                    text = labels[position].replace("TNC:", "")
                                    textSize = if (isHeader) 11f else 14f
                                    setTextColor(if (isHeader) c.onSurfaceDim else c.onSurface)
                                    setPadding(24, if (isHeader) 16 else 12, 24, if (isHeader) 6 else 12)
                                }
                            }
                        }
                        setOnItemClickListener { parent, view, position, id ->
                            onMainMenuItemClick(actions, dialog, parent, view, position, id)
                        }
                    }
                    dialog.setContentView(menuList)
                } catch (e: Exception) {
                    AppLogger.e("Menu", "Menu failed: ${e.message}")
                    Toast.makeText(this, "Menu error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /** A row of the main menu: closes the menu, then runs the row's action (headers have none). */
        @JvmStatic
        fun onMainMenuItemClick(actions: List<(() -> Unit)?>, dialog: AlertDialog, parent: AdapterView<*>?, view: View?,
                                  position: Int, id: Long) {
            // The menu is dismissed before the action runs. A row with no action does nothing.
            val action = actions[position]
            if (action != null) {
                dialog.dismiss()
                action()
            }
        }

        /** A station-log row: offers packet history, station detail, centre map and weather history. */
        @JvmStatic
        fun onHeardLogItemClick(heardEntriesRef: Array<List<HeardEntry>>, activity: MainActivity, parent: AdapterView<*>?, view: View?,
                              position: Int, id: Long) {
            // getOrNull guards against the list having been replaced by a refresh since the row
            // was drawn.
            val e = heardEntriesRef[0].getOrNull(position) ?: return
            val items = mutableListOf("\ud83d\udce6 Packet History", "\ud83d\udccb Station Detail")
            if (e.lastLat != null && e.lastLon != null) items.add("\ud83d\uddfa Centre Map")
            if (e.hasWeather) items.add("\ud83d\udcc8 Weather History")
            AlertDialog.Builder(activity)
                .setTitle("${e.callsign}  (${e.packetCount} pkts)")
                .setItems(items.toTypedArray()) { d, which -> onHeardEntryOptionSelected(activity, e, items, d, which) }
                .show()
        }

        /** An option chosen for a station-log row. */
        @JvmStatic
        fun onHeardEntryOptionSelected(activity: MainActivity, e: HeardEntry, items: List<String>, d: DialogInterface, which: Int) {
            with(activity) {
                // The first two options are fixed. Later ones are matched by label, because the
                // optional items shift positions. Example: an entry with weather but no position
                // has Weather History at index 2.
                when (which) {
                    0 -> showStationPacketHistory(e)
                    1 -> showStationDetail(e.callsign)
                    else -> when (items[which]) {
                        "\ud83d\uddfa Centre Map" -> {
                            switchTab(0)
                            // Posting to the WebView's queue runs setView after the tab switch has
                            // taken effect.
                            webView.post { showHeardEntry(activity, e) }
                        }
                        "\ud83d\udcc8 Weather History" -> showWeatherHistory(e.callsign)
                    }
                }
            }
        }

        /** Centre Map of a station-log row; zoom is 12. */
        @JvmStatic
        fun showHeardEntry(activity: MainActivity, e: HeardEntry) {
            // A null coordinate would be written into the script as "null". Only entries with both
            // coordinates offer this option.
            activity.webView.evaluateJavascript("setView(${e.lastLat},${e.lastLon},12);", null)
        }

        /** 📤 Send of the bulletins tab: opens the bulletin form. */
        @JvmStatic
        fun onSendBulletinClick(activity: MainActivity, v: View) = activity.showSendBulletinDialog()

        /** A preset chip of the bulletin form: puts its id into the id field. */
        @JvmStatic
        fun onBulletinPresetClick(idField: EditText, id: String, v: View) = idField.setText(id)

        /** Send of the bulletin form. */
        @JvmStatic
        fun onSendBulletinConfirmed(idField: EditText, textField: EditText, activity: MainActivity, d: DialogInterface, w: Int) {
            // Locale.ROOT keeps upper-casing independent of the device language. Blank id or text
            // sends nothing.
            val id = idField.text.toString().uppercase(Locale.ROOT).trim()
            if (id.isBlank()) return
            val text = textField.text.toString().trim()
            if (text.isBlank()) return
            activity.sendBulletin(id, text)
        }

        /** Ten seconds without a fix for the filter centre: stops listening, the fixed QTH stays. */
        @JvmStatic
        fun removeGpsFilterListener(lm: LocationManager, listener: LocationListener, activity: MainActivity) {
            try {
                // Removing a listener that was already removed after a fix is harmless, and any
                // error is ignored.
                lm.removeUpdates(listener)
            } catch (e: Exception) {}
            Toast.makeText(activity, "GPS unavailable — using fixed QTH for filter", Toast.LENGTH_SHORT).show()
        }

        /** A message notification tapped at start: Messages tab, then the sender's conversation. */
        @JvmStatic
        fun onMessageNotificationAtLaunch(activity: MainActivity, from: String) {
            // The conversation opens 300 ms after the tab switch, on top of onCreate's 800 ms
            // delay, so the Messages views exist by then.
            activity.switchTab(2)
            Handler(activity.mainLooper).postDelayed({ openConversationAtLaunch(from) }, 300)
        }

        /** A message notification tapped while the app is open: as onMessageNotificationAtLaunch, sooner. */
        @JvmStatic
        fun onMessageNotificationWhileOpen(activity: MainActivity, from: String) {
            activity.switchTab(2)
            Handler(activity.mainLooper).postDelayed({ openConversationWhileOpen(from) }, 250)
        }

        /** Opens the conversation with the callsign (after onMessageNotificationAtLaunch). */
        @JvmStatic
        fun openConversationAtLaunch(from: String) {
            // Does nothing while openConvForCallsign is null.
            openConvForCallsign?.invoke(from)
        }

        /** Opens the conversation with the callsign (after onMessageNotificationWhileOpen). */
        @JvmStatic
        fun openConversationWhileOpen(from: String) {
            openConvForCallsign?.invoke(from)
        }

        /** Auto-connect half a second after start, as the settings say. */
        @JvmStatic
        fun autoConnectAtStart(activity: MainActivity) {
            with(activity) {
                val settings = vm.settings.value
                // With connect-on-start off, was_connected in aprs_state is reset to false. A
                // connect happens only from the Disconnected state, so a connection already in
                // progress is left alone.
                if (!settings.connectOnStart) {
                    getSharedPreferences("aprs_state", MODE_PRIVATE).edit().putBoolean("was_connected", false).apply()
                }
                if (settings.connectOnStart && vm.connectionState.value is ConnectionState.Disconnected) {
                    AppLogger.i("MainActivity", "Auto-connecting to APRS-IS per settings")
                    vm.connect()
                }
            }
        }

        /** Three seconds after start: offers to share or delete a crash log left by the last session. */
        @JvmStatic
        fun offerCrashLogShare(activity: MainActivity) {
            with(activity) {
                // No dialog is shown when no crash log is found. Delete clears all stored crash
                // logs, not only this one.
                val crashLog = AprsApp.getLatestCrashLog(application)
                if (crashLog != null) {
                    val dialog = AlertDialog.Builder(this)
                        .setTitle("\u26a0 Previous Crash Detected")
                        .setMessage("The app crashed during the last session.\n\nA debug log has been saved. Would you like to share it?")
                        .setPositiveButton("\ud83d\udce4 Share Log") { d, w -> onShareCrashLogClick(this, crashLog, d, w) }
                        .setNeutralButton("\ud83d\uddd1 Delete") { _, _ -> AprsApp.clearCrashLogs(application) }
                        .setNegativeButton("Dismiss", null)
                        .create()
                    dialog.show()
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.accent)
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(c.onSurfaceDim)
                }
            }
        }

        /** Share Log of the crash-log offer. */
        @JvmStatic
        fun onShareCrashLogClick(activity: MainActivity, crashLog: File, d: DialogInterface, w: Int) {
            with(activity) {
                try {
                    // The authority must match the FileProvider declared for packageName. A file
                    // outside its configured paths makes getUriForFile throw, and the failure is
                    // shown as a toast. The read-URI flag lets the receiving app open the file.
                    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", crashLog)
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "N0CALL APRS Client Crash Log ${crashLog.name}")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(share, "Share Crash Log"))
                } catch (e: Exception) {
                    Toast.makeText(this, "Share failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * A mode chip of the station log on HeardLogAdapter (which keeps these holders): sets the
         * filter, restyles the chips, re-filters. The screen's buildHeardLogView does
         * the same inline on its own adapter.
         */
        @JvmStatic
        fun onHeardFilterClick(filter: Ref.ObjectRef<String>, key: String, chips: Map<String, TextView>, adapter: HeardLogAdapter, v: View) {
            // The ObjectRef lets the holder of the same ref see the new key. Chips are restyled so
            // only the chosen key is highlighted, then the adapter re-filters.
            filter.element = key
            for ((k, chip) in chips) {
                chip.setTextColor(if (k == key) c.chipActiveText else c.onSurfaceDim)
                chip.setBackgroundColor(if (k == key) c.chipActive else c.chipBg)
            }
            adapter.refresh()
        }

        /** A source chip of the station log on HeardLogAdapter; as onHeardFilterClick. */
        @JvmStatic
        fun onHeardSourceClick(filter: Ref.ObjectRef<String>, key: String, chips: Map<String, TextView>, adapter: HeardLogAdapter, v: View) =
            onHeardFilterClick(filter, key, chips, adapter, v)

        /** A sort chip of the station log on HeardLogAdapter: sets the order, restyles, re-sorts. */
        @JvmStatic
        fun onHeardSortSelected(sortBy: Ref.ObjectRef<HeardLog.SortBy>, sort: HeardLog.SortBy, sortChips: ArrayList<TextView>,
                                adapter: HeardLogAdapter, i: Int, v: View) {
            // Chip j is highlighted only when j equals i, so i must be the tapped chip's index in
            // sortChips.
            sortBy.element = sort
            sortChips.forEachIndexed { j, chip ->
                chip.setTextColor(if (j == i) c.chipActiveText else c.onSurfaceDim)
                chip.setBackgroundColor(if (j == i) c.chipActive else c.chipBg)
            }
            adapter.refresh()
        }

        /**
         * A tab of a three-page strip: shows the page of the tapped tab and highlights it. No screen
         * of the app builds such a strip.
         */
        @JvmStatic
        fun onOptionsTabClick(activity: MainActivity, tabs: List<TextView>, first: FrameLayout, second: FrameLayout,
                              third: FrameLayout, v: View) {
            // i is the tapped tab's index. A view that is not in tabs gives −1, which hides all
            // three pages and dims every tab.
            val i = tabs.indexOf(v)
            listOf(first, second, third).forEachIndexed { j, page -> page.visibility = if (j == i) View.VISIBLE else View.GONE }
            tabs.forEachIndexed { j, tab -> tab.setTextColor(if (j == i) c.accent else c.onSurfaceDim) }
        }
    }
}
