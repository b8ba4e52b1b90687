/*
 * Defers one of three operations on a single View and casts the view in run() to the type the
 * chosen operation needs.
 */
package com.zenvalin.aprsclient;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvalin.aprsclient.audio.WaterfallView;

public final class ViewActionRunnable implements Runnable {

    public final View view;
    // Selects which callback run() dispatches to.
    public final int action;

    /**
     * action 0 needs a TextView, 1 a WaterfallView and any other value a ScrollView; a view that
     * does not match throws ClassCastException when run() executes.
     */
    public ViewActionRunnable(View view, int action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity_OperatingToolsKt.showTleFailure((TextView) view);
                break;
            case 1:
                ((WaterfallView) view).clear();
                break;
            default:
                MainActivity_MessagesUIKt.scrollMessagesToBottom((ScrollView) view);
                break;
        }
    }
}
