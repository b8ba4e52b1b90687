/*
 * Draws each global message template as a row with its text and a ✕ button, reading from the same
 * MutableList that showMessageTemplates and its add handler change. The ✕ passes the list, the
 * row's position and this adapter to onMessageTemplateDeleteClick. Positions are captured when a
 * row is drawn, and each notifyDataSetChanged redraws the rows so they match the list again.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MessageTemplatesAdapter(
    private val templates: MutableList<String>,
    private val activity: MainActivity,
    private val owner: MainActivity
) : BaseAdapter() {
    override fun getCount() = templates.size
    override fun getItem(pos: Int) = templates[pos]
    override fun getItemId(pos: Int) = pos.toLong()
    /**
     * A new row is built on each call; convertView is not reused.
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup) =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(if (pos % 2 == 0) C.background else C.surface)
            setPadding(14, 12, 14, 12)
            // The row itself is neither clickable nor focusable, so the ListView's item click
            // listener receives taps on it and can fill in and pass on the template.
            isClickable = false
            isFocusable = false
            addView(TextView(activity).apply {
                text = templates[pos]; setTextColor(C.onSurface)
                textSize = 13f; maxLines = 2; isClickable = false; isFocusable = false
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(Button(activity).apply {
                text = "✕"; textSize = 12f; minWidth = 0; minimumWidth = 0
                setBackgroundColor(android.graphics.Color.TRANSPARENT); setTextColor(C.red)
                setPadding(12, 0, 4, 0)
                isFocusable = false  // prevent eating row touches
                setOnClickListener { v ->
                    onMessageTemplateDeleteClick(templates, pos, owner, this@MessageTemplatesAdapter, v)
                }
            })
        }
}
