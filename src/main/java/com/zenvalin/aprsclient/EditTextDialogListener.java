/*
 * Forwards a dialog button click to one of four handlers that each read two EditText inputs. Every
 * handler receives both inputs, the activity, the dialog and the clicked button index, in that
 * order. Kind is fixed at construction, and the three-argument constructor is a shorthand that
 * always yields the default handler.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final EditText firstInput;
    public final EditText secondInput;
    public final MainActivity activity;

    /**
     * By kind: 0 credentials, 1 group broadcast, 2 manual coordinates. Any other value
     * goes to the KISS TNC connect handler.
     */
    public EditTextDialogListener(EditText firstInput, EditText secondInput, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.activity = mainActivity;
    }

    /**
     * Sets kind 3, which matches no case and so reaches onKissTncConnectClick. Its parameters come
     * in a different order from the four-argument constructor, and overload resolution picks
     * between the two by that order.
     */
    public EditTextDialogListener(MainActivity mainActivity, EditText firstInput, EditText secondInput) {
        this.kind = 3;
        this.activity = mainActivity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 goes to a MainActivity handler, kinds 1 and 2 to handlers in the ObjectsManager
        // file, and the default to the RadioTools file.
        switch (kind) {
            case 0: {
                MainActivity.onSendBulletinConfirmed(
                        this.firstInput,
                        this.secondInput,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            case 1: {
                MainActivity_ObjectsManagerKt.onSendGroupBroadcastClicked(
                        this.firstInput,
                        this.secondInput,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            case 2: {
                MainActivity_ObjectsManagerKt.onManualCoordinatesEntered(
                        this.firstInput,
                        this.secondInput,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            default: {
                MainActivity_RadioToolsKt.onKissTncConnectClick(
                        this.firstInput,
                        this.secondInput,
                        this.activity,
                        dialogInterface,
                        which);
            }
        }
    }
}
