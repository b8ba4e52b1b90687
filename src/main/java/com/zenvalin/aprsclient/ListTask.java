/*
 * A Runnable that holds an activity, a list and two untyped slots. By mode it either updates scan
 * results, where the slots are a text view and a list view, or shows a weather chart, where they
 * are two strings. Each constructor fixes its mode and stores the matching types, so the casts in
 * run hold.
 */
package com.zenvalin.aprsclient;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public final class ListTask implements Runnable {
    public final MainActivity activity;
    /**
     * A TextView in mode 0 and a String in mode 1. The second slot follows the same split, with a
     * ListView or a String.
     */
    public final Object first;
    public final int mode;
    public final List list;
    public final Object second;

    public ListTask(TextView textView, List list, ListView listView, MainActivity mainActivity) {
        this.mode = 0;
        this.first = textView;
        this.list = list;
        this.second = listView;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity_TncAGWKt.updateScanResults((TextView) this.first, this.list, (ListView) this.second, this.activity);
                return;
            // Any mode except 0. Only the second constructor sets mode 1.
            default:
                MainActivity_StationDetailKt.showWeatherChart(this.activity, (String) this.first, (String) this.second, this.list);
                return;
        }
    }

    public ListTask(MainActivity mainActivity, String firstText, String secondText, List list) {
        this.mode = 1;
        this.activity = mainActivity;
        this.first = firstText;
        this.second = secondText;
        this.list = list;
    }
}
