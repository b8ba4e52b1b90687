/*
 * Receives a value through a web ValueCallback and passes it, together with the stored target, to
 * one of two reloadIfBlank functions.
 */
package com.zenvalin.aprsclient;

import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebValueCallback implements ValueCallback {

    public final KeyEvent.Callback target;
    // Selects which callback onReceiveValue() dispatches to.
    public final int action;

    /**
     * For action 0 the target must be a WebView, and for any other action a MainActivity. The
     * received value must be a String or null, because both branches cast it.
     */
    public WebValueCallback(KeyEvent.Callback target, int action) {
        this.target = target;
        this.action = action;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (action) {
            case 0:
                MapWebViewClientKt.reloadIfBlank((WebView) target, (String) value);
                break;
            default:
                MainActivity_MapFeaturesKt.reloadIfBlank((MainActivity) target, (String) value);
                break;
        }
    }
}
