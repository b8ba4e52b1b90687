/*
 * A Runnable that reports one exception on the activity through one of three error handlers: KML
 * parse errors, map search errors or repeater fetch errors. The caller supplies the mode directly,
 * so no constructor fixes it.
 */
package com.zenvalin.aprsclient;

public final class ActivityErrorTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final int mode;

    public ActivityErrorTask(MainActivity mainActivity, Exception exception, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.error = exception;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                KmlPickerLoader.Companion.showParseError(this.activity, this.error);
                return;
            case 1:
                MainActivity_MapKt.showSearchError(this.activity, this.error);
                return;
            // Any mode other than 0 or 1 falls through to the repeater fetch error handler,
            // including negative values.
            default:
                MainActivity_RadioToolsKt.showRepeaterFetchError(this.activity, this.error);
                return;
        }
    }
}
