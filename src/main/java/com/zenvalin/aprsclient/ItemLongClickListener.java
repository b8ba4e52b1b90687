/*
 * Forwards a long click to one of three handlers and returns that handler's boolean, which Android
 * uses to decide whether the long click was consumed. Owner and payload are untyped and cast per
 * kind, so their types must match the kind given.
 */
package com.zenvalin.aprsclient;

import android.view.View;

import com.zenvalin.aprsclient.data.AprsPacket;

public final class ItemLongClickListener implements View.OnLongClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final Object owner;
    public final Object payload;

    /**
     * Shorthand for kind 1, the station long-click handler.
     */
    public ItemLongClickListener(MainActivity mainActivity, String callsign) {
        this.kind = 1;
        this.payload = callsign;
        this.owner = mainActivity;
    }

    public ItemLongClickListener(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            default: {
                return PacketAdapter.handleLongClick(
                        (PacketAdapter) this.owner,
                        (AprsPacket) this.payload,
                        view);
            }
            case 1: {
                return MainActivity_StationDetailKt.onStationLongClick(
                        (MainActivity) this.owner,
                        (String) this.payload,
                        view);
            }
            // Kind 0 has no body and leaves the switch. The other branches return earlier, so only
            // kind 0 reaches the conversation handler below.
            case 0:
        }
        return MainActivity_MessagesUIKt.onConversationLongClick(
                (MainActivity) this.owner,
                (String) this.payload,
                view);
    }
}
