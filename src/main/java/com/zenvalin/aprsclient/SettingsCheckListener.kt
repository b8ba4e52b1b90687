/*
 * Check-change listener that passes its Ref.BooleanRef flag, the toggled button and its new state
 * to one handler chosen by action. Values 0 to 2 select the battery, altitude and
 * onSymBySsidChanged handlers, and any other value selects auto-reconnect.
 */
package com.zenvalin.aprsclient

import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

class SettingsCheckListener(val flag: Ref.BooleanRef, val action: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        when (action) {
            0 -> onIncludeBatteryChanged(flag, buttonView, checked)
            1 -> onIncludeAltitudeChanged(flag, buttonView, checked)
            2 -> onSymBySsidChanged(flag, buttonView, checked)

            else -> onAutoReconnectChanged(flag, buttonView, checked)
        }
    }
}
