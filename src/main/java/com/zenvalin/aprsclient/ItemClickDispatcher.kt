/*
 * Routes a click on an AdapterView row to one of four handler functions, picked by the variant
 * fixed when the listener is built. The three untyped fields are cast back in onItemClick to
 * whatever that variant's handler expects, so a listener built with mismatched arguments fails
 * with ClassCastException only when a row is clicked.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.HeardEntry
import com.zenvalin.aprsclient.data.WatchEntry
import kotlin.jvm.internal.Ref

class ItemClickDispatcher : AdapterView.OnItemClickListener {
    val variant: Int
    val extra: Any?
    val owner: Any?
    val items: List<*>

    constructor(items: List<*>, owner: MainActivity, extra: AlertDialog) {
        variant = 1
        this.extra = extra
        this.owner = owner
        this.items = items
    }

    /**
     * The only constructor that lets the caller choose the variant, so it is the only way to reach
     * branch 0 or the else branch; owner and extra must match that branch's casts.
     */
    constructor(items: List<*>, owner: MainActivity, extra: Any?, variant: Int) {
        this.variant = variant
        this.items = items
        this.owner = owner
        this.extra = extra
    }

    constructor(owner: Function1<*, *>, items: ArrayList<*>, extra: Ref.ObjectRef<*>) {
        variant = 2
        this.owner = owner
        this.items = items
        this.extra = extra
    }

    @Suppress("UNCHECKED_CAST")
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (variant) {
            0 -> onHistoryPacketClick(items as List<AprsPacket>, owner as MainActivity, extra as HeardEntry, parent, view, position, id)
            1 -> onPairedDeviceClick(extra as AlertDialog, owner as MainActivity, items, parent, view, position, id)
            2 -> onStationTemplateItemClick(owner as (Any?) -> Unit, items as List<Pair<String, String>>, extra as Ref.ObjectRef<AlertDialog?>, parent, view, position, id)
            else -> onWatchlistItemClick(items as List<WatchEntry>, owner as MainActivity, extra as Ref.ObjectRef<AlertDialog?>, parent, view, position, id)
        }
    }
}
