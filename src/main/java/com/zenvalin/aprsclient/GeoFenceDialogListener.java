/*
 * Holds the inputs of an add-geofence dialog and passes them all, with the dialog, to
 * onAddGeoFenceClicked when a dialog button is clicked. The inputs are name, callsign, latitude,
 * longitude and radius fields plus enter and exit switches. The listener holds the views rather
 * than their text, so the handler sees what the user has typed at click time. It also carries two
 * fixed coordinates and a callback.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import kotlin.jvm.functions.Function1;

public final class GeoFenceDialogListener implements DialogInterface.OnClickListener {
    public final Switch enterSwitch;
    /**
     * A fixed value captured when the listener is built, passed next to lonInput. This class does
     * not choose between the two.
     */
    public final double longitude;
    public final Switch exitSwitch;
    public final EditText nameInput;
    public final EditText callsignInput;
    public final EditText latInput;
    public final EditText lonInput;
    public final EditText radiusInput;
    /**
     * A Kotlin one-argument callback. This class never calls it and only passes it through to the
     * handler.
     */
    public final Function1 onAdd;
    /**
     * A fixed value captured at construction, passed next to latInput.
     */
    public final double latitude;

    /**
     * The parameter order matches the handler's argument order, with each coordinate value placed
     * just before its input field.
     */
    public GeoFenceDialogListener(EditText nameInput, EditText callsignInput, double latitude, EditText latInput, double longitude, EditText lonInput, Function1 onAdd, EditText radiusInput, Switch enterSwitch, Switch exitSwitch) {
        this.nameInput = nameInput;
        this.callsignInput = callsignInput;
        this.latitude = latitude;
        this.latInput = latInput;
        this.longitude = longitude;
        this.lonInput = lonInput;
        this.onAdd = onAdd;
        this.radiusInput = radiusInput;
        this.enterSwitch = enterSwitch;
        this.exitSwitch = exitSwitch;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The button index, which, is forwarded unchanged, so the handler can tell which dialog button
        // was pressed.
        MainActivity_GeoFenceKt.onAddGeoFenceClicked(this.nameInput, this.callsignInput, this.latitude, this.latInput, this.longitude, this.lonInput, this.onAdd, this.radiusInput, this.enterSwitch, this.exitSwitch, dialogInterface, which);
    }
}
