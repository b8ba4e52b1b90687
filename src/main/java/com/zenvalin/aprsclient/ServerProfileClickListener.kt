/*
 * Carries an owner, an item, a list, a position and an adapter. On click it hands them, with the
 * clicked view, to onHeardSortSelected for selector 0 or to onRemoveProfileClicked for any other
 * value. The list and adapter fields use List<*> and BaseAdapter so both kinds of row can share
 * them, and onClick casts them back.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.BaseAdapter
import android.widget.TextView
import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.data.ServerProfile
import kotlin.jvm.internal.Ref

class ServerProfileClickListener private constructor(
    private val selector: Int,
    private val owner: Any,
    private val item: Any,
    private val list: List<*>,
    private val position: Int,
    private val adapter: BaseAdapter
) : View.OnClickListener {

    /**
     * Selector 1: the profiles list is passed on as a MutableList. That cast checks only for
     * java.util.List, so the handler gets the very list object given here.
     */
    constructor(
        activity: MainActivity,
        profile: ServerProfile,
        profiles: List<ServerProfile>,
        position: Int,
        adapter: ServerProfilesAdapter
    ) : this(1, activity, profile, profiles, position, adapter)

    /**
     * Selector 0. The chip list is passed on as an ArrayList.
     */
    constructor(
        ref: Ref.ObjectRef<HeardLog.SortBy>,
        sortBy: HeardLog.SortBy,
        chips: ArrayList<TextView>,
        adapter: HeardLogAdapter,
        position: Int
    ) : this(0, ref, sortBy, chips, position, adapter)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (selector) {
            0 -> MainActivity.onHeardSortSelected(
                owner as Ref.ObjectRef<HeardLog.SortBy>,
                item as HeardLog.SortBy,
                list as ArrayList<TextView>,
                adapter as HeardLogAdapter,
                position,
                view
            )
            else -> ServerProfilesAdapter.onRemoveProfileClicked(
                owner as MainActivity,
                item as ServerProfile,
                list as MutableList<ServerProfile>,
                position,
                adapter as ServerProfilesAdapter,
                view
            )
        }
    }
}
