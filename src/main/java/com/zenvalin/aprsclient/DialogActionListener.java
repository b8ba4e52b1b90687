/*
 * Forwards a dialog button click to one of six handlers chosen by kind. It hands over an untyped
 * owner and payload, which each branch casts to the types its handler takes. Nothing is checked
 * when the listener is built, so a mismatched pair fails with a ClassCastException only when the
 * button is pressed.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.TextView;

import com.zenvalin.aprsclient.data.AppSettings;
import com.zenvalin.aprsclient.data.AprsMessage;
import com.zenvalin.aprsclient.data.AprsPacket;

import java.io.File;

import kotlin.jvm.functions.Function1;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DialogActionListener(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // For kinds 0 to 4, owner is a MainActivity and payload is, in that order, a File, String,
        // AppSettings, AprsPacket or TextView. Any other kind expects a Function1 owner and an
        // AprsMessage payload for MessageAdapter.invokeDelete.
        switch (kind) {
            case 0: {
                MainActivity.onShareCrashLogClick((MainActivity) this.owner, (File) this.payload, dialogInterface, which);
                break;
            }
            case 1: {
                MainActivity_MessagesUIKt.onConversationDeleteConfirmed((MainActivity) this.owner, (String) this.payload, dialogInterface, which);
                break;
            }
            case 2: {
                MainActivity_ObjectsManagerKt.onAddObjectOptionSelected((MainActivity) this.owner, (AppSettings) this.payload, dialogInterface, which);
                break;
            }
            case 3: {
                MainActivity_PacketDetailKt.onCopyRawClicked((MainActivity) this.owner, (AprsPacket) this.payload, dialogInterface, which);
                break;
            }
            case 4: {
                MainActivity_PasscodeCalcKt.copyPasscode((MainActivity) this.owner, (TextView) this.payload, dialogInterface, which);
                break;
            }
            default: {
                MessageAdapter.invokeDelete((Function1) this.owner, (AprsMessage) this.payload,
                        dialogInterface, which);
            }
        }
    }
}
