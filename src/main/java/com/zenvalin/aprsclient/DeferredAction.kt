/*
 * A Runnable that defers one of two top-level handlers until it is run. Each public constructor
 * fixes the private type code and stores its arguments in untyped fields. run casts those fields
 * back and passes them on, so they must keep the types the constructors give them.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.CallsignProfile
import com.zenvalin.aprsclient.data.PropData
import kotlin.jvm.internal.Ref

internal class DeferredAction private constructor(
    private val type: Int,
    private val activity: MainActivity,
    private val owner: MainActivity,
    private val target: Any?,
    private val extra: Any?,
    private val marker: Any?
) : Runnable {

    override fun run() {
        when (type) {
            0 -> onProfileApplied(
                target as Ref.ObjectRef<AlertDialog?>,
                extra as AppSettings,
                activity,
                owner,
                marker as CallsignProfile
            )
            else -> showPropagationData(
                target as LinearLayout,
                extra as TextView,
                activity,
                marker as PropData,
                owner
            )
        }
    }

    /**
     * Sets type 0, which runs onProfileApplied; there activity comes before owner, and marker is
     * passed last.
     */
    constructor(target: Ref.ObjectRef<AlertDialog?>, extra: AppSettings, activity: MainActivity, owner: MainActivity, marker: CallsignProfile) :
        this(0, activity, owner, target, extra, marker)

    /**
     * Sets type 1; owner is the last argument here, but showPropagationData receives it after
     * marker.
     */
    constructor(target: LinearLayout, extra: TextView, activity: MainActivity, marker: PropData, owner: MainActivity) :
        this(1, activity, owner, target, extra, marker)
}
