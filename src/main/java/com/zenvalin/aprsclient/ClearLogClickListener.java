package com.zenvalin.aprsclient;

import android.view.View;
import com.zenvalin.aprsclient.data.BulletinStore;
import com.zenvalin.aprsclient.data.HeardLog;
import com.zenvalin.aprsclient.data.TxLog;

/**
 * Holds nothing but the kind. kind 0 clears the heard log, 2 clears the TX log, and 1 or any other
 * value clears bulletins.
 */
public final class ClearLogClickListener implements View.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;

    public ClearLogClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                BulletinStore.INSTANCE.clear();
                break;
            }
            case 2: {
                TxLog.INSTANCE.clear();
                break;
            }
            case 1: {
                BulletinStore.INSTANCE.clear();
                break;
            }
            case 0: {
                HeardLog.INSTANCE.clear();
            }
        }
    }
}
