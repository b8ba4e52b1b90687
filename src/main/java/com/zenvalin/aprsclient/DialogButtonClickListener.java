/*
 * Forwards a click on a row inside an AlertDialog to a row handler. The handler gets the dialog,
 * the activity, the backing list, the row position captured when the listener was made, and the
 * clicked view. Kind 0 goes to MainActivity_MapKt.onResultClicked and any other value to
 * WxStationPickerAdapter.onWxStationClick.
 */
package com.zenvalin.aprsclient;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

public final class DialogButtonClickListener implements View.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final List items;
    /**
     * Fixed at construction, so the handler receives the row this listener was made for rather
     * than one derived from the clicked view.
     */
    public final int position;

    /**
     * position comes before kind. Both are int, so swapping them compiles silently.
     */
    public DialogButtonClickListener(AlertDialog alertDialog, MainActivity mainActivity, List list, int position, int kind) {
        this.kind = kind;
        this.dialog = alertDialog;
        this.activity = mainActivity;
        this.items = list;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                WxStationPickerAdapter.onWxStationClick(
                        this.dialog,
                        this.activity,
                        this.items,
                        this.position,
                        view);
                break;
            }
            case 0: {
                MainActivity_MapKt.onResultClicked(
                        this.dialog,
                        this.activity,
                        this.items,
                        this.position,
                        view);
            }
        }
    }
}
