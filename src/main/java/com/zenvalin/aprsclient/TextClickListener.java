/*
 * A click listener that passes an edit text, the activity and the clicked view to one of three
 * send actions: audio loopback, packet transmit or sending a conversation message.
 */
package com.zenvalin.aprsclient;

import android.view.View;
import android.widget.EditText;

public final class TextClickListener implements View.OnClickListener {
    public final EditText editText;
    public final MainActivity mainActivity;
    public final int mode;

    /**
     * For modes 0 and 1. Any other value also reaches the conversation send handler.
     */
    public TextClickListener(EditText editText, MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.editText = editText;
        this.mainActivity = mainActivity;
    }

    /**
     * The activity-first form always sets mode 2.
     */
    public TextClickListener(MainActivity mainActivity, EditText editText) {
        this.mode = 2;
        this.mainActivity = mainActivity;
        this.editText = editText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity_AudioTncKt.loopbackClick(this.editText, this.mainActivity, view);
                return;
            case 1:
                MainActivity_AudioTncKt.transmitPacketClick(this.editText, this.mainActivity, view);
                return;
            default:
                MainActivity_MessagesUIKt.onConversationSendClick(this.editText, this.mainActivity, view);
                return;
        }
    }
}
