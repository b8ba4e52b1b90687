/*
 * Forwards a heard-log chip click, with the shared string holder, this chip's key, the
 * key-to-label map and the adapter, to a MainActivity handler.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class HeardLogClickListener(
    private val ref: Ref.ObjectRef<String>,
    private val key: String,
    map: LinkedHashMap<String, TextView>,
    private val adapter: HeardLogAdapter,
    private val selector: Int
) : View.OnClickListener {

    /**
     * Stores the caller's map itself, not a copy, typed as read-only.
     */
    private val map: Map<String, TextView> = map

    override fun onClick(view: View) {
        // Selector 0 goes to the filter-chip handler, any other value to the source-chip handler.
        when (selector) {
            0 -> MainActivity.onHeardFilterClick(ref, key, map, adapter, view)
            else -> MainActivity.onHeardSourceClick(ref, key, map, adapter, view)
        }
    }
}
