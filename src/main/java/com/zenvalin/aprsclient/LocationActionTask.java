/*
 * A Runnable that pairs the activity, a location and app settings. When run, mode 0 calls the
 * after-position-transmitted step and any other mode pushes the GPS fix home; both handlers are in
 * the beaconing code.
 */
package com.zenvalin.aprsclient;

import android.location.Location;

import com.zenvalin.aprsclient.data.AppSettings;

public final class LocationActionTask implements Runnable {
    public final MainActivity activity;
    public final Location location;
    public final int mode;
    public final AppSettings settings;

    /**
     * The caller supplies the mode directly rather than through a constructor choice.
     */
    public LocationActionTask(MainActivity mainActivity, Location location, AppSettings appSettings, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.location = location;
        this.settings = appSettings;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity_BeaconingKt.afterPositionTransmitted(this.activity, this.location, this.settings);
                return;
            default:
                MainActivity_BeaconingKt.pushGpsHome(this.activity, this.location, this.settings);
                return;
        }
    }
}
