/*
 * A dialog button listener whose mode picks the action on click: pass the click to an ignore
 * handler, stop audio receive on the AfskModem singleton, cancel the DX cluster job, or cancel
 * BLE. Mode 1 uses neither the dialog nor the button index.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import com.zenvalin.aprsclient.audio.AfskModem;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogClickDispatcher(int mode) {
        this.mode = mode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity_AudioTncKt.ignoreDialogClick(dialogInterface, which);
                return;
            case 1:
                AfskModem.INSTANCE.stopRx();
                return;
            case 2:
                MainActivity_RadioToolsKt.cancelDxClusterJob(dialogInterface, which);
                return;
            // Any mode other than 0, 1 or 2 ends up here.
            default:
                MainActivity_TncAGWKt.onBleCancelClick(dialogInterface, which);
                return;
        }
    }
}
