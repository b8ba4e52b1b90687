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
    private val tx: MainActivity,
    private val data: MainActivity,
    private val target: Any?,
    private val extra: Any?,
    private val marker: Any?
) : Runnable {

    override fun run() {
        // Any type other than 0 runs the propagation branch.
        when (type) {
            0 -> onProfileApplied(
                target as Ref.ObjectRef<AlertDialog?>,
                extra as AppSettings,
                tx,
                data,
                marker as CallsignProfile
            )
            else -> showPropagationData(
                target as LinearLayout,
                extra as TextView,
                tx,
                marker as PropData,
                data
            )
        }
    }

    /**
     * The typed constructors pass their data and tx arguments swapped, so the activity given as
     * data becomes tx and the reverse. Both are MainActivity, so only the handler's argument order
     * shows the difference.
     */
    constructor(target: Ref.ObjectRef<AlertDialog?>, extra: AppSettings, data: MainActivity, tx: MainActivity, marker: CallsignProfile) :
        this(0, data, tx, target, extra, marker)

    constructor(target: LinearLayout, extra: TextView, data: MainActivity, marker: PropData, tx: MainActivity) :
        this(1, data, tx, target, extra, marker)
}
