/*
 * Turns a dialog button click into a call to one of three top-level handlers, picked by the
 * integer action. The target is cast to the type that handler takes.
 */
package com.zenvalin.aprsclient

import android.content.DialogInterface
import android.webkit.WebView
import kotlin.jvm.internal.Ref

class DialogClickListener(val target: Any, val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Actions 0 and 1 expect a WebView target. Any other value expects a Ref.ObjectRef, so a
        // mismatched target throws ClassCastException on click.
        when (action) {
            0 -> onChartCloseClicked(target as WebView, dialog, which)
            1 -> onChartDialogClicked(target as WebView, dialog, which)

            else -> cancelDownloadJob(target as Ref.ObjectRef<*>, dialog, which)
        }
    }
}
