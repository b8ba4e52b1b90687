/*
 * Dialog click listener that passes its MainActivity and QsoEntry, together with the dialog and
 * index it receives, to either the edit handler or the delete handler for that entry.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;

import com.zenvalin.aprsclient.data.QsoEntry;

public final class QsoEntryDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final QsoEntry entry;
    // Selects which callback onClick() dispatches to.
    public final int mode;

    public QsoEntryDialogClickListener(MainActivity activity, QsoEntry entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MainActivity_QsoLogKt.onQsoEntryEditClick(activity, entry, dialog, which);
                break;
            // Any mode other than 0 routes to the delete handler.
            default:
                MainActivity_QsoLogKt.onQsoEntryDeleteClick(activity, entry, dialog, which);
                break;
        }
    }
}
