/*
 * A Runnable that passes one string and the activity to a handler chosen by mode: draw a track
 * polyline, handle a message notification at launch, handle one while the activity is open, or
 * open a station.
 */
package com.zenvalin.aprsclient;

/** @noinspection all*/
public final class StringActionTask implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final int mode;

    public StringActionTask(MainActivity mainActivity, String text, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.text = text;
    }

    /**
     * A two-argument form that sets mode 3. Like any mode other than 0, 1 or 2, mode 3 opens the
     * station named by the text.
     */
    public StringActionTask(MainActivity mainActivity, String text) {
        this.mode = 3;
        this.text = text;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity_TrackLogKt.drawTrackPolyline(this.activity, this.text);
                return;
            case 1:
                MainActivity.onMessageNotificationAtLaunch(this.activity, this.text);
                return;
            case 2:
                MainActivity.onMessageNotificationWhileOpen(this.activity, this.text);
                return;
            default:
                MainActivity_StationDetailKt.openStation(this.activity, this.text);
                return;
        }
    }
}
