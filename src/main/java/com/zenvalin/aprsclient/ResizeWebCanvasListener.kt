package com.zenvalin.aprsclient

import android.view.View

fun resizeWebCanvas(activity: MainActivity) {
    activity.webView.evaluateJavascript("resizeCanvas(); render();", null)
}

// Resizes and redraws the map canvas once the web view has been laid out with a non-empty size.
class ResizeWebCanvasListener(private val activity: MainActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Zero-width or zero-height layouts are ignored until a real size arrives.
        if (right - left > 0 && bottom - top > 0) {
            // Removed first so the resize runs once only.
            activity.webView.removeOnLayoutChangeListener(this)
            activity.webView.evaluateJavascript("resizeCanvas(); render();", null)
            // Action 12 runs 200 ms later, after the first resize and render.
            activity.webView.postDelayed(
                MainActivityActionRunnable(activity, 12), 200
            )
        }
    }
}
