/*
 * A Runnable that sets status text on a text view, either as the email gateway connection status
 * or as the TNC status. The two constructors differ only in argument order, and that order picks
 * the mode.
 */
package com.zenvalin.aprsclient;

import android.widget.TextView;

public final class TextViewTask implements Runnable {
    public final TextView view;
    public final String text;
    public final int mode;

    /**
     * View first gives mode 1, the TNC status path. Text first gives mode 0.
     */
    public TextViewTask(TextView view,
                        String text) {
        this.mode = 1;
        this.view = view;
        this.text = text;
    }

    public TextViewTask(String text, TextView textView) {
        this.mode = 0;
        this.text = text;
        this.view = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity_EmailGatewayKt.showConnectionStatus(this.view, this.text);
                return;
            default:
                MainActivity_TncAGWKt.setStatusTextOnUi(this.view, this.text);
                return;
        }
    }
}
