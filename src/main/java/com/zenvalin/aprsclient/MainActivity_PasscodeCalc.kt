/*
 * Builds and shows a dialog that works out an APRS-IS passcode from a callsign as it is typed and
 * can copy the result to the clipboard. The field and the large result text both start from the
 * stored callsign. A text watcher then recomputes the result on each edit, and the Copy button
 * passes the displayed text to copyPasscode. The buttons are styled only after the dialog is
 * shown, because AlertDialog has no buttons to return before then.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenvalin.aprsclient.data.aprsPasscode

// ── APRS Passcode Calculator ──────────────────────────────────────────────────
fun MainActivity.showPasscodeCalculator() {
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(c.background); setPadding(24, 16, 24, 16) }
    col.addView(mkLabel(this, "Enter any callsign to calculate its APRS-IS passcode. The passcode is a numeric hash used to authenticate transmitting stations.", 11f, c.onSurfaceDim).also { it.setPadding(0, 0, 0, 12) })

    // The text is set before the watcher is attached, so this starting value never goes through
    // the watcher's SSID stripping; the result view below hashes the stored callsign directly.
    val etCall = EditText(this).apply { hint = "Callsign (e.g. N0CALL)"; textSize = 16f; setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim); setBackgroundColor(c.inputBg); setPadding(12,10,12,10); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; setText(vm.settings.value.myCallsign) }
    col.addView(etCall, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 12) })

    val tvResult = TextView(this).apply { textSize = 36f; setTextColor(c.accent); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(0,8,0,8); text = aprsPasscode(vm.settings.value.myCallsign).toString() }
    col.addView(tvResult, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    col.addView(mkLabel(this, "-1 = receive-only (no passcode needed to receive)", 10f, c.onSurfaceDim).also { it.gravity = Gravity.CENTER })

    etCall.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Reduces the input to the base callsign, so " n0call-9 " becomes "N0CALL" and the
            // SSID never changes the passcode.
            val base = s.toString().trim().uppercase().substringBefore("-")
            // An empty entry, or one that is only an SSID such as "-7", leaves the previous
            // passcode on screen.
            if (base.isNotEmpty()) tvResult.text = aprsPasscode(base).toString()
        }
    })

    val dlg = AlertDialog.Builder(this)
        .setTitle("APRS Passcode Calculator").setView(col)
        .setPositiveButton("Copy") { d, w -> copyPasscode(this, tvResult, d, w) }
        .setNegativeButton("Close", null).create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.styleConfirmButton()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}

/** Copy of the passcode calculator. */
fun copyPasscode(activity: MainActivity, tvResult: TextView, d: DialogInterface, w: Int) {
    val cb = activity.getSystemService(ClipboardManager::class.java)
    // Copies whatever the result view shows, which is the last computed passcode even if the field
    // has since been cleared.
    cb?.setPrimaryClip(ClipData.newPlainText("passcode", tvResult.text))
    Toast.makeText(activity, "Passcode copied", Toast.LENGTH_SHORT).show()
}
