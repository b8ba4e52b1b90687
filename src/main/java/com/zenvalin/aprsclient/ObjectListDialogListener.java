/*
 * Forwards a dialog button click that acts on a captured list to one of four handlers. Kinds 0 and
 * 1 go to the CSV and KML station-log exports, kind 2 to shareStreamLog, and any other kind to
 * deleteAllStreamLogs.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;

import java.util.List;

public final class ObjectListDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final MainActivity activity;
    public final List items;

    public ObjectListDialogListener(MainActivity mainActivity, List list, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.items = list;
    }

    /**
     * Fills the same fields as the other constructor with the first two parameters swapped, so
     * either order has the same effect.
     */
    public ObjectListDialogListener(List list, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.items = list;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                // The two export branches drop the dialog and button index; only the other
                // branches pass them on.
                MainActivity_ObjectsManagerKt.exportStationLogCsv(
                        this.activity,
                        this.items);
                break;
            }
            case 1: {
                MainActivity_ObjectsManagerKt.exportStationLogKml(
                        this.activity,
                        this.items);
                break;
            }
            case 2: {
                MainActivity_OperatingToolsKt.shareStreamLog(
                        this.activity,
                        this.items,
                        dialogInterface,
                        which);
                break;
            }
            default: {
                MainActivity_OperatingToolsKt.deleteAllStreamLogs(
                        this.activity,
                        this.items,
                        dialogInterface,
                        which);
            }
        }
    }
}
