package com.zenvalin.aprsclient

// ─── Delayed-render helpers for WeatherHistoryClient ─────────────────────────

/**
 * Runs the render command once the WebView has a size; if it has not been
 * laid out yet, retries once after a further delay.
 */
fun evaluateJsWhenLaidOut(wv: android.webkit.WebView, loadCmd: String) {
    if (wv.width > 0 && wv.height > 0) {
        wv.evaluateJavascript(loadCmd, null)   // view already laid out — render now
    } else {
        // The retry skips the size check, so the command runs once either way: about 150 ms after
        // onPageFinished if laid out, otherwise about 500 ms.
        wv.postDelayed({ evaluateJsNow(wv, loadCmd) }, 350L)  // not laid out yet — render after a delay
    }
}

fun evaluateJsNow(wv: android.webkit.WebView, loadCmd: String) {
    wv.evaluateJavascript(loadCmd, null)
}

// ─── Client ──────────────────────────────────────────────────────────────────

/**
 * [android.webkit.WebViewClient] for the weather-history chart WebView.
 *
 * onPageFinished issues the render command after a short delay so the
 * chart has been laid out by the time it draws.
 */
internal class WeatherHistoryClient(
    private val wv:      android.webkit.WebView,
    private val loadCmd: String
) : android.webkit.WebViewClient() {

    /**
     * Renders into wv, not the view argument; every onPageFinished call schedules another render.
     */
    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
        // onPageFinished can fire before the WebView has a size; render
        // slightly later so the chart draws into a laid-out view.
        wv.postDelayed({ evaluateJsWhenLaidOut(wv, loadCmd) }, 150L)
    }

}
