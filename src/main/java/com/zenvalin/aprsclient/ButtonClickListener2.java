package com.zenvalin.aprsclient;

import android.view.View;

/**
 * Holds nothing but the kind. kind 0 is info, 1 is help, 2 clears the TX log, and any other value
 * clears bulletins.
 */
public final class ButtonClickListener2 implements View.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;

    public ButtonClickListener2(int n) {
        this.kind = n;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                MainActivity_StationLogKt.clearBulletinsClicked(view);
                break;
            }
            case 2: {
                MainActivity_MapFeaturesKt.clearTxLog(view);
                break;
            }
            case 1: {
                MainActivity.onHelpButtonClick(view);
                break;
            }
            case 0: {
                MainActivity.onInfoButtonClick(view);
            }
        }
    }
}
