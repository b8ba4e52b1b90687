/*
 * Forwards a dialog button click for a map point to one of three MainActivity_MapKt handlers. Each
 * handler gets the captured coordinates, the activity, a value whose type depends on kind, and the
 * dialog and button index. Kind 0 goes to onDropWaypointConfirmed and kind 1 to
 * onSendObjectClicked, both reading an EditText. Any other kind goes to onSetFilterHereClicked
 * with a String.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.EditText;

public final class MapInputDialogListener implements DialogInterface.OnClickListener {
    // Selects which map handler this shared listener forwards to.
    public final int kind;
    public final Object value;
    public final MainActivity activity;
    public final double latitude;
    public final double longitude;

    /**
     * Shorthand for kind 0, the waypoint handler, with the EditText stored in the untyped value
     * field.
     */
    public MapInputDialogListener(EditText input, MainActivity mainActivity, double latitude, double longitude) {
        this.kind = 0;
        this.value = input;
        this.activity = mainActivity;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * value must be an EditText for kind 1 or 0, and a String for any other kind. A wrong type is
     * only caught by a ClassCastException when clicked.
     */
    public MapInputDialogListener(MainActivity mainActivity, double latitude, double longitude, Object value, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            default: {
                // Unlike the two EditText branches, this handler takes the activity first and the
                // value after the coordinates, so argument order differs by branch.
                MainActivity_MapKt.onSetFilterHereClicked(
                        this.activity,
                        this.latitude,
                        this.longitude,
                        (String) this.value,
                        dialogInterface,
                        which);
                break;
            }
            case 1: {
                MainActivity_MapKt.onSendObjectClicked(
                        (EditText) this.value,
                        this.activity,
                        this.latitude,
                        this.longitude,
                        dialogInterface,
                        which);
                break;
            }
            case 0: {
                MainActivity_MapKt.onDropWaypointConfirmed(
                        (EditText) this.value,
                        this.activity,
                        this.latitude,
                        this.longitude,
                        dialogInterface,
                        which);
                break;
            }
        }
    }
}
