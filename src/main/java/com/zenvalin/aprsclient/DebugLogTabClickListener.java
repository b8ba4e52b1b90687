/*
 * Click listener that hands a ListView, two LinearLayouts, two TextViews and the clicked View to
 * one of two tab-selection functions. Both functions get the same arguments in the same order, so
 * mode alone decides whether the app log tab or the comms tab is selected.
 */
package com.zenvalin.aprsclient;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public final class DebugLogTabClickListener implements View.OnClickListener {

    public final ListView list;
    public final LinearLayout primaryPanel;
    public final LinearLayout secondaryPanel;
    public final TextView firstLabel;
    public final TextView secondLabel;
    // Selects which callback onClick() dispatches to.
    public final int mode;

    public DebugLogTabClickListener(ListView list, LinearLayout primaryPanel, LinearLayout secondaryPanel, TextView firstLabel, TextView secondLabel, int mode) {
        this.mode = mode;
        this.list = list;
        this.primaryPanel = primaryPanel;
        this.secondaryPanel = secondaryPanel;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity_PacketUIKt.selectAppLogTab(list, primaryPanel, secondaryPanel, firstLabel, secondLabel, v);
                break;
            // Any mode other than 0 selects the comms tab, negative values included.
            default:
                MainActivity_PacketUIKt.selectCommsTab(list, primaryPanel, secondaryPanel, firstLabel, secondLabel, v);
                break;
        }
    }
}
