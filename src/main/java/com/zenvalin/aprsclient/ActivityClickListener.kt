/*
 * Stores the activity, a target view and three loosely typed slots, and on click casts them back
 * and forwards them, with the clicked view last, to the handler picked by selector. Each secondary
 * constructor packs its typed arguments into the shared slots in its own order, and onClick
 * unpacks them so that each handler receives them in that constructor's parameter order. The casts
 * run only at click time, so a slot holding the wrong type fails with ClassCastException when
 * clicked, not when the listener is built.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AppTheme
import com.zenvalin.aprsclient.data.CallsignProfile
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards the click to one of several handlers,
 * chosen by [selector].
 */
class ActivityClickListener private constructor(
    private val selector: Int,
    private val activity: MainActivity,
    private val first: Any,
    private val second: Any,
    private val target: View,
    private val third: Any
) : View.OnClickListener {

    /**
     * Selector 3: the ref goes into second and the container into target, so onDeleteProfileClick
     * gets them back as container, then ref.
     */
    constructor(
        activity: MainActivity,
        profile: CallsignProfile,
        container: LinearLayout,
        ref: Ref.ObjectRef<LinearLayout?>,
        owner: MainActivity
    ) : this(3, activity, profile, ref, container, owner)

    /**
     * Takes the selector from the caller; only branches 1 and 2 expect ViewGroups in second and
     * target.
     */
    constructor(
        activity: MainActivity,
        first: Any,
        second: ViewGroup,
        target: ViewGroup,
        third: Any,
        selector: Int
    ) : this(selector, activity, first, second, target, third)

    /**
     * Selector 4, or any selector outside 0 to 3, reaches toggleRawMode; the status label is kept
     * in second.
     */
    constructor(
        flag: Ref.BooleanRef,
        activity: MainActivity,
        firstButton: Button,
        secondButton: Button,
        statusLabel: TextView
    ) : this(4, activity, flag, statusLabel, firstButton, secondButton)

    /**
     * Selector 0. [second] holds the theme ref and [target] the first button.
     */
    constructor(
        flag: Ref.BooleanRef,
        activity: MainActivity,
        ref: Ref.ObjectRef<AppTheme>,
        firstButton: Button,
        secondButton: Button
    ) : this(0, activity, flag, ref, firstButton, secondButton)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (selector) {
            0 -> MainActivity.onNightModeClick(
                first as Ref.BooleanRef,
                activity,
                second as Ref.ObjectRef<AppTheme>,
                target as Button,
                third as Button,
                v
            )
            // The cast checks only for a List; element types are erased and are not tested here.
            1 -> MainActivity.onOptionsTabClick(
                activity,
                first as List<TextView>,
                second as FrameLayout,
                target as FrameLayout,
                third as FrameLayout,
                v
            )
            2 -> onConversationClick(
                activity,
                first as String,
                second as LinearLayout,
                target as LinearLayout,
                third as List<Any?>,
                v
            )
            3 -> onDeleteProfileClick(
                activity,
                first as CallsignProfile,
                target as LinearLayout,
                second as Ref.ObjectRef<LinearLayout?>,
                third as MainActivity,
                v
            )
            else -> toggleRawMode(
                first as Ref.BooleanRef,
                activity,
                target as Button,
                third as Button,
                second as TextView,
                v
            )
        }
    }
}
