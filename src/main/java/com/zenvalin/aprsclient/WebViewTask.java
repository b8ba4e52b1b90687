package com.zenvalin.aprsclient;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final String text;
    public final WebView view;

    public WebViewTask(WebView webView, String text, int mode) {
        this.mode = mode;
        this.view = webView;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Modes 0 and 1 load the telemetry chart. Mode 2 and any other value go to the weather
        // history, with the same view and text.
        switch (this.mode) {
            case 0:
                WeatherHistoryClientKt.evaluateJsWhenLaidOut(this.view, this.text);
                return;
            case 1:
                WeatherHistoryClientKt.evaluateJsNow(this.view, this.text);
                return;
            case 2:
                WeatherHistoryClientKt.evaluateJsNow(this.view, this.text);
                return;
            default:
                WeatherHistoryClientKt.evaluateJsWhenLaidOut(this.view, this.text);
                return;
        }
    }
}
