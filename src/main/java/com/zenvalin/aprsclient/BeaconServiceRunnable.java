/*
 * Runs one of two BeaconTileService steps as a posted task, picked by kind. Kind 0 calls
 * showSentThenReset and any other value calls resetTileReady, each given the captured service.
 */
package com.zenvalin.aprsclient;

public final class BeaconServiceRunnable implements Runnable {
    // Selects which handler this shared runnable forwards to.
    public final int kind;
    public final BeaconTileService service;

    public BeaconServiceRunnable(BeaconTileService beaconTileService, int kind) {
        this.kind = kind;
        this.service = beaconTileService;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Default sits first but still runs only when kind is not 0.
            default: {
                BeaconTileService.resetTileReady(this.service);
                break;
            }
            case 0: {
                BeaconTileService.showSentThenReset(this.service);
            }
        }
    }
}
