package com.zenvalin.aprsclient

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.UiHelpers.ViewFactory
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// ── Bluetooth SPP, BLE and AGW TNC connect dialogs ────────────────────────────
// Received packets of every link reach the app through MainViewModel, which collects the four TNC
// packet flows; the RF send paths of the service use whichever link is connected here.

/**
 * Android 12+ asks for the Bluetooth permissions at run time, and BLE scanning before that needs
 * location. As with the audio TNC's microphone, a missing permission is only requested, and the
 * dialog opens when its row is tapped again.
 */
private fun MainActivity.bluetoothPermitted(scan: Boolean): Boolean {
    val missing = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            listOf(Manifest.permission.BLUETOOTH_CONNECT) + if (scan) listOf(Manifest.permission.BLUETOOTH_SCAN) else emptyList()
        scan -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> emptyList()
    }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isEmpty()) return true
    requestPermissions(missing.toTypedArray(), 89)
    Toast.makeText(this, "Bluetooth permission required", Toast.LENGTH_SHORT).show()
    return false
}

/** Device name, or its address when the name is unknown or not permitted. */
private fun BluetoothDevice.label(): String =
    try { name ?: address } catch (_: SecurityException) { address }

/**
 * The transports only log a failed connect and leave connected false, so a link that is not up
 * within 10 s is reported as failed.
 */
private fun MainActivity.reportConnect(what: String, connected: StateFlow<Boolean>) {
    lifecycleScope.launch {
        val up = withTimeoutOrNull(10_000) { connected.first { it } } != null
        Toast.makeText(this@reportConnect, if (up) "✓ $what connected" else "✗ $what: connection failed",
            Toast.LENGTH_LONG).show()
    }
}

/** The link state line at the top of each dialog. */
private fun MainActivity.stateLine(up: Boolean, text: String): TextView = TextView(this).apply {
    this.text = if (up) "● $text" else "○ Not connected"
    setTextColor(if (up) c.green else c.onSurfaceDim)
    textSize = 12f
    setPadding(16, 10, 16, 10)
    setBackgroundColor(c.surface)
}

/** Two-line device rows in the palette's text colour. */
private fun MainActivity.deviceAdapter(rows: List<String>) =
    object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            super.getView(position, convertView, parent).apply {
                (this as TextView).setTextColor(c.onSurface); textSize = 13f
            }
    }

// ── Bluetooth SPP TNC ─────────────────────────────────────────────────────────

fun MainActivity.showBluetoothTnc() {
    if (!bluetoothPermitted(scan = false)) return
    // A link that is up keeps the mode its reader was started with; otherwise the saved mode
    // applies.
    if (!BluetoothTnc.connected.value) BluetoothTnc.kissMode = vm.settings.value.btTncKissMode
    val kiss = Ref.BooleanRef().apply { element = BluetoothTnc.kissMode }
    val paired = BluetoothTnc.getPairedDevices(this)

    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    root.addView(stateLine(BluetoothTnc.connected.value, "Connected to ${BluetoothTnc.deviceName.value}"), lp(MATCH, WRAP))
    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }

    // ── Mode: KISS frames or plain TNC2 text lines ────────────────────────────
    val kissBtn = Button(this).apply { text = "KISS"; textSize = 12f }
    val textBtn = Button(this).apply { text = "Text"; textSize = 12f }
    val modeTv = TextView(this).apply {
        ViewFactory.styleHintText(this, 11f)
        setPadding(16, 4, 16, 8)
    }
    kissBtn.setOnClickListener { v -> toggleRawMode(kiss, this, kissBtn, textBtn, modeTv, v) }
    textBtn.setOnClickListener { v -> toggleRawMode(kiss, this, kissBtn, textBtn, modeTv, v) }
    toggleRawMode(kiss, this, kissBtn, textBtn, modeTv, if (kiss.element) kissBtn else textBtn)
    root.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(16, 8, 16, 4)
        addView(kissBtn, LinearLayout.LayoutParams(0, WRAP, 1f).apply { setMargins(0, 0, 8, 0) })
        addView(textBtn, LinearLayout.LayoutParams(0, WRAP, 1f))
    }, lp(MATCH, WRAP))
    root.addView(modeTv)

    // ── Paired devices ────────────────────────────────────────────────────────
    root.addView(TextView(this).apply {
        text = if (paired.isEmpty()) "No paired devices (or Bluetooth is off). Pair the TNC in Android Bluetooth settings first (SPP / serial)."
               else "Paired devices — tap one to connect:"
        ViewFactory.styleSectionLabel(this, 11f)
        typeface = Typeface.DEFAULT_BOLD
        setPadding(16, 10, 16, 4)
    })
    val listView = ListView(this).apply {
        setBackgroundColor(c.background)
        divider = ColorDrawable(c.divider); dividerHeight = 1
        adapter = deviceAdapter(paired.map { "${it.label()}\n${it.address}" })
    }
    root.addView(listView, lp(MATCH, WRAP))

    val builder = AlertDialog.Builder(this)
        .setTitle("📶 Bluetooth TNC")
        .setView(root)
        .setNeutralButton("Bluetooth Settings") { d, w -> openBluetoothSettings(this, d, w) }
        .setNegativeButton("Close", null)
    if (BluetoothTnc.connected.value) builder.setPositiveButton("Disconnect") { _, _ ->
        BluetoothTnc.disconnect()
        Toast.makeText(this, "Bluetooth TNC disconnected", Toast.LENGTH_SHORT).show()
    }
    val dialog = builder.create()
    listView.setOnItemClickListener { parent, view, position, id ->
        onPairedDeviceClick(dialog, this, paired, parent, view, position, id)
    }
    showStyled(dialog)
}

/** A paired device was tapped: close the picker and connect to it in the chosen mode. */
fun onPairedDeviceClick(
    dialog: AlertDialog, activity: MainActivity, devices: List<*>,
    parent: AdapterView<*>?, view: View?, position: Int, id: Long
) {
    val device = devices[position] as BluetoothDevice
    dialog.dismiss()
    BluetoothTnc.onRawDebug = { line -> activity.vm.appendRawLine(line) }
    BluetoothTnc.connect(device)
    activity.vm.saveSettings(activity.vm.settings.value.copy(btTncMac = device.address, btTncKissMode = BluetoothTnc.kissMode))
    Toast.makeText(activity, "Connecting to ${device.label()}…", Toast.LENGTH_SHORT).show()
    activity.reportConnect("Bluetooth TNC ${device.label()}", BluetoothTnc.connected)
}

/**
 * The KISS / Text buttons of the Bluetooth TNC dialog: the tapped one becomes the mode. The reader
 * is chosen at connect, so a change while connected applies from the next connect.
 */
@Suppress("UNUSED_PARAMETER")
fun toggleRawMode(kiss: Ref.BooleanRef, activity: MainActivity, kissBtn: Button, textBtn: Button, modeTv: TextView, v: View) {
    kiss.element = v === kissBtn
    BluetoothTnc.kissMode = kiss.element
    if (kiss.element) applyAccentColors(kissBtn, textBtn) else applyAccentColors(textBtn, kissBtn)
    modeTv.text = (if (kiss.element) "KISS mode: AX.25 frames in KISS framing (TNC in KISS mode)"
                   else "Text mode: TNC2 text lines (TNC in terminal / monitor mode)") +
        if (BluetoothTnc.connected.value) " — applies from the next connect" else ""
}

@Suppress("UNUSED_PARAMETER")
fun openBluetoothSettings(activity: MainActivity, dialog: DialogInterface, which: Int) {
    activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
}

// ── BLE TNC (Nordic UART Service, no pairing) ────────────────────────────────

fun MainActivity.showBleTncConnect() {
    if (!bluetoothPermitted(scan = true)) return
    val connected = BleTnc.connected.value
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    // Link state, then the messages BleTnc reports while scanning and connecting
    val statusTv = stateLine(connected, "Connected to ${vm.settings.value.bleTncMac}")
    root.addView(statusTv, lp(MATCH, WRAP))
    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }
    root.addView(TextView(this).apply {
        text = "Finds TNCs that offer the Nordic UART service (Mobilinkd TNC4/3/2); no pairing needed."
        ViewFactory.styleHintText(this, 11f)
        setPadding(16, 10, 16, 4)
    })
    val scanTv = TextView(this).apply {
        text = if (connected) "" else "Scanning…"
        ViewFactory.styleSectionLabel(this, 11f)
        typeface = Typeface.DEFAULT_BOLD
        setPadding(16, 6, 16, 4)
    }
    root.addView(scanTv)
    val listView = ListView(this).apply {
        setBackgroundColor(c.background)
        divider = ColorDrawable(c.divider); dividerHeight = 1
    }
    root.addView(listView, LinearLayout.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.3).toInt()))
    val disconnectBtn = Button(this).apply {
        text = "Disconnect"; textSize = 12f
        setBackgroundColor(c.chipBg); setTextColor(c.red)
    }
    disconnectBtn.setOnClickListener { v -> onBleDisconnectClick(statusTv, scanTv, v) }
    root.addView(disconnectBtn, lp(MATCH, WRAP).apply { setMargins(16, 8, 16, 8) })

    BleTnc.onStatus = { s -> runOnUiThread { setStatusTextOnUi(statusTv, s) } }
    // The devices shown, so that a tapped row is the device it shows
    val shown = Ref.ObjectRef<List<ScanResult>>().apply { element = emptyList() }
    val listJob = lifecycleScope.launch {
        BleTnc.devices.collect { found ->
            shown.element = found
            runOnUiThread { updateScanResults(scanTv, found, listView, this@showBleTncConnect) }
        }
    }
    listView.setOnItemClickListener { parent, view, position, id ->
        onBleDeviceClick(statusTv, this, shown, this, parent, view, position, id)
    }
    if (!connected) BleTnc.startScan(this)

    val dialog = AlertDialog.Builder(this)
        .setTitle("📲 BLE TNC")
        .setView(root)
        .setNegativeButton("Close") { d, w -> onBleCancelClick(d, w) }
        .setOnDismissListener {
            // The scan and the status hook end with the dialog; a link that is up stays up.
            BleTnc.stopScan()
            BleTnc.onStatus = null
            listJob.cancel()
        }
        .create()
    showStyled(dialog)
}

/** The UI-thread part of BleTnc.onStatus: show the message in the dialog's status line. */
fun setStatusTextOnUi(view: TextView, text: String) {
    view.text = text
}

/** Shows the devices the scan found so far. */
@Suppress("UNUSED_PARAMETER")
fun updateScanResults(scanTv: TextView, found: List<*>, listView: ListView, activity: MainActivity) {
    listView.adapter = activity.deviceAdapter(found.map { r ->
        (r as ScanResult).device.let { d -> "${d.label()}\n${d.address}   ${r.rssi} dBm" }
    })
    scanTv.text = if (found.isEmpty()) "Scanning…" else "Found ${found.size} device(s) — tap one to connect"
}

/** A found BLE device was tapped: connect to it; BleTnc reports the progress in the status line. */
@Suppress("UNUSED_PARAMETER")
fun onBleDeviceClick(
    statusTv: TextView, activity: MainActivity, shown: Ref.ObjectRef<*>, owner: MainActivity,
    parent: AdapterView<*>?, view: View?, position: Int, id: Long
) {
    val result = (shown.element as List<*>).getOrNull(position) as? ScanResult ?: return
    val address = result.device.address
    statusTv.text = "Connecting to ${result.device.label()}…"
    statusTv.setTextColor(c.onSurface)
    BleTnc.connect(activity, address)
    owner.vm.saveSettings(owner.vm.settings.value.copy(bleTncMac = address))
}

@Suppress("UNUSED_PARAMETER")
fun onBleDisconnectClick(statusTv: TextView, scanTv: TextView, v: View) {
    BleTnc.disconnect()
    statusTv.text = "○ Disconnected"
    statusTv.setTextColor(c.onSurfaceDim)
    scanTv.text = "Reopen this dialog to scan again"
}

/** Close of the BLE dialog: stop the device search. */
@Suppress("UNUSED_PARAMETER")
fun onBleCancelClick(dialog: DialogInterface, which: Int) {
    BleTnc.stopScan()
}

// ── AGW (AGWPE over TCP, e.g. Direwolf's AGW port) ────────────────────────────

fun MainActivity.showAgwConnect() {
    val settings = vm.settings.value
    val up = AgwInterface.connected.value
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    root.addView(stateLine(up, "Connected to ${settings.agwHost}:${settings.agwPort}"), lp(MATCH, WRAP))
    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }
    root.addView(TextView(this).apply {
        text = "AGWPE binary protocol over TCP, e.g. Direwolf's AGW port (default 8000)."
        ViewFactory.styleHintText(this, 11f)
        setPadding(16, 10, 16, 4)
    })
    fun field(label: String, value: String, hint: String, numeric: Boolean): EditText {
        root.addView(TextView(this).apply {
            text = label
            ViewFactory.styleLabel(this, 11f)
            setPadding(16, 8, 16, 2)
        })
        return EditText(this).apply {
            setText(value); this.hint = hint
            textSize = 13f
            setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
            setBackgroundColor(c.inputBg)
            setPadding(12, 8, 12, 8)
            setSingleLine()
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
        }.also { root.addView(it, lp(MATCH, WRAP).apply { setMargins(16, 0, 16, 4) }) }
    }
    val hostEdit = field("Host", settings.agwHost, "192.168.1.10", false)
    val portEdit = field("TCP port", settings.agwPort.toString(), "8000", true)
    val radioEdit = field("Radio port (0 = first)", AgwInterface.port.toString(), "0", true)

    val builder = AlertDialog.Builder(this)
        .setTitle("📡 AGW Interface")
        .setView(root)
        .setPositiveButton("Connect") { d, w -> onAgwConnectClick(this, hostEdit, portEdit, radioEdit, d, w) }
        .setNegativeButton("Cancel", null)
    if (up) builder.setNeutralButton("Disconnect") { _, _ ->
        AgwInterface.disconnect()
        Toast.makeText(this, "AGW disconnected", Toast.LENGTH_SHORT).show()
    }
    showStyled(builder.create())
}

/** Connect of the AGW dialog: host, TCP port and radio port; host and TCP port are saved. */
@Suppress("UNUSED_PARAMETER")
fun onAgwConnectClick(activity: MainActivity, hostEdit: EditText, portEdit: EditText, radioEdit: EditText,
                      dialog: DialogInterface, which: Int) {
    val host = hostEdit.textOf()
    if (host.isBlank()) {
        Toast.makeText(activity, "Enter the AGW host", Toast.LENGTH_SHORT).show(); return
    }
    val port = portEdit.textOf().toIntOrNull() ?: 8000
    AgwInterface.onRawDebug = { line -> activity.vm.appendRawLine(line) }
    AgwInterface.connect(host, port, radioEdit.textOf().toIntOrNull() ?: 0)
    activity.vm.saveSettings(activity.vm.settings.value.copy(agwHost = host, agwPort = port))
    activity.reportConnect("AGW $host:$port", AgwInterface.connected)
}
