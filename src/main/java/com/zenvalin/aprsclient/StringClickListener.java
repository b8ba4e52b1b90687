/*
 * Forwards a click to one of five handlers that each take the activity, a captured string and the
 * clicked view. Kinds 0 and 1 go to conversation handlers in the MessagesUI file, and 2 and 3 to
 * station handlers in the StationDetail file. Any other value goes to onStationInfoClick.
 */
package com.zenvalin.aprsclient;

import android.view.View;

public final class StringClickListener implements View.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public StringClickListener(MainActivity mainActivity, String text, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Catches every kind outside 0 to 3, for example 4 or -1.
            default: {
                MainActivity_StationDetailKt.onStationInfoClick(
                        this.activity,
                        this.text,
                        view);
                break;
            }
            case 3: {
                MainActivity_StationDetailKt.onShowStationOnMapClick(
                        this.activity,
                        this.text,
                        view);
                break;
            }
            case 2: {
                MainActivity_StationDetailKt.onMessageStationClick(
                        this.activity,
                        this.text,
                        view);
                break;
            }
            case 1: {
                MainActivity_MessagesUIKt.onConversationMenuClick(
                        this.activity,
                        this.text,
                        view);
                break;
            }
            // As the last case it needs no break to avoid falling into another branch.
            case 0:
                MainActivity_MessagesUIKt.onConversationClick(
                        this.activity,
                        this.text,
                        view);
        }

    }
}
