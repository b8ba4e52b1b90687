/*
 * Keeps one holder object plus three untyped slots and, on click, casts them to the types of the
 * handler chosen by selector and calls it with the clicked view last. The holder is typed
 * Serializable so the same field can carry either a Ref.ObjectRef or a Ref.IntRef; each branch
 * casts it back to the kind its handler expects. Selector 5, and every value above 4, reaches
 * onSymbolSelected.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.CallsignProfile
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards the click to one of several handlers,
 * chosen by [selector].
 */
class MultiActionClickListener private constructor(
    private val selector: Int,
    private val ref: Serializable,
    private val first: Any,
    private val second: Any,
    private val third: Any
) : View.OnClickListener {

    /**
     * Selector 1: the profile sits between the two activities. The ref, declared as holding Any?,
     * is passed on as a holder of AlertDialog?, a cast the runtime does not check because generic
     * types are erased.
     */
    constructor(
        activity: MainActivity,
        profile: CallsignProfile,
        ref: Ref.ObjectRef<Any?>,
        owner: MainActivity
    ) : this(1, ref, activity, profile, owner)

    constructor(
        onPicked: (String, String) -> Unit,
        symbolTable: String,
        symbolCode: String,
        ref: Ref.ObjectRef<Any?>
    ) : this(5, ref, onPicked, symbolTable, symbolCode)

    /**
     * Selector 3: items go into the last slot, behind the two inputs, while onEditEntryClick
     * receives them before the inputs.
     */
    constructor(
        index: Ref.IntRef,
        items: List<Any?>,
        firstInput: EditText,
        secondInput: EditText
    ) : this(3, index, firstInput, secondInput, items)

    /**
     * Used with a caller-chosen selector. Its ref is always an ObjectRef, so it fits only branches
     * that cast ref to ObjectRef.
     */
    constructor(
        ref: Ref.ObjectRef<Any?>,
        first: Any,
        second: Any,
        third: Any,
        selector: Int
    ) : this(selector, ref, first, second, third)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (selector) {
            0 -> onGeoFenceClick(
                ref as Ref.ObjectRef<AlertDialog?>,
                first as MainActivity,
                second as AppSettings,
                third as MutableList<GeoFence>,
                v
            )
            1 -> onApplyProfileClick(
                first as MainActivity,
                second as CallsignProfile,
                ref as Ref.ObjectRef<AlertDialog?>,
                third as MainActivity,
                v
            )
            2 -> onDxBandChipClick(
                ref as Ref.ObjectRef<Any?>,
                first as String,
                second as Map<String, Any?>,
                third as DxSpotsAdapter,
                v
            )
            3 -> onEditEntryClick(
                ref as Ref.IntRef,
                third as List<Any?>,
                first as EditText,
                second as EditText,
                v
            )
            4 -> onOptionChipClick(
                ref as Ref.ObjectRef<Any?>,
                first as String,
                second as Ref.BooleanRef,
                third as Map<String, Any?>,
                v
            )
            else -> onSymbolSelected(
                first as (String, String) -> Unit,
                second as String,
                third as String,
                ref as Ref.ObjectRef<AlertDialog?>,
                v
            )
        }
    }
}
