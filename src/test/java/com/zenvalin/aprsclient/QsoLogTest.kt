package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zenvalin.aprsclient.data.QsoEntry
import com.zenvalin.aprsclient.data.QsoLog
import com.zenvalin.aprsclient.testing.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

private fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)
private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
private fun View.text(t: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == t }
/** A form input: the label, then its EditText. */
private fun input(label: String): EditText = dialog().window!!.decorView.text(label).let { l ->
    (l.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(l) + 1) as EditText }
}
private fun press(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
private fun logList(): ListView = dialog().window!!.decorView.all().filterIsInstance<ListView>().single()
private fun shownCalls(): List<String> = logList().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as QsoEntry).callsign } }

@RunWith(RobolectricTestRunner::class)
class QsoLogTest {

    private fun MainActivity.logFromForm(call: String) {
        showLogQsoDialog()
        input("Callsign *").setText(call)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    /** Empties the log through its Clear button and confirmation. */
    private fun MainActivity.clearLog() {
        showQsoLog()
        dialog().window!!.decorView.text("🗑 Clear").performClick()
        if (QsoLog.getSize() > 0) press(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun qsoLoggedFromTheFormIsListed() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("k1abc")
        a.showQsoLog()
        assertTrue(shownCalls().contains("K1ABC"))
    }

    @Test
    fun qsoLoggedFromARepeaterDetailKeepsItsCallAndFrequency() = AppHost().use { host ->
        val a = host.startActivity()
        a.showRepeaterDetail("GB3RD", "145.650", "71.9", 53.2, -1.0)
        dialog().window!!.decorView.text("Log QSO").performClick()
        assertEquals("GB3RD", input("Callsign *").text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        val e = QsoLog.getAll().first { it.callsign == "GB3RD" }
        assertEquals("145.650" to "FM", e.freq to e.mode)
    }

    @Test
    fun exportedAdifReadsBackInAdifForm() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("K1ABC")
        a.showQsoLog()
        press(AlertDialog.BUTTON_POSITIVE)
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file, read back where the app wrote it.
        val adif = File(a.getExternalFilesDir(null) ?: a.filesDir, uri.lastPathSegment!!).readText()
        assertTrue(adif, adif.contains("<EOH>"))
        assertTrue(adif, Regex("<CALL:5>K1ABC .*<MODE:4>APRS .*<QSO_DATE:8>\\d{8} <TIME_ON:4>\\d{4} .*<EOR>").containsMatchIn(adif))
    }

    @Test
    fun filterNarrowsTheList() = AppHost().use { host ->
        val a = host.startActivity()
        a.clearLog()
        QsoLog.add(QsoEntry(id = 1, callsign = "M0XYZ"))
        QsoLog.add(QsoEntry(id = 2, callsign = "K1ABC", notes = "sked"))
        a.showQsoLog()
        val filter = dialog().window!!.decorView.all().filterIsInstance<EditText>().single()
        filter.setText("m0x")
        assertEquals(listOf("M0XYZ"), shownCalls())
        filter.setText("SKED")     // notes count too
        assertEquals(listOf("K1ABC"), shownCalls())
        assertEquals("📒 QSO Log (1/2)", dialog().window!!.decorView.text("📒 QSO Log (1/2)").text.toString())
    }

    @Test
    fun clearEmptiesTheListAndItsFile() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("G0CLR")
        a.showQsoLog()
        val log = dialog()
        log.window!!.decorView.text("🗑 Clear").performClick()
        press(AlertDialog.BUTTON_POSITIVE)          // the confirmation
        assertEquals(0, log.window!!.decorView.all().filterIsInstance<ListView>().single().adapter.count)
        assertEquals("[]", File(a.filesDir, "qso_log.json").readText())
    }

    /** Nothing is logged without a callsign or with an unreadable time; an empty log has nothing to export or clear. */
    @Test
    fun refusalsLeaveTheLogAsItWas() = AppHost().use { host ->
        val a = host.startActivity()
        a.clearLog()
        a.logFromForm("  ")
        assertEquals("Callsign required — QSO not logged", ShadowToast.getTextOfLatestToast())
        a.showLogQsoDialog("G0TIM")
        input("Time (UTC, yyyy-MM-dd HH:mm)").setText("yesterday")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Invalid time \"yesterday\" — QSO not logged", ShadowToast.getTextOfLatestToast())
        assertEquals(0, QsoLog.getSize())
        a.showQsoLog()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("No QSOs to export", ShadowToast.getTextOfLatestToast())
        a.clearLog()
        assertEquals("QSO log is already empty", ShadowToast.getTextOfLatestToast())
    }

    /** A row opens the entry: Edit replaces it in place, Delete removes it. */
    @Test
    fun rowEditReplacesAndDeleteRemoves() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("G0EDT")
        val before = QsoLog.getSize()
        fun openRow() {
            a.showQsoLog()
            logList().performItemClick(null, shownCalls().indexOf("G0EDT"), 0)
        }
        openRow()
        press(AlertDialog.BUTTON_POSITIVE)                // Edit
        input("Name").setText("Ann")
        press(AlertDialog.BUTTON_POSITIVE)                // Save
        assertEquals(before, QsoLog.getSize())
        assertEquals("Ann", QsoLog.getAll().single { it.callsign == "G0EDT" }.name)
        openRow()
        press(AlertDialog.BUTTON_NEUTRAL)                 // Delete
        assertTrue(QsoLog.getAll().none { it.callsign == "G0EDT" })
    }
}
