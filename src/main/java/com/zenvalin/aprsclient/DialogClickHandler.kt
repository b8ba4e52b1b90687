/*
 * A DialogInterface.OnClickListener that sends a click to one of four top-level handlers, chosen
 * by a private type code. The constructors store their arguments in three untyped fields. onClick
 * casts the fields back and passes them on together with the dialog and the button index. A field
 * of the wrong type therefore fails with ClassCastException when the button is clicked, not when
 * the listener is built.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.Switch
import com.zenvalin.aprsclient.data.WatchEntry
import kotlin.jvm.internal.Ref

internal class DialogClickHandler private constructor(
    private val type: Int,
    private val activity: MainActivity,
    private val data: Any?,
    private val target: Any?,
    private val extra: Any?
) : DialogInterface.OnClickListener {

    /**
     * Types 0, 1 and 2 each have their own handler; any other type, including 3 and negative
     * values, goes to onEntryActionChosen.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> onThemeScheduleChecked(
                data as Ref.BooleanRef,
                target as Switch,
                extra as SharedPreferences,
                activity,
                dialog,
                which
            )
            1 -> onAgwConnectClick(
                activity,
                data as EditText,
                target as EditText,
                extra as EditText,
                dialog,
                which
            )
            2 -> onTemplateSaveConfirmed(
                data as EditText,
                target as MutableList<String>,
                activity,
                extra as MessageTemplatesAdapter,
                dialog,
                which
            )
            else -> onEntryActionChosen(
                activity,
                data as WatchEntry,
                target as List<CharSequence>,
                extra as Ref.ObjectRef<AlertDialog?>,
                dialog,
                which
            )
        }
    }

    /**
     * type is taken as the last argument, and this is the only constructor that can reach types 1
     * and 3; the caller must pass objects matching the casts in onClick.
     */
    constructor(activity: MainActivity, data: Any?, target: Any?, extra: Any?, type: Int) :
        this(type, activity, data, target, extra)

    /**
     * Sets type 0, so a click runs onThemeScheduleChecked with the flag, switch and preferences in
     * that order.
     */
    constructor(data: Ref.BooleanRef, target: Switch, extra: SharedPreferences, activity: MainActivity) :
        this(0, activity, data, target, extra)

    /**
     * Sets type 2, so a click runs onTemplateSaveConfirmed, which receives the adapter after the
     * activity.
     */
    constructor(data: EditText, target: List<String>, activity: MainActivity, extra: MessageTemplatesAdapter) :
        this(2, activity, data, target, extra)
}
