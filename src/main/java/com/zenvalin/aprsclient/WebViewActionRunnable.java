/*
 * Defers one of four operations on a single WebView, chosen by action when run() executes: three
 * from the map web view client and one chart redraw.
 */
package com.zenvalin.aprsclient;

import android.webkit.WebView;

public final class WebViewActionRunnable implements Runnable {

    public final WebView webView;
    // Selects which callback run() dispatches to.
    public final int action;

    /**
     * No range check is made on action, so any value outside 0 to 2 leads to the chart redraw.
     */
    public WebViewActionRunnable(WebView webView, int action) {
        this.webView = webView;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MapWebViewClientKt.renderMapInitial(webView);
                break;
            case 1:
                MapWebViewClientKt.renderMapDelayed(webView);
                break;
            case 2:
                MapWebViewClientKt.checkCanvasSize(webView);
                break;
            // Any action other than 0, 1 or 2 redraws the chart, negative values included.
            default:
                MainActivity_OperatingToolsKt.redrawChart(webView);
                break;
        }
    }
}
