/*
 * Once the map page finishes loading, the client sets the page theme from the app theme and then
 * queues work on the WebView. Waypoints and map position are restored, and the map renders at once
 * and again after 300 ms. After one second the page is asked whether its canvas is still empty,
 * and it is reloaded if so.
 */
package com.zenvalin.aprsclient

import android.webkit.WebView
import android.webkit.WebViewClient

class MapWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(v: WebView, url: String) {
        v.evaluateJavascript(
            "setMapTheme('${if (c == Themes.LIGHT) "light" else "dark"}');", null)
        v.post { activity.restoreWaypointsToMap() }
        v.post { activity.restoreMapPosition() }
        // Render now and again after 300 ms
        v.post                           { renderMapInitial(v) }
        v.postDelayed({ renderMapDelayed(v) }, 300)
        // Canvas 0×0 safety net
        v.postDelayed({ checkCanvasSize(v) }, 1000)
    }
    override fun onReceivedError(
        v: WebView, errorCode: Int, description: String, failingUrl: String) {}
}

fun renderMapInitial(v: WebView) {
    v.evaluateJavascript("render();", null)
}

fun renderMapDelayed(v: WebView) {
    v.evaluateJavascript("render();", null)
}

/** One second after load: asks the page whether the canvas is still 0×0. */
fun checkCanvasSize(v: WebView) {
    v.evaluateJavascript(
        "(c.width === 0 || c.height === 0) ? 'blank' : 'ok'"
    ) { result -> reloadIfBlank(v, result) }
}

/** A canvas still 0×0: reloads the page. */
fun reloadIfBlank(v: WebView, result: String?) {
    // evaluateJavascript hands back the value JSON-encoded, with quotes, so the check uses
    // contains; a null result does not trigger a reload.
    if (result != null && result.contains("blank")) {
        com.zenvalin.aprsclient.AppLogger.w(
            "Map", "Canvas still 0x0 after 1s — reloading")
        v.reload()
    }
}
