/*
 * A click listener that forwards a button, the activity and the clicked view to one of two toggle
 * handlers: audio receive or measurement. The constructor's argument order alone sets the mode.
 */
package com.zenvalin.aprsclient;

import android.view.View;
import android.widget.Button;

public final class ButtonClickListener implements View.OnClickListener {
    public final Button button;
    public final MainActivity mainActivity;
    public final int mode;

    /**
     * Mode 0, with the button first. onClick calls toggleRxClick.
     */
    public ButtonClickListener(Button button, MainActivity mainActivity) {
        this.mode = 0;
        this.button = button;
        this.mainActivity = mainActivity;
    }

    /**
     * Mode 1, with the activity first. onClick calls toggleMeasure, so swapping the two arguments
     * changes what the button does.
     */
    public ButtonClickListener(MainActivity mainActivity, Button button) {
        this.mode = 1;
        this.mainActivity = mainActivity;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity_AudioTncKt.toggleRxClick(this.button, this.mainActivity, view);
                return;
            default:
                MainActivity_PacketUIKt.toggleMeasure(this.button, this.mainActivity, view);
                return;
        }
    }
}
