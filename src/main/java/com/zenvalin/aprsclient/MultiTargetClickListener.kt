/*
 * Stores three untyped slots and, on click, casts them to the argument types of the handler picked
 * by selector, appending the clicked view. Selector 6, or any value outside 0 to 5, goes to
 * onAddEntryClick. Each typed constructor reorders its arguments into the slots and onClick
 * reverses that, so handlers receive them in constructor order.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsPacket
import kotlin.jvm.internal.Ref

class MultiTargetClickListener private constructor(
    private val selector: Int,
    private val first: Any,
    private val second: Any,
    private val third: Any
) : View.OnClickListener {

    constructor(dialog: AlertDialog, activity: MainActivity, packet: AprsPacket) : this(2, activity, dialog, packet)

    /**
     * The first slot is typed KeyEvent.Callback, a common supertype of Activity and View. It can
     * therefore take the MainActivity used by branches 0, 1 and 4 and the EditText used by branch
     * 5.
     */
    constructor(owner: KeyEvent.Callback, second: Any, third: Any, selector: Int) : this(selector, owner, second, third)

    constructor(activity: MainActivity, ref: Ref.ObjectRef<AlertDialog?>, owner: MainActivity) : this(6, activity, owner, ref)

    /**
     * Selector 3: the key goes first and the holder last; the LinkedHashMap is read back only as a
     * Map.
     */
    constructor(
        ref: Ref.ObjectRef<MultiAutoCompleteTextView?>,
        key: String,
        map: LinkedHashMap<String, Bitmap?>
    ) : this(3, key, map, ref)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (selector) {
            0 -> MainActivity.onThemeButtonClick(
                first as MainActivity,
                second as Button,
                third as Ref.ObjectRef<(() -> Unit)?>,
                v
            )
            1 -> onTemplatesButtonClick(first as MainActivity, second as String, third as EditText, v)
            2 -> NearbyStationAdapter.dismissAndShowStation(
                second as AlertDialog,
                first as MainActivity,
                third as AprsPacket,
                v
            )
            3 -> onSymbolClick(
                third as Ref.ObjectRef<MultiAutoCompleteTextView?>,
                first as String,
                second as Map<String, Bitmap?>,
                v
            )
            4 -> onAddTemplateClicked(
                first as MainActivity,
                second as MutableList<String>,
                third as MessageTemplatesAdapter,
                v
            )
            5 -> onGridLookupClicked(first as EditText, second as AppSettings, third as TextView, v)
            else -> onAddEntryClick(first as MainActivity, third as Ref.ObjectRef<AlertDialog?>, second as MainActivity, v)
        }
    }
}
