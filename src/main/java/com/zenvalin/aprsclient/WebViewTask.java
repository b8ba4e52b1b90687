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
        // Modes 1 and 2 run the command at once. Mode 0 and any other value wait until the view
        // is laid out. All get the same view and text.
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
