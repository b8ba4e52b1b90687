package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Switch
import com.zenvalin.aprsclient.data.AppTheme
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.ShellUi.all
import com.zenvalin.aprsclient.testing.ShellUi.chosen
import com.zenvalin.aprsclient.testing.ShellUi.click
import com.zenvalin.aprsclient.testing.ShellUi.dialog
import com.zenvalin.aprsclient.testing.ShellUi.menu
import com.zenvalin.aprsclient.testing.ShellUi.sharedText
import com.zenvalin.aprsclient.testing.ShellUi.started
import com.zenvalin.aprsclient.testing.ShellUi.texts
import com.zenvalin.aprsclient.testing.ShellUi.title
import com.zenvalin.aprsclient.testing.ShellUi.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Area A: tabs and Back, theme, night mode, theme schedule, About, crash logs. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    private fun visibleTab(a: MainActivity) = a.allViews.indexOfFirst { it.visibility == View.VISIBLE }

    private fun back(host: AppHost) { host.activity.onBackPressedDispatcher.onBackPressed(); host.idle(100) }

    @Test
    fun menuSwitchesTabsAndBackRetracesThemThenOffersExit() = AppHost().use { host ->
        val a = host.startActivity()
        assertEquals(0, visibleTab(a))
        menu(host, "Packets")
        assertEquals(1, visibleTab(a))
        assertEquals(View.GONE, a.mapHud.visibility)
        menu(host, "Station Log")
        assertEquals(6, visibleTab(a))
        assertTrue(texts(a.allViews[6]).any { it.contains("Station Log") })
        back(host)
        assertEquals(1, visibleTab(a))
        back(host)
        assertEquals(0, visibleTab(a))
        back(host)
        assertEquals("⏻ Exit N0CALL APRS Client", title())
        assertEquals(0, visibleTab(a))
    }

    @Test
    fun themeButtonSwitchesPaletteAndNightModeDimsThenRestores() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(theme = AppTheme.DARK))
        val a = host.startActivity()
        val themeBtn = view(a.rootView, "☀")
        themeBtn.performClick()
        host.waitFor("light theme") { a.vm.settings.value.theme == AppTheme.LIGHT }
        host.idle(100)
        assertEquals("◑", themeBtn.text.toString())
        assertEquals(Themes.LIGHT.background, (a.rootView.background as ColorDrawable).color)

        val nightBtn = view(a.rootView, "☽")
        nightBtn.performClick()
        host.waitFor("dark theme") { a.vm.settings.value.theme == AppTheme.DARK }
        assertEquals(0.15f, a.window.attributes.screenBrightness, 0.001f)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Night mode on"))
        nightBtn.performClick()
        host.waitFor("theme before night") { a.vm.settings.value.theme == AppTheme.LIGHT }
        assertTrue(a.window.attributes.screenBrightness < 0)
        assertEquals("Night mode off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun themeScheduleSavedOnSwitchesToDarkWhereTheSunNeitherRisesNorSets() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(theme = AppTheme.LIGHT,
            filter = host.settings.filter.copy(centerLat = 90.0, centerLon = 0.0)))
        val a = host.startActivity()
        menu(host, "Theme Schedule")
        val d = dialog()
        assertEquals("Theme Schedule", title(d))
        assertTrue(texts(d.window!!.decorView).any { it.contains("Sunrise: N/A") })
        all(d.window!!.decorView).filterIsInstance<Switch>().single().isChecked = true
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        assertEquals("✓ Auto theme enabled", ShadowToast.getTextOfLatestToast())
        assertTrue(a.getSharedPreferences("theme_schedule", 0).getBoolean("auto", false))
        host.waitFor("dark by schedule") { a.vm.settings.value.theme == AppTheme.DARK }
        assertEquals(Themes.DARK, c)
    }

    @Test
    fun aboutShowsHelpAndOpensTheWebsite() = AppHost().use { host ->
        host.startActivity()
        menu(host, "About")
        val root = dialog().window!!.decorView
        assertTrue(texts(root).any { it.startsWith("N0CALL APRS Client v") })
        started(host)
        click(root, "Website")
        val i = started(host)!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://www.aprs-client.example", i.dataString)
    }

    @Test
    fun crashLogLeftBehindIsOfferedForSharingAtStart() = AppHost().use { host ->
        val log = File(host.app.filesDir, "crash_logs/crash_2024-01-02_03-04-05.txt")
        log.parentFile!!.mkdirs(); log.writeText("boom")
        host.startActivity()
        host.idle(3_000)
        val d = dialog()
        assertEquals("⚠ Previous Crash Detected", title(d))
        started(host)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        val share = chosen(host)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("boom", sharedText(host, share))
    }

    @Test
    fun crashLogViewerListsLogsAndDeletesOne() = AppHost().use { host ->
        val dir = File(host.app.filesDir, "crash_logs").apply { mkdirs() }
        File(dir, "crash_2024-01-02_03-04-05.txt").writeText("line1\nline2\nline3\nline4\nline5\nline6\nline7")
        host.startActivity()
        menu(host, "Crash Logs")
        val root = dialog().window!!.decorView
        assertEquals("Crash Logs", title())
        assertTrue(texts(root).contains("1 crash log found"))
        assertTrue(texts(root).contains("2024-01-02 03-04-05"))
        assertTrue(texts(root).contains("line1\nline2\nline3\nline4\nline5\nline6"))
        click(root, "Delete")
        assertEquals("Deleted crash_2024-01-02_03-04-05.txt", ShadowToast.getTextOfLatestToast())
        assertFalse(File(dir, "crash_2024-01-02_03-04-05.txt").exists())
        assertNotEquals(View.VISIBLE, view(root, "2024-01-02 03-04-05").let { it.parent as View }.visibility)
    }

    @Test
    fun backKeepsTenTabsOfHistoryThenGoesToTheMap() = AppHost().use { host ->
        val a = host.startActivity()
        repeat(6) { a.switchTab(1); a.switchTab(3) }   // 12 switches: the oldest two drop out
        repeat(10) { back(host) }
        assertEquals(3, visibleTab(a))                 // history used up, not on the map
        back(host)
        assertEquals(0, visibleTab(a))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        back(host)
        assertEquals(3, visibleTab(a))                 // switchTab(0) pushed the tab left
    }

    @Test
    fun crashLogsNoneNewestOfferedDeleteClearsAllHandlerKeepsFive() = AppHost().use { host ->
        val dir = File(host.app.filesDir, "crash_logs")
        host.startActivity()
        host.idle(3_000)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        menu(host, "Crash Logs")
        assertTrue(texts(dialog().window!!.decorView).contains("No crash logs found. This is good news."))

        dir.mkdirs()
        (1..5).forEach { File(dir, "crash_old$it.txt").apply { writeText("old $it"); setLastModified(1_000L * it) } }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("kaboom"))
        val logs = dir.listFiles()!!.map { it.name }
        assertEquals(5, logs.size)
        assertFalse("crash_old1.txt" in logs)
        MainActivity.resumeActivityTask(host.activity)
        val d = dialog()
        started(host)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(100)
        assertTrue(sharedText(host, chosen(host)!!).contains("kaboom"))
        MainActivity.resumeActivityTask(host.activity)
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle(100)
        assertTrue(dir.listFiles()!!.isEmpty())
    }

    @Test
    fun themeButtonEndsNightModeAndScheduleSavedOffChangesNothing() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(theme = AppTheme.LIGHT,
            filter = host.settings.filter.copy(centerLat = 90.0, centerLon = 0.0)))
        val a = host.startActivity()
        val nightBtn = view(a.rootView, "☽")
        nightBtn.performClick()
        host.waitFor("night") { a.vm.settings.value.theme == AppTheme.DARK }
        view(a.rootView, "☀").performClick()
        host.waitFor("night over") { a.window.attributes.screenBrightness < 0 && a.vm.settings.value.theme == AppTheme.LIGHT }
        assertEquals("☽", nightBtn.text.toString())

        menu(host, "Theme Schedule")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle(500)
        assertEquals("Auto theme disabled", ShadowToast.getTextOfLatestToast())
        assertFalse(a.getSharedPreferences("theme_schedule", 0).getBoolean("auto", true))
        assertEquals(AppTheme.LIGHT, a.vm.settings.value.theme)
    }
}
