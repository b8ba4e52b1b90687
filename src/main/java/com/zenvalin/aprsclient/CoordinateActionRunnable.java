/*
 * Carries a latitude/longitude pair and a target to one of four handlers when run() executes. The
 * target is stored as a KeyEvent.Callback so that one field can hold either a MainActivity or a
 * TextView, and run() casts it back according to action.
 */
package com.zenvalin.aprsclient;

import android.view.KeyEvent;
import android.widget.TextView;

public final class CoordinateActionRunnable implements Runnable {

    public final KeyEvent.Callback target;
    public final double latitude;
    public final double longitude;
    // Selects which callback run() dispatches to.
    public final int action;

    /**
     * Fixes action 0, so the MainActivity cast in run() always holds for objects built here.
     */
    public CoordinateActionRunnable(double latitude, double longitude, MainActivity target) {
        this.action = 0;
        this.latitude = latitude;
        this.longitude = longitude;
        this.target = target;
    }

    /**
     * The caller must pair action with a matching target: 0 to 2 need a MainActivity and any other
     * value needs a TextView, or run() throws ClassCastException.
     */
    public CoordinateActionRunnable(KeyEvent.Callback target, double latitude, double longitude, int action) {
        this.target = target;
        this.latitude = latitude;
        this.longitude = longitude;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ApplyGpsFilterActionKt.showFilterToast(latitude, longitude, (MainActivity) target);
                break;
            case 1:
                MainActivity_MapKt.centerMapOn(latitude, longitude, (MainActivity) target);
                break;
            case 2:
                MainActivity_ToolsAndExportKt.centerMapOnGrid(latitude, longitude, (MainActivity) target);
                break;
            default:
                MainActivity_OperatingToolsKt.showComputingStatus((TextView) target, latitude, longitude);
                break;
        }
    }
}
