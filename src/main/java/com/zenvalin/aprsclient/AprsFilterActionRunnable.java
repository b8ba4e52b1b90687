/*
 * Binds a MainActivity and an AprsFilter to an action chosen by the caller, and run() passes the
 * pair either to the beacon toast or to the QTH own-beacon push.
 */
package com.zenvalin.aprsclient;

import com.zenvalin.aprsclient.data.AprsFilter;

public final class AprsFilterActionRunnable implements Runnable {

    public final MainActivity activity;
    public final AprsFilter filter;
    // Selects which callback run() dispatches to.
    public final int action;

    public AprsFilterActionRunnable(MainActivity activity, AprsFilter filter, int action) {
        this.action = action;
        this.activity = activity;
        this.filter = filter;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                BeaconTickCollector.Companion.showBeaconToast(activity, filter);
                break;
            // Every action other than 0, negative values included, pushes the QTH own beacon.
            default:
                MainActivity_BeaconingKt.pushQthOwnBeacon(activity, filter);
                break;
        }
    }
}
