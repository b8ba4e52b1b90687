/*
 * Click listener for a button inside a list row that passes the row's items, position and activity
 * to one of three handlers by variant: 0 geofence delete, 1 map layer button, anything else
 * message template delete; tag is cast per variant.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.View
import android.widget.BaseAdapter
import android.widget.Button
import kotlin.jvm.internal.Ref

class ListRowClickListener(
    val items: List<*>,
    val pos: Int,
    val activity: MainActivity,
    val tag: Any?,
    val variant: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (variant) {
            0 -> onGeoFenceDeleteClick(items as MutableList<GeoFence>, pos, activity, tag as Ref.ObjectRef<AlertDialog?>, v)
            1 -> onMapLayerButtonClick(items as List<Button>, pos, activity, tag as String, v)
            else -> onMessageTemplateDeleteClick(items, pos, activity, tag as BaseAdapter, v)
        }
    }
}
