package com.zenvalin.aprsclient.testing

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zenvalin.aprsclient.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.util.Locale

// Finding and driving what the user sees, as a user would: views by their text, the latest dialog,
// the ☰ menu, toasts, the map's scripts, and what the app started or shared.

/** This view and every view under it, depth first. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

inline fun <reified T : View> View.views(): List<T> = all().filterIsInstance<T>()

inline fun <reified T : View> View.nth(i: Int = 0): T = views<T>()[i]

/** Every text shown under this view. */
fun View.texts(): List<String> = views<TextView>().map { it.text.toString() }

/** The TextView (or Button, Switch) under this view whose text is t, else the first whose text contains t. */
fun View.byText(t: String): TextView = views<TextView>().let { tvs ->
    tvs.firstOrNull { it.text.toString() == t } ?: tvs.firstOrNull { it.text.contains(t) }
        ?: throw AssertionError("no \"$t\" in ${texts()}")
}

fun View.click(t: String) { byText(t).performClick() }

/** A form input: the label, then its EditText. */
fun View.field(label: String): EditText = byText(label).let { l ->
    (l.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(l) + 1) as EditText }
}

/** The latest dialog shown. */
fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

val AlertDialog.root: View get() = window!!.decorView

/** The dialog's i-th text input. */
fun AlertDialog.edit(i: Int) = root.nth<EditText>(i)

val AlertDialog.title: String get() = shadowOf(this).title.toString()

fun dialogTexts(): List<String> = dialog().root.texts()

/** The value shown right after a label row. */
fun AlertDialog.row(label: String): String = root.texts().let { it[it.indexOf(label) + 1] }

/** Taps a dialog button; its listener runs from the main looper, so the looper is run. */
fun AlertDialog.press(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

/** Taps the row whose item contains label: a dialog's item list, or the first ListView in it. */
fun AlertDialog.pick(label: String) = (listView ?: root.nth<ListView>()).pick(label)

fun ListView.pick(label: String) {
    val i = (0 until adapter.count).first { adapter.getItem(it).toString().contains(label) }
    performItemClick(adapter.getView(i, null, this), i, i.toLong())
}

/** Opens ☰; its rows are the list's items. */
fun MainActivity.openMenu(): ListView { menuBtn.performClick(); return dialog().root.views<ListView>().single() }

/** Opens ☰ and taps the row whose label contains label. */
fun MainActivity.menuRow(label: String) = openMenu().pick(label)

/** menuRow, then the main looper run for ms (0: only what is due now). */
fun AppHost.menu(label: String, ms: Long = 200) { activity.menuRow(label); idle(ms) }

fun AppHost.menuLabels(): List<String> = activity.openMenu().adapter.let { ad ->
    (0 until ad.count).map { ad.getItem(it) as String }.also { dialog().dismiss() }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The last script the map WebView was given. */
fun MainActivity.js(): String? = shadowOf(webView).lastEvaluatedJavascript

/** Runs the main looper's next tasks one by one; returns each script the map was given meanwhile. */
fun MainActivity.nextJs(tasks: Int) = (1..tasks).mapNotNull { shadowOf(Looper.getMainLooper()).runOneTask(); js() }

/**
 * Runs the main looper a task at a time until the map WebView is given a script matching match
 * (timed in real time: the looper's clock runs ahead as it goes). While nothing is due the clock
 * only moves on, so a task posted from another thread is run, and checked, alone too.
 */
fun AppHost.awaitJs(timeoutMs: Long = 10_000, match: (String) -> Boolean): String {
    val looper = shadowOf(Looper.getMainLooper())
    val end = Instant.now().plusMillis(timeoutMs)
    while (true) {
        activity.js()?.let { if (match(it)) return it }
        if (Instant.now().isAfter(end)) throw AssertionError("no matching JS; last: ${activity.js()}")
        if (!looper.isIdle) looper.runOneTask() else { ShadowSystemClock.advanceBy(Duration.ofMillis(5)); Thread.sleep(2) }
    }
}

/** The last activity the app started (taking all started so far). */
fun AppHost.started(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()

/** The intent wrapped by the last chooser the app started (taking all started so far). */
fun AppHost.chosen(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
    .lastOrNull { it.action == Intent.ACTION_CHOOSER }?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)

/** The text of the file a share intent carries, read through its content Uri. */
fun AppHost.sharedText(share: Intent = chosen()!!): String = app.contentResolver
    .openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.bufferedReader().readText()

/** The notification posted with this title, if any. */
fun AppHost.notified(title: String): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java))
    .allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

/** Runs block with a default locale that writes a decimal comma (German), then restores the locale. */
fun <T> inGermanLocale(block: () -> T): T {
    val locale = Locale.getDefault()
    Locale.setDefault(Locale.GERMANY)
    try { return block() } finally { Locale.setDefault(locale) }
}
