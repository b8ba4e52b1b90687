/*
 * Forwards the activity, shared holder and clicked view to onAddObjectClick for 0, to
 * onQsoLogClick for 1, and otherwise to toggleRecordingClick.
 */
package com.zenvalin.aprsclient

import android.view.View
import kotlin.jvm.internal.Ref

class RefActionClickListener(
    private val ref: Ref.ObjectRef<Any?>,
    private val activity: MainActivity,
    private val selector: Int
) : View.OnClickListener {

    /**
     * Sets selector 2, so it always reaches toggleRecordingClick.
     */
    constructor(activity: MainActivity, ref: Ref.ObjectRef<Any?>) : this(ref, activity, 2)

    override fun onClick(view: View) {
        when (selector) {
            0 -> onAddObjectClick(activity, ref, view)
            1 -> onQsoLogClick(activity, ref, view)
            else -> toggleRecordingClick(activity, ref, view)
        }
    }
}
