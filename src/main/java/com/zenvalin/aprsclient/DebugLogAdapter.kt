/*
 * Shows `AppLogger` entries in a list. `refresh` pulls the current entries from `AppLogger` and
 * notifies the list, and `getView` renders each entry as formatted monospace text coloured by its
 * level.
 */
package com.zenvalin.aprsclient

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class DebugLogAdapter(private val activity: MainActivity) : BaseAdapter() {
    var entries: List<LogEntry> = emptyList()

    fun refresh() {
        entries = AppLogger.getEntries()
        notifyDataSetChanged()
    }

    override fun getCount() = entries.size
    override fun getItem(pos: Int) = entries[pos]
    override fun getItemId(pos: Int) = pos.toLong()

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val entry = entries[pos]
        return TextView(activity).apply {
            text = AppLogger.format(entry)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setPadding(12, 3, 12, 3)
            setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
            // This `when` is used as a value with no else branch, so it must cover every
            // `LogLevel`; adding a level means adding a branch here.
            setTextColor(when (entry.level) {
                LogLevel.ERROR -> c.red
                LogLevel.WARN  -> c.orange
                LogLevel.INFO  -> c.onSurface
                LogLevel.DEBUG -> c.cyan
            })
        }
    }
}
