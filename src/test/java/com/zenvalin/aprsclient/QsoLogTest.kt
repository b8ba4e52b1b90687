/*
 * Exercises the QSO log screens of MainActivity: logging from the form or from a repeater detail,
 * listing and filtering, ADIF export through the share intent, clearing, refused input, and row
 * edit and delete. The file-level helpers read the list of whichever dialog is now on top, so they
 * must run while the log dialog is showing. QsoLog is object state. Tests add entries to it
 * directly and read its size, and some clear it through the UI first so that counts are exact.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import com.zenvalin.aprsclient.data.QsoEntry
import com.zenvalin.aprsclient.data.QsoLog
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.field
import com.zenvalin.aprsclient.testing.press
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.sharedText
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * dialog() is the dialog now on top, so this finds the list only while the log dialog is topmost.
 */
private fun logList(): ListView = dialog().root.views<ListView>().single()
/**
 * Each adapter item is cast to QsoEntry and only its callsign is kept.
 */
private fun shownCalls(): List<String> = logList().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as QsoEntry).callsign } }

@RunWith(RobolectricTestRunner::class)
class QsoLogTest {

    /**
     * Opens the log form, enters call, and presses the positive button to save the entry.
     */
    private fun MainActivity.logFromForm(call: String) {
        showLogQsoDialog()
        dialog().root.field("Callsign *").setText(call)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
    }

    /** Empties the log through its Clear button and confirmation. */
    private fun MainActivity.clearLog() {
        showQsoLog()
        dialog().root.byText("🗑 Clear").performClick()
        // The confirmation appears only when the log has entries. On an empty log, Clear shows a
        // toast instead, as the refusal test checks.
        if (QsoLog.getSize() > 0) dialog().press(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun qsoLoggedFromTheFormIsListed() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("k1abc")
        a.showQsoLog()
        // The call typed in lower case in the form is stored in upper case.
        assertTrue(shownCalls().contains("K1ABC"))
    }

    @Test
    fun qsoLoggedFromARepeaterDetailKeepsItsCallAndFrequency() = AppHost().use { host ->
        val a = host.startActivity()
        a.showRepeaterDetail("GB3RD", "145.650", "71.9", 53.2, -1.0)
        // The repeater detail's Log QSO button opens the form with the repeater's call filled in.
        dialog().root.byText("Log QSO").performClick()
        assertEquals("GB3RD", dialog().root.field("Callsign *").text.toString())
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val e = QsoLog.getAll().first { it.callsign == "GB3RD" }
        // The repeater's frequency is carried over and the mode is set to FM.
        assertEquals("145.650" to "FM", e.freq to e.mode)
    }

    @Test
    fun exportedAdifReadsBackInAdifForm() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("K1ABC")
        a.showQsoLog()
        // The log dialog's positive button exports the log as ADIF and shares it.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val adif = host.sharedText()
        assertTrue(adif, adif.contains("<EOH>"))
        // ADIF fields are <NAME:length>value: CALL:5 fits K1ABC and MODE:4 fits APRS, the mode a
        // form entry gets. The date has 8 digits and the time 4.
        assertTrue(adif, Regex("<CALL:5>K1ABC .*<MODE:4>APRS .*<QSO_DATE:8>\\d{8} <TIME_ON:4>\\d{4} .*<EOR>").containsMatchIn(adif))
    }

    @Test
    fun exportedAdifTakesTheBandFromTheFrequency() = AppHost().use { host ->
        val a = host.startActivity()
        QsoLog.add(QsoEntry(id = 1, callsign = "K1ABC", freq = "14.025"))
        QsoLog.add(QsoEntry(id = 2, callsign = "M0XYZ", freq = "7.030"))
        a.showQsoLog()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val adif = host.sharedText()
        // 14.025 MHz falls in the 20m band and 7.030 MHz in 40m; each band value has length 3.
        assertTrue(adif, "<CALL:5>K1ABC " in adif && "<BAND:3>20m " in adif && "<BAND:3>40m " in adif)
    }

    @Test
    fun filterNarrowsTheList() = AppHost().use { host ->
        val a = host.startActivity()
        // Clearing first keeps the counts exact, so the header can read 1 of 2.
        a.clearLog()
        QsoLog.add(QsoEntry(id = 1, callsign = "M0XYZ"))
        QsoLog.add(QsoEntry(id = 2, callsign = "K1ABC", notes = "sked"))
        a.showQsoLog()
        val filter = dialog().root.views<EditText>().single()
        filter.setText("m0x")
        assertEquals(listOf("M0XYZ"), shownCalls())
        filter.setText("SKED")     // notes count too
        // Matching ignores case: upper-case SKED finds the lower-case notes.
        assertEquals(listOf("K1ABC"), shownCalls())
        // The header shows the number of entries shown over the total.
        assertEquals("📒 QSO Log (1/2)", dialog().root.byText("📒 QSO Log (1/2)").text.toString())
    }

    @Test
    fun clearEmptiesTheListAndItsFile() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("G0CLR")
        a.showQsoLog()
        val log = dialog()
        log.root.byText("🗑 Clear").performClick()
        dialog().press(AlertDialog.BUTTON_POSITIVE)          // the confirmation
        assertEquals(0, log.root.views<ListView>().single().adapter.count)
        // Clear also rewrites the saved file as an empty JSON array.
        assertEquals("[]", File(a.filesDir, "qso_log.json").readText())
    }

    /** Nothing is logged without a callsign or with an unreadable time; an empty log has nothing to export or clear. */
    @Test
    fun refusalsLeaveTheLogAsItWas() = AppHost().use { host ->
        val a = host.startActivity()
        a.clearLog()
        // A callsign of only spaces counts as no callsign.
        a.logFromForm("  ")
        assertEquals("Callsign required — QSO not logged", toast())
        // The call is filled in here, so the only fault is the unreadable time.
        a.showLogQsoDialog("G0TIM")
        dialog().root.field("Time (UTC, yyyy-MM-dd HH:mm)").setText("yesterday")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Invalid time \"yesterday\" — QSO not logged", toast())
        // Neither refused save added an entry.
        assertEquals(0, QsoLog.getSize())
        a.showQsoLog()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("No QSOs to export", toast())
        a.clearLog()
        assertEquals("QSO log is already empty", toast())
    }

    /** A row opens the entry: Edit replaces it in place, Delete removes it. */
    @Test
    fun rowEditReplacesAndDeleteRemoves() = AppHost().use { host ->
        val a = host.startActivity()
        a.logFromForm("G0EDT")
        val before = QsoLog.getSize()
        fun openRow() {
            a.showQsoLog()
            // Reopens the log and clicks G0EDT's row by its index in the shown list, which opens
            // the entry's dialog.
            logList().performItemClick(null, shownCalls().indexOf("G0EDT"), 0)
        }
        openRow()
        dialog().press(AlertDialog.BUTTON_POSITIVE)                // Edit
        dialog().root.field("Name").setText("Ann")
        dialog().press(AlertDialog.BUTTON_POSITIVE)                // Save
        // Edit replaces the entry in place, so the size stays the same.
        assertEquals(before, QsoLog.getSize())
        assertEquals("Ann", QsoLog.getAll().single { it.callsign == "G0EDT" }.name)
        openRow()
        dialog().press(AlertDialog.BUTTON_NEUTRAL)                 // Delete
        assertTrue(QsoLog.getAll().none { it.callsign == "G0EDT" })
    }
}
