/*
 * Routes a dialog button click to one of four static handlers, chosen by the kind fixed at
 * construction. Each handler gets the captured EditText and MainActivity, plus the dialog and the
 * clicked button index. All fields are final, so one instance forwards to the same handler with
 * the same input on every click.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final EditText input;
    public final MainActivity activity;

    public ActivityDialogListener(EditText input, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.input = input;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 goes to onAddressSearchConfirmed, 1 to onFindCallsignClick and 2 to
        // openAprsFiSearch. Any other value, such as 3 or -1, reaches the default branch and
        // onShowOnMapConfirmed.
        switch (kind) {
            case 0: {
                MainActivity_MapKt.onAddressSearchConfirmed(
                        this.input,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            case 1: {
                MainActivity_PacketUIKt.onFindCallsignClick(
                        this.input,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            case 2: {
                MainActivity_PacketUIKt.openAprsFiSearch(
                        this.input,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            default: {
                MainActivity_ToolsAndExportKt.onShowOnMapConfirmed(
                        this.input,
                        this.activity,
                        dialogInterface,
                        which);
            }
        }
    }
}
