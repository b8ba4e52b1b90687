/*
 * Sends a click to toggleMessagesFlag when selector is 0 and to toggleAutoScroll for any other
 * value, passing the shared flag, the button, the activity and the clicked view.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

class ButtonToggleClickListener(
    private val flag: Ref.BooleanRef,
    private val button: Button,
    private val activity: MainActivity,
    private val selector: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (selector) {
            0 -> toggleMessagesFlag(flag, button, activity, view)
            else -> toggleAutoScroll(flag, button, activity, view)
        }
    }
}
