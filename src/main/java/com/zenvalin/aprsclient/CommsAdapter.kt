/*
 * Backs a list of communication log lines shown newest first. `refresh` replaces the whole list,
 * `appendLine` adds one line at the top, and `getView` builds a monospace row whose text colour
 * depends on tags found in the line.
 */
package com.zenvalin.aprsclient

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class CommsAdapter(private val activity: MainActivity) : BaseAdapter() {
    var entries: List<String> = emptyList()

    /**
     * Reversing puts the last line of the input at position 0, which matches the newest-first
     * order that `appendLine` keeps.
     */
    fun refresh(lines: List<String>) { entries = lines.asReversed(); notifyDataSetChanged() }

    fun appendLine(line: String) {
        // Newest line first, keeping at most 1000 lines
        entries = (listOf(line) + entries).take(1000)
        notifyDataSetChanged()
    }

    override fun getCount() = entries.size
    override fun getItem(pos: Int) = entries[pos]
    override fun getItemId(pos: Int) = pos.toLong()

    /**
     * A new `TextView` is built on every call rather than reusing `convertView`, and the
     * background alternates between even and odd positions.
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val line = entries[pos]
        return TextView(activity).apply {
            text = line
            textSize = 10f
            typeface = Typeface.MONOSPACE
            setPadding(12, 3, 12, 3)
            setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
            // The first matching test wins, so a line holding both ">> " and "[BT TX]" is red. A
            // line starting with "[" that matches no tag gets `onSurface`.
            setTextColor(when {
                line.contains(">> ") -> c.red
                line.contains("[KISS TX]") || line.contains("[BT TX]") || line.contains("[BLE TX]") || line.contains("[AGW TX]") || line.contains("[AUDIO TX]") -> c.orange
                line.contains("[KISS RX]") || line.contains("[BT RX]")  || line.contains("[BLE RX]")  || line.contains("[AGW RX]")  || line.contains("[AUDIO RX]")  -> c.cyan
                line.contains("[iGATE") -> c.accent
                line.contains("[GPS]") || line.contains("[QTH]") -> c.green
                line.startsWith("[") -> c.onSurface
                else -> c.onSurfaceDim
            })
        }
    }
}
