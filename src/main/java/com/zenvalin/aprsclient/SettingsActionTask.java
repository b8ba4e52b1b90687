/*
 * A Runnable that holds the activity, an APRS filter and app settings. By mode it pushes the QTH
 * home position, posts the QTH fallback or, for any other mode, reports that the map filter
 * changed. Every branch receives the same three values.
 */
package com.zenvalin.aprsclient;

import com.zenvalin.aprsclient.data.AppSettings;
import com.zenvalin.aprsclient.data.AprsFilter;

public final class SettingsActionTask implements Runnable {
    public final MainActivity activity;
    public final AprsFilter filter;
    public final int mode;
    public final AppSettings settings;

    public SettingsActionTask(MainActivity mainActivity, AprsFilter aprsFilter, AppSettings appSettings, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.filter = aprsFilter;
        this.settings = appSettings;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity_BeaconingKt.pushQthHome(this.activity, this.filter, this.settings);
                return;
            case 1:
                MainActivity_BeaconingKt.postQthFallback(this.activity, this.filter, this.settings);
                return;
            // Reached by any mode other than 0 or 1.
            default:
                MainActivity_SettingsUIKt.notifyMapFilterChanged(this.activity, this.filter, this.settings);
                return;
        }
    }
}
