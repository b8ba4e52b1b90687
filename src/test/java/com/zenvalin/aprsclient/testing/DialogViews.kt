package com.zenvalin.aprsclient.testing

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.zenvalin.aprsclient.MainActivity
import org.robolectric.shadows.ShadowAlertDialog

/** Finding and clicking what the user sees in the app's views and dialogs. */
object DialogViews {
    fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    /** The latest dialog shown and its view tree. */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    fun AlertDialog.root(): View = window!!.decorView

    /** Every text shown under root, one per line. */
    fun text(root: View): String = all(root).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /** The TextView (or Button, Switch) under root whose text is s, else the first whose text contains s. */
    fun byText(root: View, s: String): TextView = all(root).filterIsInstance<TextView>().let { tvs ->
        tvs.firstOrNull { it.text.toString() == s } ?: tvs.firstOrNull { it.text.contains(s) } ?: throw AssertionError("no \"$s\" in:\n${text(root)}")
    }

    inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

    /** Opens the ☰ menu and taps the row whose label contains label. */
    fun MainActivity.menuRow(label: String) {
        menuBtn.performClick()
        val list = views<ListView>(dialog().root()).single()
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as String).contains(label) }
        list.performItemClick(null, row, row.toLong())
    }
}
