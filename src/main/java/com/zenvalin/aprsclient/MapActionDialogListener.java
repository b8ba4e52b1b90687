/*
 * Forwards a dialog click for one map point to either openRepeaterBookSite or onCopyCoordsClicked.
 * Both receive the captured latitude, longitude and activity, plus the dialog and button index.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;

public final class MapActionDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final double latitude;
    public final double longitude;
    public final MainActivity activity;

    /**
     * Coordinates first gives kind 1, while the other constructor, activity first, gives kind 0.
     * Both take the same types, so argument order alone picks the action.
     */
    public MapActionDialogListener(double latitude, double longitude, MainActivity mainActivity) {
        this.kind = 1;
        this.latitude = latitude;
        this.longitude = longitude;
        this.activity = mainActivity;
    }

    public MapActionDialogListener(MainActivity mainActivity, double latitude, double longitude) {
        this.kind = 0;
        this.activity = mainActivity;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            // Reached only by kind 1, since the constructors set no other value.
            default: {
                MainActivity_RadioToolsKt.openRepeaterBookSite(
                        this.latitude,
                        this.longitude,
                        this.activity,
                        dialogInterface,
                        which);
                break;
            }
            case 0: {
                MainActivity_MapKt.onCopyCoordsClicked(
                        this.latitude,
                        this.longitude,
                        this.activity,
                        dialogInterface,
                        which);
            }
        }
    }
}
