/*
 * Builds the rows of a picker dialog from parallel lists of labels and optional actions. Rows
 * without an action render as small bold headers, other plain labels as text rows, and "TNC:" rows
 * as a label plus an ON/OFF button. The button's state comes from the current value of the
 * matching connection. A click dismisses the dialog, then disconnects a live link, connects
 * APRS-IS, or runs the row's action.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.KissTnc

/**
 * items and actions are read at the same index, so actions must be at least as long as items or
 * getView throws for the missing positions.
 */
internal class TncPickerAdapter(
    private val items: List<String>,
    private val actions: List<(() -> Unit)?>,
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(pos: Int) = items[pos]
    override fun getItemId(pos: Int) = pos.toLong()

    /**
     * convertView is never reused, so each call builds a fresh row that shows the connection state
     * at the moment it is drawn.
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val action  = actions[pos]
        // Entries without an action are section headers
        val isHeader = action == null
        val item    = items[pos]
        // Entries prefixed with "TNC:" get an ON/OFF toggle button
        val isTnc   = item.trimStart().startsWith("TNC:")
        // For "TNC: 🔌 KISS TNC TCP/IP" the label is "🔌 KISS TNC TCP/IP" and the key is "KISS"; a
        // label with no space gives the whole label as key.
        val label   = item.trimStart().removePrefix("TNC:").trimStart()
        // The menu's labels lead with an icon ("🌐 APRS-IS", "🔌 KISS TNC TCP/IP"): match on the
        // word after it.
        val key     = label.substringAfter(' ').substringBefore(' ')

        // Header and plain rows return here, so the connection lookup below runs only for TNC
        // rows.
        if (!isTnc) {
            return TextView(activity).apply {
                text     = label
                textSize = if (isHeader) 10f else 13f
                setTextColor(if (isHeader) c.onSurfaceDim else c.onSurface)
                setBackgroundColor(if (isHeader) c.surface else c.background)
                setTypeface(if (isHeader) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
                setPadding(48, if (isHeader) 10 else 16, 32, if (isHeader) 10 else 16)
            }
        }

        // Matched on the key; any other key shows OFF, so clicking it runs its row
        // action.
        val isOn = when (key) {
            "APRS-IS"   -> activity.vm.connectionState.value.let { it is ConnectionState.Connected || it is ConnectionState.LoggedIn }
            "Bluetooth" -> BluetoothTnc.connected.value
            "BLE"       -> BleTnc.connected.value
            "AGW"       -> AgwInterface.connected.value
            "KISS"      -> KissTnc.connected.value
            else        -> false
        }

        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(c.background)
            setPadding(48, 0, 16, 0)

            // Width 0 with weight 1 lets the label fill the space the button leaves.
            addView(TextView(activity).apply {
                text     = label
                textSize = 13f
                setTextColor(c.onSurface)
                setPadding(0, 16, 0, 16)
            }, LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            addView(Button(activity).apply {
                text     = if (isOn) "\u25cf ON" else "\u25cb OFF"
                textSize = 10f
                // Both minimums are cleared so the button shrinks to its short text.
                minWidth = 0; minimumWidth = 0
                setPadding(16, 4, 16, 4)
                setTextColor(if (isOn) c.green else c.onSurfaceDim)
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setOnClickListener {
                    dialog.dismiss()
                    // isOn was captured when the row was built, so the click acts on that
                    // snapshot; while OFF, APRS-IS connects directly, other rows run their action,
                    // and a null action does nothing.
                    when {
                        isOn  -> when (key) {
                            "APRS-IS"   -> activity.vm.disconnect()
                            "Bluetooth" -> BluetoothTnc.disconnect()
                            "BLE"       -> BleTnc.disconnect()
                            "AGW"       -> AgwInterface.disconnect()
                            "KISS"      -> KissTnc.disconnect()
                        }
                        key == "APRS-IS" -> activity.vm.connect()
                        else               -> action?.invoke()
                    }
                }
            })
        }
    }
}
