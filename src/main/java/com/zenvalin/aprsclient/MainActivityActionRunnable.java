package com.zenvalin.aprsclient;

/**
 * Runnable that runs one of twenty-five MainActivity callbacks, chosen by action. Callers post
 * these numeric codes, so renumbering a case changes what existing posts run.
 */
public final class MainActivityActionRunnable implements Runnable {

    public final MainActivity activity;
    // Selects which callback run() dispatches to.
    public final int action;

    public MainActivityActionRunnable(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity$buildUI$22$1$1$1.updateStatusBar(activity);
                break;
            case 1:
                MainActivity$buildUI$22$2.replayStations2(activity);
                break;
            case 2:
                MainActivity$buildUI$26$1.refreshConnectionQuality(activity);
                break;
            case 3:
                MainActivity$kmlPickerLauncher$1$1.showNoPlacemarks(activity);
                break;
            case 4:
                MainActivity$onCreate$9$1.applyTheme(activity);
                break;
            case 5:
                MainActivity_OperatingToolsKt$showCallsignProfiles$refreshList$2$5$1.connectViewModel(activity);
                break;
            case 6:
                MainActivity.applyPendingUiUpdate(activity);
                break;
            case 7:
                MainActivity.refreshActivityUi(activity);
                break;
            case 8:
                MainActivity.resumeActivityTask(activity);
                break;
            case 9:
                MainActivity.finishActivityTask(activity);
                break;
            case 10:
                MainActivity$buildUI$12.restoreWaypoints(activity);
                break;
            case 11:
                MainActivity$buildUI$12.restoreMapView(activity);
                break;
            case 12:
                MainActivity$buildUI$switchTab$3.resizeWebCanvas(activity);
                break;
            case 13:
                MainActivity_AboutKt.exitApp(activity);
                break;
            // Cases 14, 16, 17 and 19 each call a different resize-and-render entry, so keep each
            // code pointing at its own one.
            case 14:
                MainActivity_MapFeaturesKt.resizeAndRenderOnce(activity);
                break;
            case 15:
                MainActivity_MapFeaturesKt.render2(activity);
                break;
            case 16:
                MainActivity_MapFeaturesKt.resizeAndRenderPosted(activity);
                break;
            case 17:
                MainActivity_MapFeaturesKt.resizeAndRenderDelayed(activity);
                break;
            case 18:
                MainActivity_MapFeaturesKt.checkCanvasBlank(activity);
                break;
            case 19:
                MainActivity_MapFeaturesKt.resizeAndRenderLate(activity);
                break;
            case 20:
                MainActivity_OperatingToolsKt.runScheduleThemeCheck(activity);
                break;
            case 21:
                MainActivity_OperatingToolsKt$registerNetworkCallback$cb$1.connectAfterDelay(activity);
                break;
            // Cases 21 to 23 are the network callback's connection steps, and only 23 disconnects
            // before reconnecting.
            case 22:
                MainActivity_OperatingToolsKt$registerNetworkCallback$cb$1.connectModel(activity);
                break;
            case 23:
                MainActivity_OperatingToolsKt$registerNetworkCallback$cb$1.disconnectThenReconnect(activity);
                break;
            // Any value outside 0 to 23, including negatives, runs the connect-click handler.
            default:
                MainActivity_SettingsUIKt.onConnectClick(activity);
                break;
        }
    }
}
