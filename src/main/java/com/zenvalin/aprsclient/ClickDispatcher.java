/*
 * One click listener class that serves many buttons. It stores an untyped action and a mode, and
 * onClick casts the action to the type its handler needs and passes it along with the clicked
 * view. Modes 0 to 6 treat the action as a Kotlin Function0. Any other mode treats it as a
 * DebugLogAdapter whose log is cleared.
 */
package com.zenvalin.aprsclient;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Must be of the type the mode expects, or the cast in onClick throws ClassCastException on
     * the first click.
     */
    public final Object action;
    public final int mode;

    public ClickDispatcher(Object action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity_AboutKt.onAboutButtonClick((Function0) this.action, view);
                return;
            case 1:
                MainActivity_CrashLogViewerKt.onCrashLogButtonClick((Function0) this.action, view);
                return;
            case 2:
                MainActivity_EmailGatewayKt.onEmailGatewayButtonClick((Function0) this.action, view);
                return;
            case 3:
                MainActivity_OfflineTilesKt.onTileDownloadButtonClick((Function0) this.action, view);
                return;
            case 4:
                MainActivity_PacketUIKt.onHudButtonClick((Function0) this.action, view);
                return;
            case 5:
                MainActivity_RepeaterDetailKt.runButtonAction((Function0) this.action, view);
                return;
            // Modes 5 and 6 both reach runButtonAction with the same arguments.
            case 6:
                MainActivity_RepeaterDetailKt.runButtonAction((Function0) this.action, view);
                return;
            default:
                MainActivity_PacketUIKt.clearAppLog((DebugLogAdapter) this.action, view);
                return;
        }
    }
}
