package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import kotlin.jvm.functions.Function1;

/**
 * Captures everything the add geofence handler needs, so a dialog click can pass it all in one
 * call.
 */
public final class GeoFenceDialogListener implements DialogInterface.OnClickListener {
    public final Switch aboveSwitch;
    public final double longitude;
    public final Switch belowSwitch;
    public final EditText editText;
    public final EditText editText2;
    public final EditText editText3;
    public final EditText editText4;
    public final EditText editText5;
    public final Function1 function1;
    public final double latitude;

    /**
     * The two doubles sit between the edit texts, so swapping latitude and longitude still
     * compiles without a warning.
     */
    public GeoFenceDialogListener(EditText editText, EditText editText2, double latitude, EditText editText3, double longitude, EditText editText4, Function1 function1, EditText editText5, Switch aboveSwitch, Switch belowSwitch) {
        this.editText = editText;
        this.editText2 = editText2;
        // Latitude and longitude are fixed when the listener is made. The views are passed as
        // references, so the handler sees whatever state they have at click time.
        this.latitude = latitude;
        this.editText3 = editText3;
        this.longitude = longitude;
        this.editText4 = editText4;
        this.function1 = function1;
        this.editText5 = editText5;
        this.aboveSwitch = aboveSwitch;
        this.belowSwitch = belowSwitch;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is forwarded unchanged, so the handler can tell which dialog button
        // was pressed.
        MainActivity_GeoFenceKt.onAddGeoFenceClicked(this.editText, this.editText2, this.latitude, this.editText3, this.longitude, this.editText4, this.function1, this.editText5, this.aboveSwitch, this.belowSwitch, dialogInterface, i);
    }
}
