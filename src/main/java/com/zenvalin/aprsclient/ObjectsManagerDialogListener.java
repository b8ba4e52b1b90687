/*
 * Forwards a dialog click about one entry in the objects list to either onObjectActionSelected or
 * confirmKillObject. The handler receives the activity, the entry's coordinates and name, its
 * adapter position, the adapter, and the dialog's own button index. The two constructors take the
 * same types and differ only in where the name sits, and that order alone sets kind.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.BaseAdapter;

public final class ObjectsManagerDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final int index;
    public final BaseAdapter adapter;
    public final MainActivity activity;
    public final String name;
    public final double latitude;
    public final double longitude;

    /**
     * Name after the coordinates gives kind 1, which falls to the default branch and
     * confirmKillObject.
     */
    public ObjectsManagerDialogListener(MainActivity mainActivity, double latitude, double longitude, String name, int index, BaseAdapter objectsAdapter) {
        this.kind = 1;
        this.activity = mainActivity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.index = index;
        this.adapter = objectsAdapter;
    }

    /**
     * Name before the coordinates gives kind 0 and onObjectActionSelected. Moving the String past
     * the doubles in a call selects the other constructor, and so the other action, without a
     * compile error.
     */
    public ObjectsManagerDialogListener(MainActivity mainActivity, String name, double latitude, double longitude, int index, BaseAdapter objectsAdapter) {
        this.kind = 0;
        this.activity = mainActivity;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.index = index;
        this.adapter = objectsAdapter;
    }

    /**
     * which is the clicked button or item from the dialog. index is the adapter position fixed when
     * the listener was made.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind is only ever 0 or 1, so default here serves kind 1.
        switch (kind) {
            default: {
                MainActivity_ObjectsManagerKt.confirmKillObject(
                        this.activity,
                        this.latitude,
                        this.longitude,
                        this.name,
                        this.index,
                        this.adapter,
                        dialogInterface,
                        which);
                break;
            }
            case 0: {
                MainActivity_ObjectsManagerKt.onObjectActionSelected(
                        this.activity,
                        this.latitude,
                        this.longitude,
                        this.name,
                        this.index,
                        this.adapter,
                        dialogInterface,
                        which);
            }
        }
    }
}
