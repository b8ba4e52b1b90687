/*
 * Defers one of three calls. Each takes a MainActivity, an int and a String, plus one extra
 * argument whose type differs per call. The extra is stored as Object, but each constructor has
 * its own parameter order and fixes action, so the cast in run() always matches the type that
 * constructor accepted.
 */
package com.zenvalin.aprsclient;

import com.zenvalin.aprsclient.data.ConnectionState;

public final class MixedArgActionRunnable implements Runnable {

    public final int index;
    public final MainActivity activity;
    public final String text;
    public final Object extra;
    // Selects which callback run() dispatches to; fixed by the constructor used.
    public final int action;

    public MixedArgActionRunnable(MainActivity activity, String text, int index, ConnectionState extra) {
        this.action = 0;
        this.activity = activity;
        this.text = text;
        this.index = index;
        this.extra = extra;
    }

    public MixedArgActionRunnable(int index, MainActivity activity, String text, MainActivity extra) {
        this.action = 1;
        this.index = index;
        this.activity = activity;
        this.text = text;
        this.extra = extra;
    }

    public MixedArgActionRunnable(MainActivity activity, int index, String text, String extra) {
        this.action = 2;
        this.activity = activity;
        this.index = index;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ConnectionStateCollectorKt.applyConnectionStatus(activity, text, index, (ConnectionState) extra);
                break;
            case 1:
                // The activity field and the extra both reach this call as MainActivity arguments;
                // the constructor does not require them to be the same object.
                MainActivity_RadioToolsKt.showRepeaterResults(index, activity, text, (MainActivity) extra);
                break;
            default:
                // Reached only through the (MainActivity, int, String, String) constructor, so the
                // String cast of extra cannot fail.
                MainActivity_AboutKt.applyConnectionQuality(activity, index, text, (String) extra);
                break;
        }
    }
}
