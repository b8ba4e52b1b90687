/*
 * Stores the activity plus four untyped slots and an owner slot, fills them in each constructor's
 * own order, and on click casts them back for the handler chosen by selector, adding the clicked
 * view last. The owner slot is typed KeyEvent.Callback because it holds a TextView, a Button or a
 * MainActivity depending on the constructor, and Activity and View both implement that interface.
 * Because the primary constructor is private, the selector is always 0 to 3, and 3 reaches the
 * else branch.
 */
package com.zenvalin.aprsclient

import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AppSettings
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards the click to one of four handlers,
 * chosen by [selector].
 */
class SettingsClickListener private constructor(
    private val selector: Int,
    private val activity: MainActivity,
    private val first: Any,
    private val owner: KeyEvent.Callback,
    private val second: Any,
    private val third: Any,
    private val fourth: Any
) : View.OnClickListener {

    /**
     * Selector 2: the status label fills owner, and the settings, adapter and connect holder fill
     * second to fourth.
     */
    constructor(
        connectButton: Button,
        statusLabel: TextView,
        settings: AppSettings,
        activity: MainActivity,
        spotsAdapter: DxSpotsAdapter,
        connectRef: Ref.ObjectRef<Button?>
    ) : this(2, activity, connectButton, statusLabel, settings, spotsAdapter, connectRef)

    /**
     * Selector 0: the second activity becomes owner, ahead of settings, but onSaveProfileClick
     * still receives it last.
     */
    constructor(
        input: EditText,
        activity: MainActivity,
        settings: AppSettings,
        container: LinearLayout,
        containerRef: Ref.ObjectRef<LinearLayout?>,
        ownerActivity: MainActivity
    ) : this(0, activity, input, ownerActivity, settings, container, containerRef)

    /**
     * Selector 3: items are cast to MutableList<String> on click, a cast that checks neither
     * mutability nor element type.
     */
    constructor(
        activity: MainActivity,
        name: String,
        ownerActivity: MainActivity,
        items: List<String>,
        prefs: SharedPreferences,
        key: String
    ) : this(3, activity, name, ownerActivity, items, prefs, key)

    /**
     * Selector 1: the toggle button fills owner, and the on and off texts and the callback fill
     * second to fourth.
     */
    constructor(
        flag: Ref.BooleanRef,
        toggleButton: Button,
        onText: String,
        offText: String,
        activity: MainActivity,
        onToggled: Function1<Boolean, Unit>
    ) : this(1, activity, flag, toggleButton, onText, offText, onToggled)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (selector) {
            0 -> {
                onSaveProfileClick(
                    first as EditText,
                    activity,
                    second as AppSettings,
                    third as LinearLayout,
                    fourth as Ref.ObjectRef<LinearLayout?>,
                    owner as MainActivity,
                    v
                )
            }
            1 -> {
                onToggleButtonClick(
                    first as Ref.BooleanRef,
                    owner as Button,
                    second as String,
                    third as String,
                    activity,
                    fourth as Function1<Boolean, Unit>,
                    v
                )
            }
            2 -> {
                onConnectDxClick(
                    first as Button,
                    owner as TextView,
                    second as AppSettings,
                    activity,
                    third as DxSpotsAdapter,
                    fourth as Ref.ObjectRef<Button?>,
                    v
                )
            }
            else -> {
                onAddStationTemplateClicked(
                    activity,
                    first as String,
                    owner as MainActivity,
                    second as MutableList<String>,
                    third as SharedPreferences,
                    fourth as String,
                    v
                )
            }
        }
    }
}
