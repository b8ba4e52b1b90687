/*
 * Runs a deferred action on one HeardEntry. Kind 0 calls MainActivity.showHeardEntry and any other
 * value calls centerOnHeardEntry, both with the captured activity and entry.
 */
package com.zenvalin.aprsclient;

import com.zenvalin.aprsclient.data.HeardEntry;

public final class HeardEntryRunnable implements Runnable {
    // Selects which handler this shared runnable forwards to.
    public final int kind;
    public final MainActivity activity;
    public final HeardEntry entry;

    public HeardEntryRunnable(MainActivity mainActivity, HeardEntry heardEntry, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.entry = heardEntry;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Listed first but taken only when kind is not 0, since Java matches the cases before
            // falling back to default.
            default: {
                MainActivity_PacketUIKt.centerOnHeardEntry(this.activity, this.entry);
                break;
            }
            case 0: {
                MainActivity.showHeardEntry(this.activity, this.entry);
                break;
            }
        }
    }
}
