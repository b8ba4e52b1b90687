/*
 * Forwards a dialog button click on the main activity to one of seven actions chosen by kind.
 * Every handler except kind 0 receives the activity, the dialog and the clicked index. Kind 6 or
 * any unmatched value goes to the Bluetooth-settings handler in the TncAGW file.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;

public final class MainActivityDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final MainActivity activity;

    public MainActivityDialogListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                // Ignores the dialog and button index and calls the app companion directly with
                // the activity's Application, so it runs the same way whichever button this
                // listener is attached to.
                AprsApp.Companion.clearCrashLogs(this.activity.getApplication());
                break;
            }
            case 1: {
                MainActivity_AboutKt.onExitConfirmed(this.activity, dialogInterface, which);
                break;
            }
            case 2: {
                MainActivity_MapFeaturesKt.onClearDistanceRingsClick(this.activity, dialogInterface, which);
                break;
            }
            case 3: {
                MainActivity_RadioToolsKt.reopenPropagation(this.activity, dialogInterface, which);
                break;
            }
            case 4: {
                MainActivity_RadioToolsKt.showRepeatersOnMap(this.activity, dialogInterface, which);
                break;
            }
            case 5: {
                MainActivity_RadioToolsKt.openUkRepeaterSite(this.activity, dialogInterface, which);
                break;
            }
            default: {
                MainActivity_TncAGWKt.openBluetoothSettings(this.activity, dialogInterface, which);
            }
        }
    }
}
