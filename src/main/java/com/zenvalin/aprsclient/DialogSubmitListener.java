/*
 * Confirms one of two message dialogs: kind 0 goes to onNewMessageConfirmed and kind 1 to
 * onReplyConfirmed, each with its captured views and values plus the dialog and button index. The
 * two constructors fill the same shared fields with different things, and onClick casts them back
 * by kind. A field's meaning therefore depends on which constructor built the instance.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class DialogSubmitListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final EditText input;
    public final MainActivity activity;
    public final LinearLayout layout;
    public final Object valueOne;
    public final Object valueTwo;
    public final FrameLayout container;
    public final Object text;
    public final KeyEvent.Callback callback;

    /**
     * Builds kind 0. The list and footer layouts go into valueOne and valueTwo, the title into
     * text, and the subtitle into callback, which accepts it because every View implements
     * KeyEvent.Callback.
     */
    public DialogSubmitListener(EditText input,
                                MainActivity mainActivity,
                                LinearLayout primary,
                                LinearLayout list,
                                LinearLayout footer,
                                FrameLayout frame,
                                TextView title,
                                TextView subtitle) {
        this.kind = 0;
        this.input = input;
        this.activity = mainActivity;
        this.layout = primary;
        this.valueOne = list;
        this.valueTwo = footer;
        this.container = frame;
        this.text = title;
        this.callback = subtitle;
    }

    /**
     * Builds kind 1. The ScrollView fits the FrameLayout field because ScrollView extends
     * FrameLayout, and the owner MainActivity fits callback because Activity implements
     * KeyEvent.Callback. The recipient, the original text and the message id are Strings kept in
     * the Object fields.
     */
    public DialogSubmitListener(MainActivity mainActivity, String to, String original, EditText input, LinearLayout box, ScrollView scroll, String msgId, MainActivity owner) {
        this.kind = 1;
        this.activity = mainActivity;
        this.valueOne = to;
        this.valueTwo = original;
        this.input = input;
        this.layout = box;
        this.container = scroll;
        this.text = msgId;
        this.callback = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            // Only the two constructors set kind, to 0 or 1, so this default branch handles kind
            // 1.
            default: {
                MainActivity_MessagesUIKt.onReplyConfirmed(
                        this.activity,
                        (String) this.valueOne,
                        (String) this.valueTwo,
                        this.input,
                        this.layout,
                        (ScrollView) this.container,
                        (String) this.text,
                        (MainActivity) this.callback,
                        dialogInterface,
                        which);
                break;
            }
            case 0: {
                MainActivity_MessagesUIKt.onNewMessageConfirmed(
                        this.input,
                        this.activity,
                        this.layout,
                        (LinearLayout) this.valueOne,
                        (LinearLayout) this.valueTwo,
                        this.container,
                        (TextView) this.text,
                        (TextView) this.callback,
                        dialogInterface,
                        which);
            }
        }
    }
}
