/*
 * Holds two untyped values and, on click, casts both to the types the selected handler expects,
 * then calls it with the clicked view appended. Selector 8, or any value outside 0 to 7, reaches
 * PacketAdapter.handleClick. Nothing is checked when the listener is built, so a mismatch throws
 * ClassCastException on click.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsMessage
import com.zenvalin.aprsclient.data.AprsPacket
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards the click to one of several two-argument
 * handlers, chosen by [selector].
 */
class DispatchClickListener(
    private val selector: Int,
    private val first: Any,
    private val second: Any
) : View.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (selector) {
            // Generic arguments of the refs are erased; only the Ref.ObjectRef class is checked
            // here.
            0 -> onStopClick(
                first as Ref.ObjectRef<kotlinx.coroutines.Job?>,
                second as Ref.ObjectRef<android.widget.Button?>, v
            )
            1 -> MainActivity.onBulletinPresetClick(first as EditText, second as String, v)
            2 -> switchPanel(first as LinearLayout, second as LinearLayout, v)
            3 -> clearCommsLog(first as MainActivity, second as CommsAdapter, v)
            // Both slots are cast to MainActivity, so both must hold an activity.
            4 -> onQsoClearClick(first as MainActivity, second as MainActivity, v)
            5 -> onPresetClick(first as Ref.ObjectRef<String?>, second as FilterPreset, v)
            6 -> onBleDisconnectClick(first as TextView, second as TextView, v)
            7 -> MessageAdapter.invokeTap(first as MessageAdapter, second as AprsMessage, v)
            else -> PacketAdapter.handleClick(first as PacketAdapter, second as AprsPacket, v)
        }
    }
}
