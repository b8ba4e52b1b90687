/*
 * A stateless dismiss listener that passes the dismissed dialog to the DX cluster dismiss handler.
 * It has no fields, so every instance behaves the same.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public DismissListener() {
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity_RadioToolsKt.onDxClusterDismiss(dialogInterface);
    }
}
