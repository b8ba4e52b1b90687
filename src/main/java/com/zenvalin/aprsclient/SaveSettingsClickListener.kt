package com.zenvalin.aprsclient

import android.view.View
import android.widget.EditText
import android.widget.Switch
import kotlin.jvm.internal.Ref

/**
 * Captures every settings input, switch and holder so one click can hand them all to
 * onSaveSettingsClick.
 */
class SaveSettingsClickListener(
    val hostInput: EditText,
    val activity: MainActivity,
    val portInput: EditText,
    val passcodeInput: EditText,
    val intervalInput: EditText,
    val commentInput: EditText,
    val symbolInput: EditText,
    val pathInput: EditText,
    val autoStartFlag: Ref.BooleanRef,
    val trackFlag: Ref.BooleanRef,
    val digipeatFlag: Ref.BooleanRef,
    val enableSwitch: Switch,
    val gpsSwitch: Switch,
    val beaconSwitch: Switch,
    val aprsIsSwitch: Switch,
    val retryInput: EditText,
    val ssidInput: EditText,
    val timeoutInput: EditText,
    val serverInput: EditText,
    val selectedStation: Ref.ObjectRef<*>,
    val selectedPacket: Ref.ObjectRef<*>,
    val filterInput: EditText,
    val offlineFlag: Ref.BooleanRef,
    val tileFlag: Ref.BooleanRef,
    val zoomFlag: Ref.BooleanRef,
    val followFlag: Ref.BooleanRef,
    val trailFlag: Ref.BooleanRef,
    val selectedTile: Ref.ObjectRef<*>,
    val cacheFlag: Ref.BooleanRef,
    val minZoomInput: EditText,
    val maxZoomInput: EditText,
    val wifiOnlyFlag: Ref.BooleanRef,
    val keepAwakeFlag: Ref.BooleanRef,
    val notifyFlag: Ref.BooleanRef,
    val vibrateFlag: Ref.BooleanRef,
    val radiusInput: EditText,
    val fenceEnterFlag: Ref.BooleanRef,
    val fenceExitFlag: Ref.BooleanRef,
    val fenceAlertFlag: Ref.BooleanRef,
    val fenceCountRef: Ref.IntRef,
    val kissFlag: Ref.BooleanRef,
    val ackFlag: Ref.BooleanRef,
    val messageInput: EditText,
) :
    View.OnClickListener {
    // Ref holders are read only now, so the saved values are those current at click time, not when
    // the listener was built.
    override fun onClick(v: View) {
        // The argument order must match onSaveSettingsClick's parameter list exactly. Many
        // arguments share a type (EditText, BooleanRef), so a swapped pair still compiles but
        // saves into the wrong setting. The clicked view goes last.
        onSaveSettingsClick(
            hostInput,
            activity,
            portInput,
            passcodeInput,
            intervalInput,
            commentInput,
            symbolInput,
            pathInput,
            autoStartFlag,
            trackFlag,
            digipeatFlag,
            enableSwitch,
            gpsSwitch,
            beaconSwitch,
            aprsIsSwitch,
            retryInput,
            ssidInput,
            timeoutInput,
            serverInput,
            selectedStation,
            selectedPacket,
            filterInput,
            offlineFlag,
            tileFlag,
            zoomFlag,
            followFlag,
            trailFlag,
            selectedTile,
            cacheFlag,
            minZoomInput,
            maxZoomInput,
            wifiOnlyFlag,
            keepAwakeFlag,
            notifyFlag,
            vibrateFlag,
            radiusInput,
            fenceEnterFlag,
            fenceExitFlag,
            fenceAlertFlag,
            fenceCountRef,
            kissFlag,
            ackFlag,
            messageInput,
            v
        )
    }
}
