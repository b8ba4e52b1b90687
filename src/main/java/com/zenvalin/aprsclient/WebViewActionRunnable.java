package com.zenvalin.aprsclient;

import android.webkit.WebView;

/**
 * Runnable that runs one of four map or chart callbacks on the same WebView, chosen by action.
 */
public final class WebViewActionRunnable implements Runnable {

    public final WebView webView;
    // Selects which callback run() dispatches to.
    public final int action;

    public WebViewActionRunnable(WebView webView, int action) {
        this.webView = webView;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity$buildUI$12.renderMapInitial(webView);
                break;
            case 1:
                MainActivity$buildUI$12.renderMapDelayed(webView);
                break;
            case 2:
                MainActivity$buildUI$12.checkCanvasSize(webView);
                break;
            // Every action other than 0 to 2 redraws the packet-rate chart.
            default:
                MainActivity_OperatingToolsKt$showPacketRateGraph$1.redrawChart(webView);
                break;
        }
    }
}
