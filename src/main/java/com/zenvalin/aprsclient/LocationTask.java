/*
 * A Runnable that sends one location, with the activity, to a handler chosen by mode: push it to
 * the map view, push the own beacon, show a track fix or, for any other mode, open the send-object
 * dialog.
 */
package com.zenvalin.aprsclient;

import android.location.Location;

public final class LocationTask implements Runnable {
    public final MainActivity activity;
    public final Location location;
    public final int mode;

    public LocationTask(MainActivity mainActivity, Location location, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.location = location;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity_BeaconingKt.pushMapView(this.activity, this.location);
                return;
            case 1:
                MainActivity_BeaconingKt.pushGpsOwnBeacon(this.activity, this.location);
                return;
            case 2:
                MainActivity_MapFeaturesKt.showTrackFixOnMap(this.activity, this.location);
                return;
            default:
                // Only this branch unpacks the fix. It passes latitude and longitude as doubles
                // with the fixed text "OBJ", and the other Location fields are not used.
                MainActivity_MapKt.showSendObjectDialog(this.activity, this.location.getLatitude(), this.location.getLongitude(), "OBJ");
                return;
        }
    }
}
