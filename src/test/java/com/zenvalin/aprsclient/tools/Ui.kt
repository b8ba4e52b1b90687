package com.zenvalin.aprsclient.tools

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.zenvalin.aprsclient.MainActivity
import com.zenvalin.aprsclient.testing.AppHost
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

// Finding and driving views as a user would, for the map, station, object and track tests.

internal fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

internal fun View.byText(t: String): TextView =
    all().filterIsInstance<TextView>().firstOrNull { it.text.toString() == t } ?: error("no view '$t'")

internal fun View.click(t: String) { byText(t).performClick() }

internal fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }.toList()

internal inline fun <reified T : View> View.nth(i: Int = 0): T = all().filterIsInstance<T>().toList()[i]

internal fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

internal val AlertDialog.root: View get() = window!!.decorView

internal val AlertDialog.title: String get() = shadowOf(this).title.toString()

/** Taps the row whose item contains label: a dialog's item list, or the first ListView in it. */
internal fun AlertDialog.pick(label: String) = (listView ?: root.nth<ListView>()).pick(label)

internal fun ListView.pick(label: String) {
    val i = (0 until adapter.count).first { adapter.getItem(it).toString().contains(label) }
    performItemClick(adapter.getView(i, null, this), i, i.toLong())
}

/** Taps a dialog button; its listener runs from the main looper, so the looper is run. */
internal fun AlertDialog.press(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

internal fun toast(): String? = ShadowToast.getTextOfLatestToast()

internal fun MainActivity.js(): String? = shadowOf(webView).lastEvaluatedJavascript

/** Opens the ☰ menu and taps the row whose label contains label. */
internal fun AppHost.menu(label: String) {
    activity.menuBtn.performClick(); dialog().pick(label); shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Runs the main looper a task at a time until the map WebView is given a script matching match
 * (timed in real time: the looper's clock runs ahead as it goes).
 */
internal fun AppHost.awaitJs(timeoutMs: Long = 10_000, match: (String) -> Boolean): String {
    val looper = shadowOf(Looper.getMainLooper())
    val end = Instant.now().plusMillis(timeoutMs)
    while (true) {
        activity.js()?.let { if (match(it)) return it }
        if (Instant.now().isAfter(end)) throw AssertionError("no matching JS; last: ${activity.js()}")
        if (!looper.isIdle) looper.runOneTask() else { looper.idleFor(Duration.ofMillis(5)); Thread.sleep(2) }
    }
}

/** The text of the file a share chooser started by the activity hands on, read through its content Uri. */
internal fun MainActivity.sharedText(): String {
    val chooser = shadowOf(this).nextStartedActivity
    val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    return contentResolver.openInputStream(uri)!!.reader().readText()
}
