/*
 * A long-click listener with three untyped slots whose meaning depends on the mode. onLongClick
 * casts the slots and returns the handler's boolean, which tells Android whether the long click
 * was consumed. Modes 0 to 2 come from the constructor that takes the activity, a payload and an
 * owner. Mode 3 comes from the message adapter constructor.
 */
package com.zenvalin.aprsclient;

import android.view.View;

import com.zenvalin.aprsclient.data.AprsMessage;
import com.zenvalin.aprsclient.data.TxEntry;

import kotlin.jvm.functions.Function1;

public final class LongClickDispatcher implements View.OnLongClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    /**
     * Meant for modes 0, 1 and 2, which read the payload as a TxEntry, an AprsMessage or a String
     * in that order. A payload of the wrong type fails its cast on long click.
     */
    public LongClickDispatcher(MainActivity mainActivity, Object payload, MainActivity owner, int mode) {
        this.mode = mode;
        this.first = mainActivity;
        this.second = payload;
        this.third = owner;
    }

    /**
     * The slots are swapped here: the message goes to third and the callback to second, matching
     * the casts in the default branch.
     */
    public LongClickDispatcher(MessageAdapter messageAdapter, AprsMessage aprsMessage, Function1 onDelete) {
        this.mode = 3;
        this.first = messageAdapter;
        this.third = aprsMessage;
        this.second = onDelete;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        switch (this.mode) {
            case 0:
                return MainActivity_MapFeaturesKt.copyRawEntry((MainActivity) this.first, (TxEntry) this.second, (MainActivity) this.third, view);
            case 1:
                return MainActivity_MessagesUIKt.onMessageLongClick((MainActivity) this.first, (AprsMessage) this.second, (MainActivity) this.third, view);
            case 2:
                return MainActivity_StationDetailKt.onStationLongClick((MainActivity) this.first, (String) this.second, (MainActivity) this.third, view);
            default:
                return MessageAdapter.showDeleteDialog((MessageAdapter) this.first, (AprsMessage) this.third, (Function1) this.second, view);
        }
    }
}
