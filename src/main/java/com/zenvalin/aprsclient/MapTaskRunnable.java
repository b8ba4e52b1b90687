/*
 * Runs a posted map task for one labelled point. Kind 0 casts the target to MainActivity and calls
 * addWaypointToMap, and any other kind casts it to MapBridge and calls postMapLongPress. Both
 * receive the same latitude, longitude and label.
 */
package com.zenvalin.aprsclient;

import com.zenvalin.aprsclient.ui.map.MapBridge;

public final class MapTaskRunnable implements Runnable {
    // Selects which handler this shared runnable forwards to.
    public final int kind;
    /**
     * Untyped because it holds a MainActivity for kind 0 and a MapBridge otherwise. The wrong type
     * throws a ClassCastException only when the task runs.
     */
    public final Object target;
    public final double latitude;
    public final double longitude;
    public final String label;

    public MapTaskRunnable(Object target, double latitude, double longitude, String label, int kind) {
        this.kind = kind;
        this.target = target;
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                MapBridge.postMapLongPress(
                        (MapBridge) this.target,
                        this.latitude,
                        this.longitude,
                        this.label);
                break;
            }
            case 0: {
                MainActivity_MapKt.addWaypointToMap(
                        (MainActivity) this.target,
                        this.latitude,
                        this.longitude,
                        this.label);
            }
        }
    }
}
