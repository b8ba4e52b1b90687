/*
 * Unregisters a given listener from HeardLog when the watched view detaches from its window;
 * attaching does nothing.
 */
package com.zenvalin.aprsclient

import android.view.View

import com.zenvalin.aprsclient.data.HeardLog

class HeardLogDetachListener(
    private val listener: () -> Unit
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        HeardLog.listeners.remove(listener)
    }
}
