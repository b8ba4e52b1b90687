/*
 * Robolectric UI tests for the main screen's shell: tab switching and Back history, the theme and
 * night-mode buttons, dialog text contrast, the sun-based theme schedule, the About dialog and
 * crash-log handling. Each test opens its own AppHost, starts MainActivity through it, drives the
 * UI by menu titles, button glyphs or dialog buttons, and then lets the main looper run with idle
 * or waitFor before asserting. The testing helpers dialog, toast and started read what the app
 * showed or launched most recently, so each assertion has to follow the action it checks.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.zenvalin.aprsclient.data.AppTheme
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.byText
import com.zenvalin.aprsclient.testing.chosen
import com.zenvalin.aprsclient.testing.click
import com.zenvalin.aprsclient.testing.dialog
import com.zenvalin.aprsclient.testing.menu
import com.zenvalin.aprsclient.testing.root
import com.zenvalin.aprsclient.testing.sharedText
import com.zenvalin.aprsclient.testing.started
import com.zenvalin.aprsclient.testing.texts
import com.zenvalin.aprsclient.testing.title
import com.zenvalin.aprsclient.testing.toast
import com.zenvalin.aprsclient.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Area A: tabs and Back, theme, night mode, theme schedule, About, crash logs. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * Index in allViews of the first view that is VISIBLE, or -1 if none is; the tests use it as
     * the number of the tab on screen (0 for the map).
     */
    private fun visibleTab(a: MainActivity) = a.allViews.indexOfFirst { it.visibility == View.VISIBLE }

    /**
     * Sends Back through the dispatcher, as the system would, and then idles 100 ms so that work
     * posted by the Back handler has run before the caller asserts.
     */
    private fun back(host: AppHost) { host.activity.onBackPressedDispatcher.onBackPressed(); host.idle(100) }

    @Test
    fun menuSwitchesTabsAndBackRetracesThemThenOffersExit() = AppHost().use { host ->
        val a = host.startActivity()
        // The activity opens on tab 0; Packets and Station Log are tabs 1 and 6, and the map HUD
        // is hidden away from the map.
        assertEquals(0, visibleTab(a))
        host.menu("Packets")
        assertEquals(1, visibleTab(a))
        assertEquals(View.GONE, a.mapHud.visibility)
        host.menu("Station Log")
        assertEquals(6, visibleTab(a))
        assertTrue(a.allViews[6].texts().any { it.contains("Station Log") })
        // Back retraces the tabs in reverse order of visiting: from Station Log to Packets, then
        // to the map.
        back(host)
        assertEquals(1, visibleTab(a))
        back(host)
        assertEquals(0, visibleTab(a))
        host.menu("Messages")
        back(host)
        // Leaving Messages with Back brings the map HUD back and clears the Messages-visible flag.
        assertEquals(View.VISIBLE, a.mapHud.visibility)
        assertFalse(a.messagesTabVisible)
        back(host)
        // Back on the map with no history left opens the exit dialog and stays on tab 0.
        assertEquals("⏻ Exit N0CALL APRS Client", dialog().title)
        assertEquals(0, visibleTab(a))
    }

    @Test
    fun themeButtonSwitchesPaletteAndNightModeDimsThenRestores() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(theme = AppTheme.DARK))
        val a = host.startActivity()
        val themeBtn = a.rootView.byText("☀")
        themeBtn.performClick()
        // The click changes the setting asynchronously, so the test waits for the view model, then
        // idles so the views can repaint.
        host.waitFor("light theme") { a.vm.settings.value.theme == AppTheme.LIGHT }
        host.idle(100)
        // Once the light palette is on, the same button shows the other glyph, and the root
        // background takes the light palette colour.
        assertEquals("◑", themeBtn.text.toString())
        assertEquals(Themes.LIGHT.background, (a.rootView.background as ColorDrawable).color)

        val nightBtn = a.rootView.byText("☽")
        nightBtn.performClick()
        host.waitFor("dark theme") { a.vm.settings.value.theme == AppTheme.DARK }
        // Night mode dims the window to 0.15 brightness and switches to the dark theme.
        assertEquals(0.15f, a.window.attributes.screenBrightness, 0.001f)
        assertTrue(toast()!!.startsWith("Night mode on"))
        nightBtn.performClick()
        host.waitFor("theme before night") { a.vm.settings.value.theme == AppTheme.LIGHT }
        // A negative screenBrightness is the window's "no override" value, so the brightness
        // follows the system again after night mode ends.
        assertTrue(a.window.attributes.screenBrightness < 0)
        assertEquals("Night mode off", toast())
    }

    @Test
    fun dialogTitleMessageAndItemsStandOutFromTheDialogInBothPalettes() = AppHost().use { host ->
        val a = host.startActivity()
        // The contrast ratio (WCAG) of a dialog text with the palette's dialog background
        fun contrast(t: TextView) = listOf(t.currentTextColor, c.background).map { Color.luminance(it) + 0.05 }.sorted().let { it[1] / it[0] }
        // Runs the same checks in the dark palette first and then in the light one; the light
        // palette is reached through the theme button.
        for (theme in listOf(AppTheme.DARK, AppTheme.LIGHT)) {
            if (theme == AppTheme.LIGHT) { a.rootView.byText("☀").performClick(); host.waitFor("light") { c == Themes.LIGHT }; host.idle(100) }
            a.bridge.onMarkerClick("KC0NONE"); host.idle(100)
            // A marker tap for a callsign with no data opens a detail dialog with a title and a
            // message.
            val shown = listOf(dialog().root.byText("KC0NONE"), dialog().root.byText("No data for KC0NONE"))
            a.mapHud.click("⭕ RNG")   // on: the ring picker, a list of items; off again below
            // Gets the first row view from the ring picker's list adapter, the same way the
            // ListView would build it.
            val item = dialog().listView.let { it.adapter.getView(0, null, it) as TextView }
            a.mapHud.click("⭕ RNG")
            (shown + item).forEach { assertTrue("${it.text} in $theme", contrast(it) >= 4.5) }
        }
    }

    @Test
    fun themeScheduleSavedOnSwitchesToDarkWhereTheSunNeitherRisesNorSets() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(theme = AppTheme.LIGHT,
            filter = host.settings.filter.copy(centerLat = 90.0, centerLon = 0.0)))
        // At latitude 90 the schedule dialog reports no sunrise, and with the switch on, saving
        // stores "auto" in the theme_schedule preferences.
        val a = host.startActivity()
        host.menu("Theme Schedule")
        val d = dialog()
        assertEquals("Theme Schedule", d.title)
        assertTrue(d.root.texts().any { it.contains("Sunrise: N/A") })
        // The dialog holds exactly one Switch; single() fails the test if there is any other
        // number.
        d.root.views<Switch>().single().isChecked = true
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        assertEquals("✓ Auto theme enabled", toast())
        // getBoolean defaults to false here, so true proves the positive button wrote the flag.
        assertTrue(a.getSharedPreferences("theme_schedule", 0).getBoolean("auto", false))
        // With the schedule on, the theme moves from the saved LIGHT to DARK without any button
        // press.
        host.waitFor("dark by schedule") { a.vm.settings.value.theme == AppTheme.DARK }
        assertEquals(Themes.DARK, c)
    }

    @Test
    fun aboutShowsHelpAndOpensTheWebsite() = AppHost().use { host ->
        host.startActivity()
        host.menu("About")
        val root = dialog().root
        assertTrue(root.texts().any { it.startsWith("N0CALL APRS Client v") })
        // Its result is dropped; the intent checked next is the one read after the Website tap.
        host.started()
        root.click("Website")
        val i = host.started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://www.aprs-client.example", i.dataString)
    }

    @Test
    fun crashLogLeftBehindIsOfferedForSharingAtStart() = AppHost().use { host ->
        val log = File(host.app.filesDir, "crash_logs/crash_2024-01-02_03-04-05.txt")
        log.parentFile!!.mkdirs(); log.writeText("boom")
        host.startActivity()
        // Idles three seconds of looper time so the start-up crash check has shown its dialog.
        host.idle(3_000)
        val d = dialog()
        assertEquals("⚠ Previous Crash Detected", d.title)
        host.started()
        // The positive button shares the log; sharedText reads the text carried by the share
        // intent.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        val share = host.chosen()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("boom", host.sharedText(share))
    }

    @Test
    fun crashLogViewerListsLogsAndDeletesOne() = AppHost().use { host ->
        val dir = File(host.app.filesDir, "crash_logs").apply { mkdirs() }
        // The log has seven lines; the viewer's preview below lists only the first six.
        File(dir, "crash_2024-01-02_03-04-05.txt").writeText("line1\nline2\nline3\nline4\nline5\nline6\nline7")
        host.startActivity()
        host.menu("Crash Logs")
        val root = dialog().root
        assertEquals("Crash Logs", dialog().title)
        assertTrue(root.texts().contains("1 crash log found"))
        assertTrue(root.texts().contains("2024-01-02 03-04-05"))
        // The preview is the first six lines joined by newlines.
        assertTrue(root.texts().contains("line1\nline2\nline3\nline4\nline5\nline6"))
        root.click("Delete")
        assertEquals("Deleted crash_2024-01-02_03-04-05.txt", toast())
        assertFalse(File(dir, "crash_2024-01-02_03-04-05.txt").exists())
        // After Delete, the row holding the log's label is no longer VISIBLE, and the file is gone
        // from disk.
        assertNotEquals(View.VISIBLE, root.byText("2024-01-02 03-04-05").let { it.parent as View }.visibility)
    }

    @Test
    fun backKeepsTenTabsOfHistoryThenGoesToTheMap() = AppHost().use { host ->
        val a = host.startActivity()
        repeat(6) { a.switchTab(1); a.switchTab(3) }   // 12 switches: the oldest two drop out
        // Ten recorded tabs survive. After the two oldest entries are dropped they alternate,
        // starting from tab 3, so ten Backs end on tab 3.
        repeat(10) { back(host) }
        assertEquals(3, visibleTab(a))                 // history used up, not on the map
        back(host)
        assertEquals(0, visibleTab(a))
        // Stepping from an empty history to the map opens no dialog; only the next Back, on the
        // map, offers exit.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        back(host)
        assertEquals("⏻ Exit N0CALL APRS Client", dialog().title)   // the map offers exit, not the tab left
    }

    @Test
    fun crashLogsNoneNewestOfferedDeleteClearsAllHandlerKeepsFive() = AppHost().use { host ->
        val dir = File(host.app.filesDir, "crash_logs")
        host.startActivity()
        host.idle(3_000)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        host.menu("Crash Logs")
        assertTrue(dialog().root.texts().contains("No crash logs found. This is good news."))

        dir.mkdirs()
        (1..5).forEach { File(dir, "crash_old$it.txt").apply { writeText("old $it"); setLastModified(1_000L * it) } }
        // Calls the installed default handler directly. Together with the five older logs it would
        // make six; the assertions show that five are kept and that the one with the oldest
        // modification time (1000 ms) is removed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("kaboom"))
        val logs = dir.listFiles()!!.map { it.name }
        assertEquals(5, logs.size)
        assertFalse("crash_old1.txt" in logs)
        // The newest log is offered; it is the one written by the handler, so the shared text
        // contains the exception message.
        MainActivity.offerCrashLogShare(host.activity)
        val d = dialog()
        host.started()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        assertTrue(host.sharedText().contains("kaboom"))
        MainActivity.offerCrashLogShare(host.activity)
        // The neutral button clears every log in the directory.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle(100)
        assertTrue(dir.listFiles()!!.isEmpty())
    }

    @Test
    fun themeButtonEndsNightModeAndScheduleSavedOffChangesNothing() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(theme = AppTheme.LIGHT,
            filter = host.settings.filter.copy(centerLat = 90.0, centerLon = 0.0)))
        val a = host.startActivity()
        // Starts in the light theme at latitude 90, turns night mode on, then ends it with the
        // theme button instead of the night button.
        val nightBtn = a.rootView.byText("☽")
        nightBtn.performClick()
        host.waitFor("night") { a.vm.settings.value.theme == AppTheme.DARK }
        a.rootView.byText("☀").performClick()
        // Ending night mode through the theme button also restores system brightness, returns to
        // LIGHT and resets the night button's glyph.
        host.waitFor("night over") { a.window.attributes.screenBrightness < 0 && a.vm.settings.value.theme == AppTheme.LIGHT }
        assertEquals("☽", nightBtn.text.toString())

        host.menu("Theme Schedule")
        // Saves the schedule dialog with its switch left off.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(500)
        assertEquals("Auto theme disabled", toast())
        // getBoolean defaults to true here, so false proves that "auto" was written as off.
        assertFalse(a.getSharedPreferences("theme_schedule", 0).getBoolean("auto", true))
        // With the schedule off, the theme stays LIGHT even at the pole, where the enabled
        // schedule would switch to DARK.
        assertEquals(AppTheme.LIGHT, a.vm.settings.value.theme)
    }
}
