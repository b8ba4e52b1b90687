/*
 * Passes a location result, cast to Location, to onGpsLocationForObject, together with the
 * activity and settings captured when the consumer was made. A null result passes the cast
 * unchanged.
 */
package com.zenvalin.aprsclient;

import android.location.Location;

import com.zenvalin.aprsclient.data.AppSettings;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final MainActivity activity;
    public final AppSettings settings;

    public LocationConsumer(MainActivity mainActivity, AppSettings settings) {
        this.activity = mainActivity;
        this.settings = settings;
    }

    @Override
    public final void accept(Object object) {
        MainActivity_ObjectsManagerKt.onGpsLocationForObject(this.activity, (Location) object, this.settings);
    }
}
