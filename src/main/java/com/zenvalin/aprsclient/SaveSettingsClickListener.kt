/*
 * Carries every settings widget and state holder into one click that calls onSaveSettingsClick.
 * EditText and Switch fields are live widgets, so their content is read when the handler runs, not
 * when the listener is built. The Ref boxes are mutable holders, so the handler reads and can
 * change the current element values rather than copies. Those values may also be changed by other
 * code that holds the same box.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.EditText
import android.widget.Switch
import kotlin.jvm.internal.Ref

/**
 * Field order here defines the argument order passed to the handler, so adding a setting means
 * changing both the constructor and the call below.
 */
class SaveSettingsClickListener(
    val callsignInput: EditText,
    val activity: MainActivity,
    val ssidInput: EditText,
    val passcodeInput: EditText,
    val intervalInput: EditText,
    val commentInput: EditText,
    val symbolInput: EditText,
    val pathInput: EditText,
    val connectOnStart: Ref.BooleanRef,
    val followGps: Ref.BooleanRef,
    val filterUseGps: Ref.BooleanRef,
    val igateSwitch: Switch,
    val gpsSwitch: Switch,
    val smartSwitch: Switch,
    val txIgateSwitch: Switch,
    val serverInput: EditText,
    val portInput: EditText,
    val rangeInput: EditText,
    val latInput: EditText,
    val distanceUnit: Ref.ObjectRef<*>,
    val tempUnit: Ref.ObjectRef<*>,
    val lonInput: EditText,
    val msgFilterOnly: Ref.BooleanRef,
    val txIgateMessages: Ref.BooleanRef,
    val txIgatePositions: Ref.BooleanRef,
    val audioAlert: Ref.BooleanRef,
    val autoBeaconOnMsg: Ref.BooleanRef,
    val theme: Ref.ObjectRef<*>,
    val streamRecording: Ref.BooleanRef,
    val extraInput: EditText,
    val keywordsInput: EditText,
    val includeBattery: Ref.BooleanRef,
    val includeAltitude: Ref.BooleanRef,
    val symbolBySsid: Ref.BooleanRef,
    val autoReconnect: Ref.BooleanRef,
    val windInput: EditText,
    val windAlertOn: Ref.BooleanRef,
    val tempAlertOn: Ref.BooleanRef,
    val displayChanged: Ref.BooleanRef,
    val autoClearHours: Ref.IntRef,
    val btTncKiss: Ref.BooleanRef,
    val connected: Ref.BooleanRef,
    val tempLowInput: EditText,
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Arguments go positionally in constructor order, with the clicked view last. Many share a
        // type (EditText, Ref.BooleanRef), so swapping two still compiles but saves a value into
        // the wrong setting.
        onSaveSettingsClick(
            callsignInput,
            activity,
            ssidInput,
            passcodeInput,
            intervalInput,
            commentInput,
            symbolInput,
            pathInput,
            connectOnStart,
            followGps,
            filterUseGps,
            igateSwitch,
            gpsSwitch,
            smartSwitch,
            txIgateSwitch,
            serverInput,
            portInput,
            rangeInput,
            latInput,
            distanceUnit,
            tempUnit,
            lonInput,
            msgFilterOnly,
            txIgateMessages,
            txIgatePositions,
            audioAlert,
            autoBeaconOnMsg,
            theme,
            streamRecording,
            extraInput,
            keywordsInput,
            includeBattery,
            includeAltitude,
            symbolBySsid,
            autoReconnect,
            windInput,
            windAlertOn,
            tempAlertOn,
            displayChanged,
            autoClearHours,
            btTncKiss,
            connected,
            tempLowInput,
            v
        )
    }
}
