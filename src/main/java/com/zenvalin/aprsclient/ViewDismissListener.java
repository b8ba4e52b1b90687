/*
 * A dismiss listener that holds one view and, on dismiss, casts it to the type its mode needs.
 * Modes 0 and 1 need a WebView, for a chart or a station web dialog. Any other mode needs a
 * WaterfallView, for the audio dialog. A view of the wrong type for its mode fails the cast on
 * dismiss.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.zenvalin.aprsclient.audio.WaterfallView;

public final class ViewDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final View view;

    public ViewDismissListener(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                MainActivity_BeaconingKt.onChartDismissed((WebView) this.view, dialogInterface);
                return;
            case 1:
                MainActivity_StationDetailKt.onWebViewDialogDismissed((WebView) this.view, dialogInterface);
                return;
            default:
                MainActivity_AudioTncKt.onAudioDialogDismissed((WaterfallView) this.view, dialogInterface);
                return;
        }
    }
}
