/*
 * A dialog button listener bound to one heard-station entry and the activity. On click it passes
 * them, with the dialog and button index, to one of two station-detail handlers in the station log
 * code.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;

import com.zenvalin.aprsclient.data.HeardEntry;

public final class HeardEntryClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final HeardEntry entry;
    public final int mode;

    public HeardEntryClickListener(MainActivity mainActivity, HeardEntry heardEntry, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.entry = heardEntry;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity_StationLogKt.historyStationDetailClicked(this.activity, this.entry, dialogInterface, which);
                return;
            // Any mode but 0 uses the history dialog variant.
            default:
                MainActivity_StationLogKt.historyDialogStationDetailClicked(this.activity, this.entry, dialogInterface, which);
                return;
        }
    }
}
