package com.zenvalin.aprsclient.testing

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What a test taps and reads on screen: ☰ rows, dialogs, views by their text. */
object ShellUi {
    /** Opens ☰ and taps the row whose label contains [label]. */
    fun menu(host: AppHost, label: String) {
        val list = openMenu(host)
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as String).contains(label) }
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        host.idle(200)
    }

    /** Opens ☰; its rows are the list's items. */
    fun openMenu(host: AppHost): ListView {
        host.activity.menuBtn.performClick()
        return all(dialog().window!!.decorView).filterIsInstance<ListView>().first()
    }

    fun menuLabels(host: AppHost): List<String> = openMenu(host).adapter.let { ad ->
        (0 until ad.count).map { ad.getItem(it) as String }.also { dialog().dismiss() }
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun title(d: AlertDialog = dialog()): String = shadowOf(d).title.toString()

    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = all(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** The TextView (or Button) under [root] whose text is [text], else the first that contains it. */
    fun view(root: View, text: String): TextView = all(root).filterIsInstance<TextView>().let { tvs ->
        tvs.firstOrNull { it.text.toString() == text } ?: tvs.firstOrNull { it.text.toString().contains(text) }
            ?: throw AssertionError("no view \"$text\" in ${texts(root)}")
    }

    fun click(root: View, text: String) { view(root, text).performClick() }

    /** The intent wrapped by the last chooser the app started (or the started intent itself). */
    fun started(host: AppHost): Intent? {
        var last: Intent? = null
        while (true) { last = shadowOf(host.app).nextStartedActivity ?: break }
        return last
    }

    fun chosen(host: AppHost): Intent? = started(host)?.let {
        if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else it
    }

    /** The text of the file a share intent carries. */
    fun sharedText(host: AppHost, share: Intent): String = host.app.contentResolver
        .openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!)!!
        .bufferedReader().readText()
}
