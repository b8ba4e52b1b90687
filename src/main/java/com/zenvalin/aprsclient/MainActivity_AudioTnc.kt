package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zenvalin.aprsclient.UiHelpers.ViewFactory
import com.zenvalin.aprsclient.audio.AfskModem
import com.zenvalin.aprsclient.audio.WaterfallView
import com.zenvalin.aprsclient.data.fullCallsign

// ── Audio TNC UI ──────────────────────────────────────────────────────────────

fun MainActivity.showAudioTnc() {
    // The modem is referenced directly rather than constructed, so every opening of this dialog
    // shares it; RX started from an earlier dialog can still be running here.
    val modem = AfskModem

    // ── Root layout ───────────────────────────────────────────────────────────
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }

    // ── Status bar ────────────────────────────────────────────────────────────
    val statusTv = TextView(this).apply {
        // Initial state comes from the modem because RX may still be running from an earlier "Keep
        // Running".
        text = if (modem.isRunning) "Listening (Bell 202 1200 baud)..." else "Idle"
        setTextColor(if (modem.isRunning) c.green else c.onSurfaceDim)
        textSize = 12f
        setPadding(16, 10, 16, 10)
        setBackgroundColor(c.surface)
    }
    root.addView(statusTv, lp(MATCH, WRAP))

    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }

    // ── Waterfall view ────────────────────────────────────────────────────────
    val wfScreen = WaterfallView(this)
    // The waterfall takes 28% of screen height. On a 2400 px screen that is 672 px, inside a 1920
    // px (80%) dialog.
    val wfHeight = (resources.displayMetrics.heightPixels * 0.28).toInt()
    root.addView(wfScreen, lp(MATCH, wfHeight))
    wfScreen.setBackgroundColor(Color.BLACK)


    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }

    // ── Instructions ──────────────────────────────────────────────────────────
    val info = TextView(this).apply {
        text = "Connects to a radio via the phone's microphone and speaker. " +
                "Uses Bell 202 AFSK at 1200 baud (standard VHF APRS). " +
                "For best results use a cable: radio audio out → phone mic in, " +
                "phone audio out → radio mic in. Push-to-talk must be keyed manually or via VOX."
        ViewFactory.styleHintText(this, 11f)
        setPadding(16, 10, 16, 8)
    }
    root.addView(info)

    // ── Divider ───────────────────────────────────────────────────────────────
    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }

    // ── Recent packets received ───────────────────────────────────────────────
    val rxLabel = TextView(this).apply {
        text = "Received packets:"
        ViewFactory.styleSectionLabel(this, 11f)
        typeface = Typeface.DEFAULT_BOLD
        setPadding(16, 10, 16, 4)
    }
    root.addView(rxLabel)

    val rxLog = TextView(this).apply {
        text = ""
        setTextColor(c.cyan)
        textSize = 10f
        setPadding(16, 4, 16, 4)
        typeface = Typeface.MONOSPACE
        maxLines = 8
    }
    root.addView(rxLog, lp(MATCH, WRAP))

    View(this).let { root.addView(it, ViewFactory.dividerParams(it, this, MATCH, 1)) }

    // ── TX section ────────────────────────────────────────────────────────────
    val txLabel = TextView(this).apply {
        text = "Transmit packet:"
        setTextColor(c.accent)
        textSize = 11f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(16, 10, 16, 4)
    }
    root.addView(txLabel)

    val txInput = EditText(this).apply {
        val settings = getSettingsValue(this@showAudioTnc)
        val call     = settings.fullCallsign()
        // Degrees and decimal minutes with the hemisphere letter, as in a position report. For
        // example, centerLat -33.456 gives "3327.36S" and centerLon 151.2 gives "15112.00E".
        val lat      = formatAprsLat(settings.filter.centerLat)
        val lon      = formatAprsLon(settings.filter.centerLon)
        // With those values the default packet is
        // CALL>APZGJJ,WIDE1-1,WIDE2-1:!3327.36S/15112.00E-comment.
        val defPkt   = "$call>APZGJJ,WIDE1-1,WIDE2-1:!$lat/$lon-${settings.beaconComment}"
        setText(defPkt)
        textSize = 11f
        setTextColor(c.onSurface)
        setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg)
        setPadding(12, 8, 12, 8)
        maxLines = 2
        typeface = Typeface.MONOSPACE
    }
    root.addView(
        txInput, lp(MATCH, WRAP).apply {
            setMargins(16, 0, 16, 8)
        }
    )

    // ── Buttons ───────────────────────────────────────────────────────────────
    val btnRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(16, 8, 16, 8)
        setBackgroundColor(c.surface)
    }

    val txBtn = Button(this).apply {
        text = "📡 Transmit"
        setBackgroundColor(c.chipBg)
        setTextColor(c.accent)
        textSize = 13f
    }


    val startStopBtn = Button(this).apply {
        text = if (modem.isRunning) "⏹ Stop RX" else "🎙 Start RX"
        setBackgroundColor(if (modem.isRunning) c.red else c.accent)
        setTextColor(c.accentText)
        textSize = 13f
    }
    startStopBtn.setOnClickListener { toggleRxClick(startStopBtn, this, it) }

    val loopBtn = Button(this).apply {
        text = "🔁 Loopback"
        setBackgroundColor(c.chipBg)
        setTextColor(c.green)
        textSize = 13f
    }
    loopBtn.setOnClickListener { loopbackClick(txInput, this, it) }

    txBtn.setOnClickListener { transmitPacketClick(txInput, this, it) }

    btnRow.addView(startStopBtn,
        LinearLayout.LayoutParams(0, WRAP, 1f).apply { setMargins(0, 0, 8, 0) })
    btnRow.addView(txBtn,
        LinearLayout.LayoutParams(0, WRAP, 1f).apply { setMargins(0, 0, 8, 0) })
    btnRow.addView(loopBtn,
        LinearLayout.LayoutParams(0, WRAP, 1f))
    root.addView(btnRow, lp(MATCH, WRAP))

    // ── Wire up modem callbacks ───────────────────────────────────────────────
    modem.onAudioChunk = { samples, count ->
        wfScreen.feedSamples(samples, count)
    }
    modem.onStatusChange = { msg ->
        runOnUiThread { updateStatus(statusTv, msg, startStopBtn) }
    }
    modem.onRawDebug = { line -> vm.appendRawLine(line) }
    modem.onPacketReceived = { packet ->
        runOnUiThread { appendPacketToLog(rxLog, packet, this) }
    }

    // ── Scroll wrapper ────────────────────────────────────────────────────────
    val scroll = ScrollView(this).apply { addView(root) }

    // ── Wrap in FrameLayout for Dialog ────────────────────────────────────────
    val container = FrameLayout(this).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.80).toInt()
        )
        // The ScrollView fills a fixed-height container, so the content scrolls inside the 80%
        // dialog height.
        addView(scroll, this@showAudioTnc.fp())
    }

    // ── Show in a dismissible dialog — keeps RX running in background after close
    // The user must explicitly press "Stop & Close" to halt the receiver.
    val dialog = AlertDialog.Builder(this)
        .setTitle("🎵 Audio TNC (Bell 202 DSP)")
        .setView(container)
        .setOnDismissListener { d -> onAudioDialogDismissed(wfScreen, d) }
        .setPositiveButton("Keep Running") { d, w -> ignoreDialogClick(d, w) }
        .setNegativeButton("Stop & Close") { _, _ -> modem.stopRx() }
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    // getButton only returns the buttons once the dialog has been shown, so styling has to come
    // after show().
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let(ViewFactory::styleDialogButton)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.red)
}

/** Start RX / Stop RX: stops the receiver, or asks for the microphone and starts it. */
fun toggleRxClick(startStopBtn: Button, activity: MainActivity, v: View) {
    if (AfskModem.isRunning) {
        AfskModem.stopRx()
        startStopBtn.text = "🎙 Start RX"
        startStopBtn.setBackgroundColor(c.accent)
    } else {
        // Without the permission the click only asks for it and returns. RX does not start
        // until the button is tapped again after granting.
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 88)
            Toast.makeText(activity, "Microphone permission required", Toast.LENGTH_SHORT).show()
            return
        }
        AfskModem.startRx()
        startStopBtn.text = "⏹ Stop RX"
        startStopBtn.setBackgroundColor(c.red)
    }
}

/** Loopback: checks the TX field holds CALL>DEST:INFO and runs the modem's loopback test. */
fun loopbackClick(txInput: EditText, activity: MainActivity, v: View) {
    val pkt = txInput.text.toString().trim()
    if (pkt.isBlank()) { Toast.makeText(activity, "Enter a packet in the TX field first", Toast.LENGTH_SHORT).show(); return }
    // This only checks that '>' and ':' appear somewhere, not their order.
    if (!pkt.contains('>') || !pkt.contains(':')) { Toast.makeText(activity, "Packet must be in format: CALLSIGN>DEST:INFO", Toast.LENGTH_LONG).show(); return }
    Toast.makeText(activity, "Running loopback test...", Toast.LENGTH_SHORT).show()
    AfskModem.loopbackTest(pkt)
}

/** Transmit: sends the TX field on the speaker unless a transmission is running. */
fun transmitPacketClick(txInput: EditText, activity: MainActivity, v: View) {
    val pkt = txInput.text.toString().trim()
    // A blank field is ignored without a message. A second transmit is refused while one is
    // still active.
    if (pkt.isBlank()) return
    if (AfskModem.txActive) { Toast.makeText(activity, "TX already in progress", Toast.LENGTH_SHORT).show(); return }
    Toast.makeText(activity, "Transmitting on speaker...", Toast.LENGTH_SHORT).show()
    AfskModem.transmit(pkt)
}

/** A modem status line: shows it, coloured, and resyncs the RX button. */
fun updateStatus(statusTv: TextView, msg: String, startStopBtn: Button) {
    statusTv.text = msg
    statusTv.setTextColor(
        when {
            // Status colour is chosen by substring: any message containing "Listen", "TX"
            // or "Transmit" is green, anything else is dim.
            msg.contains("Listen") -> c.green
            msg.contains("TX") || msg.contains("Transmit") -> c.green
            else -> c.onSurfaceDim
        }
    )
    // The button is resynced from AfskModem.isRunning on each status change, because RX can
    // start or stop without this button, for example through "Stop & Close".
    startStopBtn.text = if (AfskModem.isRunning) "⏹ Stop RX" else "🎙 Start RX"
    startStopBtn.setBackgroundColor(if (AfskModem.isRunning) c.red else c.accent)
}

/** A decoded packet: keeps the newest 8 in the RX log and hands it to the view model. */
fun appendPacketToLog(rxLog: TextView, packet: String, activity: MainActivity) {
    // Only the newest 8 packets are kept, matching maxLines = 8. When a ninth packet
    // arrives, the oldest line is dropped.
    val lines = rxLog.text.toString().lines().toMutableList()
    lines.add(packet)
    // Keep last 8 lines
    rxLog.text = lines.takeLast(8).joinToString("\n")
    AppLogger.d("AudioTNC", "RX: $packet")
    // Hand the decoded packet to the view model
    activity.vm.injectRawPacket(packet)
}

/** The audio TNC dialog went away: stops the waterfall and detaches the view callbacks. */
fun onAudioDialogDismissed(wfScreen: WaterfallView, d: DialogInterface) {
    // The waterfall was made with the activity as its context.
    val activity = wfScreen.context as MainActivity
    // Stop the waterfall rendering
    wfScreen.active = false
    // Every button and a back press dismiss the dialog, so callbacks are always detached
    // here. Without this, a receiver left running would keep updating views from this
    // closed dialog.
    AfskModem.onAudioChunk = null
    AfskModem.onStatusChange = null
    AfskModem.onRawDebug = null
    // Received packets still reach the app while RX keeps running ("Keep Running").
    AfskModem.onPacketReceived = { packet -> activity.runOnUiThread { activity.vm.injectRawPacket(packet) } }
    // Clear display after a short delay so the last frame draws nicely
    Handler(Looper.getMainLooper()).postDelayed({
        wfScreen.clear()
    }, 100)
}

/** Keep Running: the modem keeps running. */
fun ignoreDialogClick(d: DialogInterface, w: Int) {}
