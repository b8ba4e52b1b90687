/*
 * Dispatches a list row click to one of three handlers by type: 0 for a BLE device row, 1 for a
 * message template row, anything else for a server profile row. delegate, payload and extra are
 * cast to the selected handler's parameter types, so the constructor arguments must agree with the
 * type.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.zenvalin.aprsclient.data.ServerProfile
import kotlin.jvm.internal.Ref

class ItemClickRouter : AdapterView.OnItemClickListener {
    val type: Int
    val owner: MainActivity
    val delegate: Any?
    val payload: Any?
    val extra: Ref.ObjectRef<*>

    constructor(owner: MainActivity, delegate: List<*>, payload: Function1<*, *>, extra: Ref.ObjectRef<*>) {
        type = 1
        this.owner = owner
        this.delegate = delegate
        this.payload = payload
        this.extra = extra
    }

    /**
     * The only constructor that lets the caller set type; the first one fixes type 1 and takes a
     * function as payload.
     */
    constructor(delegate: Any?, owner: MainActivity, extra: Ref.ObjectRef<*>, payload: MainActivity, type: Int) {
        this.type = type
        this.delegate = delegate
        this.owner = owner
        this.extra = extra
        this.payload = payload
    }

    @Suppress("UNCHECKED_CAST")
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (type) {
            0 -> onBleDeviceClick(delegate as TextView, owner, extra, payload as MainActivity, parent, view, position, id)
            1 -> onMessageTemplateItemClick(owner, delegate as List<String>, payload as (Any?) -> Unit, extra as Ref.ObjectRef<AlertDialog?>, parent, view, position, id)
            else -> onServerProfileItemClick(delegate as List<ServerProfile>, owner, extra as Ref.ObjectRef<AlertDialog?>, payload as MainActivity, parent, view, position, id)
        }
    }
}
