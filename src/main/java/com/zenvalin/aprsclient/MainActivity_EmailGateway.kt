/*
 * Builds and shows a scrollable dialog for editing the email gateway settings, seeded from the
 * stored config and offering Save, Test and Send Test actions. A local builder reads every control
 * into a fresh EmailGateway.Config, and each action saves that config before it does anything
 * else. Test and Send Test run their EmailGateway calls in lifecycleScope and hand the outcome
 * back on the UI thread to showConnectionStatus or reportTestResult. The private helpers each
 * create a control and append it to the parent they are given, so their call order sets the
 * on-screen order.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.email.EmailGateway
import kotlinx.coroutines.launch

/**
 * The config is loaded once, when the dialog opens. Controls start from its values, and nothing is
 * stored until an action button runs.
 */
fun MainActivity.showEmailGateway() {
    val config = EmailGateway.loadConfig(this)
    val root = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
        setBackgroundColor(c.background); setPadding(0,0,0,16)
    }

    val enableSwitch = switchRow(root, "Enable Email Gateway", config.enabled)

    tv("When enabled, APRS messages addressed to your callsign are forwarded to the email address below.").apply {
        textSize = 11f; setPadding(20,4,20,12)
    }.also { root.addView(it) }
    // Divider
    root.addView(View(this), lp(MATCH, 1))

    // ── SMTP Server ───────────────────────────────────────────────────────────
    sectionLabel(root, "SMTP SERVER")
    tv("Common: smtp.gmail.com (587), smtp.office365.com (587), smtp.mail.yahoo.com (465)").apply {
        textSize = 10f; setPadding(20, 0, 20, 6)
    }.also { root.addView(it) }

    val hostField  = field(root, "SMTP Host (e.g. smtp.gmail.com)", config.smtpHost)
    // This only limits the keyboard to digits. Blank or unparsable text is handled when the config
    // is built.
    val portField  = field(root, "Port (587 = STARTTLS, 465 = SSL)", config.smtpPort.toString()).apply {
        inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }
    val sslSwitch  = switchRow(root, "Use SSL (port 465)", config.useSSL)
    val authSwitch = switchRow(root, "Require authentication (disable for relay-only VPS)", config.requireAuth)

    // ── Credentials ───────────────────────────────────────────────────────────
    sectionLabel(root, "SMTP CREDENTIALS")
    tv("Gmail/Yahoo: use an App Password, not your normal password. Settings \u2192 Google Account \u2192 Security \u2192 App Passwords").apply {
        textSize = 10f; setPadding(20, 0, 20, 6)
    }.also { root.addView(it) }
    val userField  = field(root, "Username / Email address", config.username)
    val passField  = field(root, "Password / App Password", config.password, isPassword = true)

    // ── From / To ─────────────────────────────────────────────────────────────
    sectionLabel(root, "FROM ADDRESS")
    val fromField  = field(root, "From address (leave blank to use username)", config.fromAddress)

    sectionLabel(root, "DESTINATION EMAIL")
    val toField    = field(root, "Forward messages to this address", config.toAddress)

    // ── Options ───────────────────────────────────────────────────────────────
    sectionLabel(root, "OPTIONS")
    val subjectField = field(root, "Subject prefix (e.g. APRS)", config.subjectPrefix)
    val posSwitch    = switchRow(root, "Include sender position in email", config.includePosition)

    // Each call reads the controls afresh, so it reflects whatever is on screen at click time. A
    // port of "465" gives 465, while "" falls back to 587. A blank subject prefix becomes "APRS".
    // The password is taken raw, while the other text fields go through textOf.
    fun buildConfig() = EmailGateway.Config(
        enabled         = enableSwitch.isChecked,
        smtpHost        = hostField.textOf(),
        smtpPort        = portField.text.toString().toIntOrNull() ?: 587,
        username        = userField.textOf(),
        password        = passField.text.toString(),
        fromAddress     = fromField.textOf(),
        toAddress       = toField.textOf(),
        useSSL          = sslSwitch.isChecked,
        requireAuth     = authSwitch.isChecked,
        subjectPrefix   = subjectField.textOf().ifBlank { "APRS" },
        includePosition = posSwitch.isChecked
    )

    // Divider
    root.addView(View(this), lp(MATCH, 1))

    // Status area
    val statusArea = TextView(this).apply {
        // The status area stays hidden until Test writes its first status into it.
        text = ""; textSize = 11f; setPadding(20,8,20,8)
        setTextColor(c.green); visibility = View.GONE
    }
    root.addView(statusArea, lp(MATCH, WRAP))

    // Action row
    val actionRow = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply {
        setPadding(20,8,20,8); setBackgroundColor(c.surface)
    }

    // The buttons are created before the dialog exists, so d stays null until the end of the
    // function. Until then, Save's dismiss call does nothing.
    var d: AlertDialog? = null

    // Each call appends a button to actionRow in call order, with an 8-pixel right margin. Clicks
    // are routed through onEmailGatewayButtonClick, which simply runs the action.
    fun btn(text: String, color: Int = c.accent, action: () -> Unit) =
        Button(this).apply {
            this.text = text; textSize = 12f; minWidth = 0; minimumWidth = 0
            setBackgroundColor(color); setTextColor(c.accentText); setPadding(20,8,20,8)
            setOnClickListener { onEmailGatewayButtonClick(action, it) }
        }.also { b ->
            val lp = LinearLayout.LayoutParams(WRAP, WRAP)
            lp.setMargins(0, 0, 8, 0); actionRow.addView(b, lp)
        }

    btn("💾 Save") {
        EmailGateway.saveConfig(this, buildConfig())
        Toast.makeText(this, "Email gateway settings saved", Toast.LENGTH_SHORT).show()
        d?.dismiss()
    }

    btn("🔌 Test", c.chipBg) {
        val cfg = buildConfig()
        EmailGateway.saveConfig(this, cfg)   // save first so testConnection uses live values
        statusArea.text = "Testing connection..."
        statusArea.setTextColor(c.onSurfaceDim)
        statusArea.visibility = View.VISIBLE
        // The EmailGateway call runs in a coroutine, and its result is posted back with
        // runOnUiThread before the status view is touched.
        lifecycleScope.launch {
            val error = EmailGateway.testConnection(this@showEmailGateway)
            runOnUiThread { showConnectionStatus(statusArea, error) }
        }
    }

    btn("📧 Send Test", c.chipBg) {
        val cfg = buildConfig()
        EmailGateway.saveConfig(this, cfg)
        lifecycleScope.launch {
            // Send Test uses a fixed sender callsign, message and position. The local callsign
            // comes from settings, so "n0abc" with ssid 7 becomes "N0ABC-7", and with ssid 0 it
            // becomes "N0ABC".
            val result = EmailGateway.forwardMessage(
                context      = this@showEmailGateway,
                fromCallsign = "N0CALL-TEST",
                message      = "This is a test message from your APRS client.",
                senderLat    = 53.1495,
                senderLon    = -0.9940,
                myCallsign   = getSettingsValue(this@showEmailGateway).run {
                    myCallsign.uppercase() + if (ssid > 0) "-$ssid" else ""
                }
            )
            // The cfg captured at click time is passed along, so the success toast names the
            // address the test was built with.
            runOnUiThread { reportTestResult(result, this@showEmailGateway, cfg) }
        }
    }

    root.addView(actionRow, lp(MATCH, WRAP))

    val scroll = ScrollView(this).also { it.addView(root) }
    val container = FrameLayout(this).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.88).toInt())
        addView(scroll, fp())
    }

    val dialog = AlertDialog.Builder(this)
        .setTitle("📧 Email Gateway")
        .setView(container)
        .setNegativeButton("Close", null)
        .create()
    // The window background is set before show so the dialog first appears with the theme colour.
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    // getButton is called after show, when the dialog's button exists to be styled.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.styleButton()
    d = dialog
}

/**
 * This creates an EditText with the hint and initial text, appends it to parent with 20-pixel side
 * margins and returns it for later reading. When isPassword is set, the input type becomes masked
 * text.
 */
private fun MainActivity.field(
    parent: LinearLayout, hint: String, value: String = "", isPassword: Boolean = false
): EditText = EditText(this).apply {
    this.hint = hint; setText(value); textSize = 13f
    setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim)
    setBackgroundColor(c.inputBg); setPadding(16,10,16,10)
    if (isPassword) inputType = android.text.InputType.TYPE_CLASS_TEXT or
        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
    parent.addView(this, lp(MATCH, WRAP).apply { setMargins(20, 0, 20, 8) })
}

/**
 * This adds a bold, small header with extra top padding to separate groups of fields.
 */
private fun MainActivity.sectionLabel(parent: LinearLayout, title: String) {
    tv(title).apply {
        textSize = 10f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(20, 16, 20, 4)
    }.also { parent.addView(it) }
}

/**
 * The label gets zero width with weight 1, so it fills the remaining row width and pushes the
 * switch to the right edge. The switch is returned so the caller can read isChecked later.
 */
private fun MainActivity.switchRow(parent: LinearLayout, label: String, checked: Boolean): Switch {
    val row = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply {
        setPadding(20, 8, 20, 8)
    }
    tv(label).apply { textSize = 13f; setTextColor(c.onSurface) }
        .also { row.addView(it, LinearLayout.LayoutParams(0, WRAP, 1f)) }
    val sw = Switch(this).apply { isChecked = checked }
    row.addView(sw); parent.addView(row, lp(MATCH, WRAP)); return sw
}

/** The click of an e-mail gateway button: runs the button's action. */
fun onEmailGatewayButtonClick(action: () -> Unit, v: View) = action()

/** Result of Test: success in green, the error text in red (null means success). */
fun showConnectionStatus(statusArea: TextView, error: String?) {
    // The caller passes null for success and any non-null text for failure, and that text is shown
    // after a cross mark.
    if (error == null) {
        statusArea.text = "✓ Connection successful"
        statusArea.setTextColor(c.green)
    } else {
        statusArea.text = "✗ $error"
        statusArea.setTextColor(c.red)
    }
}

/** Result of Send Test: a toast on success, else a dialog with a readable reason. */
fun reportTestResult(result: Result<Unit>, activity: MainActivity, cfg: EmailGateway.Config) {
    // On success there is only a toast, and no dialog is opened.
    if (result.isSuccess) {
        Toast.makeText(activity, "✓ Test email sent to ${cfg.toAddress}", Toast.LENGTH_LONG).show()
    } else {
        // A failure with no exception message is reported as "Unknown error" rather than null.
        val err = result.exceptionOrNull()?.message ?: "Unknown error"
        // These are case-sensitive substring checks tried in order, and the first match wins. For
        // example, a message containing both "connect" and "timeout" gets the could-not-connect
        // text, and "535" is the SMTP authentication-failure reply code. Anything unmatched is
        // shown raw after "Failed:".
        val friendly = when {
            err.contains("authentication") || err.contains("535") ||
            err.contains("Username and Password") ->
                "Authentication failed — check username/password.\n" +
                "For Gmail use an App Password (not your Google password)"
            err.contains("SNAP") || err.contains("connect") || err.contains("refused") ->
                "Could not connect to ${cfg.smtpHost}:${cfg.smtpPort} — check SMTP host and port"
            err.contains("timeout") ->
                "Connection timed out — check SMTP host and internet connection"
            err.contains("SSL") || err.contains("TLS") ->
                "SSL/TLS error — try toggling SSL setting or check port number"
            else -> "Failed: $err"
        }
        // The failure dialog has only an OK button, which closes it without any further action.
        AlertDialog.Builder(activity)
            .setTitle("❌ Email Failed")
            .setMessage(friendly)
            .setPositiveButton("OK", null).show()
    }
}
