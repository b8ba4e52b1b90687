/*
 * A Runnable that holds an activity, a text and a list and, when run, hands all three to one of
 * two handlers: KML parse results or map search results. The constructor that is used fixes the
 * mode.
 */
package com.zenvalin.aprsclient;

import java.util.ArrayList;
import java.util.List;

public final class ActivityActionTask implements Runnable {
    public final MainActivity activity;
    public final List list;
    public final int mode;
    public final String text;

    /**
     * Mode 0, with the text before the list. run passes the values to onKmlParsed.
     */
    public ActivityActionTask(MainActivity mainActivity, String text, List list) {
        this.mode = 0;
        this.activity = mainActivity;
        this.text = text;
        this.list = list;
    }

    /**
     * Mode 1 is chosen by the different argument order, with the list first. run passes the same
     * three values to showSearchResults.
     */
    public ActivityActionTask(ArrayList list, MainActivity mainActivity, String text) {
        this.mode = 1;
        this.list = list;
        this.activity = mainActivity;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                KmlPickerLoader.Companion.onKmlParsed(this.activity, this.text, this.list);
                return;
            default:
                MainActivity_MapKt.showSearchResults(this.activity, this.text, this.list);
                return;
        }
    }
}
