/*
 * Runs one of 25 branches, each an operation on a single MainActivity, chosen by an integer. This
 * lets one Runnable type stand in for status updates, connects, map restoration, canvas resizing,
 * theme work and exit. run() keeps no state beyond the two final fields, and several action values
 * lead to the same call.
 */
package com.zenvalin.aprsclient;

public final class MainActivityActionRunnable implements Runnable {

    public final MainActivity activity;
    // Selects which callback run() dispatches to.
    public final int action;

    /**
     * The caller is responsible for choosing action; no range check is made here, and values
     * outside 0 to 23 fall to the default branch.
     */
    public MainActivityActionRunnable(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.updateStatusBar();
                break;
            case 1:
                ConnectionStateCollectorKt.replayStations(activity);
                break;
            case 2:
                ConnectionQualityCollector.Companion.refreshConnectionQuality(activity);
                break;
            case 3:
                KmlPickerLoader.Companion.showNoPlacemarks(activity);
                break;
            case 4:
                ThemeCollector.Companion.applyTheme(activity);
                break;
            case 5:
                // Cases 5, 9, 21 and 22 all call connect() on the activity's vm field. That field
                // is read when run() executes, not when the object is built, so a vm replaced in
                // between is the one used.
                activity.vm.connect();
                break;
            case 6:
                MainActivity_ObjectsManagerKt.loadActiveObjects(activity);
                break;
            case 7:
                // Cases 7 and 8 call static methods on MainActivity and pass the activity in
                // explicitly.
                MainActivity.autoConnectAtStart(activity);
                break;
            case 8:
                MainActivity.offerCrashLogShare(activity);
                break;
            case 9:
                activity.vm.connect();
                break;
            case 10:
                MainActivity_MapFeaturesKt.restoreWaypointsToMap(activity);
                break;
            case 11:
                MainActivity_MapFeaturesKt.restoreMapPosition(activity);
                break;
            case 12:
                ResizeWebCanvasListenerKt.resizeWebCanvas(activity);
                break;
            case 13:
                MainActivity_AboutKt.exitApp(activity);
                break;
            // Cases 14, 16, 17 and 19 run the same resize-and-render as case 12.
            case 14:
                ResizeWebCanvasListenerKt.resizeWebCanvas(activity);
                break;
            case 15:
                MainActivity_MapFeaturesKt.renderMap(activity);
                break;
            case 16:
                ResizeWebCanvasListenerKt.resizeWebCanvas(activity);
                break;
            case 17:
                ResizeWebCanvasListenerKt.resizeWebCanvas(activity);
                break;
            case 18:
                MainActivity_MapFeaturesKt.checkCanvasBlank(activity);
                break;
            case 19:
                ResizeWebCanvasListenerKt.resizeWebCanvas(activity);
                break;
            case 20:
                MainActivity_OperatingToolsKt.scheduleThemeCheck(activity);
                break;
            case 21:
                activity.vm.connect();
                break;
            case 22:
                activity.vm.connect();
                break;
            case 23:
                // Case 23 goes through disconnectThenReconnect instead of calling vm.connect()
                // directly as cases 5, 9, 21 and 22 do.
                MainActivity_OperatingToolsKt.disconnectThenReconnect(activity);
                break;
            // Any action outside 0 to 23, negative values included, falls through to the
            // connect-button handler.
            default:
                MainActivity_SettingsUIKt.onConnectClick(activity);
                break;
        }
    }
}
