/*
 * Forwards a dialog click to one of four handlers. Each takes the activity, two captured values
 * cast by kind, and the dialog and button index. Three constructors fill the same Object fields:
 * two fix the kind and one takes it as a parameter, so the stored types must agree with the casts
 * in onClick.
 */
package com.zenvalin.aprsclient;

import android.content.DialogInterface;
import android.widget.EditText;

import com.zenvalin.aprsclient.data.AppSettings;
import com.zenvalin.aprsclient.data.AprsMessage;
import com.zenvalin.aprsclient.data.HeardEntry;

import java.util.List;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final MainActivity activity;
    public final Object firstValue;
    public final Object secondValue;

    /**
     * Fixes kind 3, which no case matches, so clicks reach onSaveProfileConfirmed with the
     * EditText and settings.
     */
    public SettingsDialogListener(EditText textInput, MainActivity mainActivity, AppSettings appSettings) {
        this.kind = 3;
        this.firstValue = textInput;
        this.activity = mainActivity;
        this.secondValue = appSettings;
    }

    /**
     * Callers must pass values whose types match the kind's casts. A mismatch fails only on click.
     */
    public SettingsDialogListener(MainActivity mainActivity, Object firstValue, Object secondValue, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * Fixes kind 1. The list goes to secondValue and the checked flags to firstValue, the reverse
     * of the parameter order, which matches how the kind 1 branch reads them.
     */
    public SettingsDialogListener(List list, MainActivity mainActivity, boolean[] checked) {
        this.kind = 1;
        this.secondValue = list;
        this.activity = mainActivity;
        this.firstValue = checked;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // With the general constructor, kind 0 needs a HeardEntry and a List, and kind 2 an
        // AprsMessage and a MainActivity, as first and second values.
        switch (kind) {
            case 0: {
                MainActivity.onHeardEntryOptionSelected(
                        activity,
                        (HeardEntry) firstValue,
                        (List) secondValue,
                        dialogInterface,
                        which
                );
                break;
            }
            case 1: {
                MainActivity_MapFeaturesKt.applyDistanceRings(
                        (List) secondValue,
                        activity,
                        (boolean[]) firstValue,
                        dialogInterface,
                        which
                );
                break;
            }
            case 2: {
                MainActivity_MessagesUIKt.onMessageOptionSelected(
                        activity,
                        (AprsMessage) firstValue,
                        (MainActivity) secondValue,
                        dialogInterface,
                        which
                );
                break;
            }
            default: {
                MainActivity_ToolsAndExportKt.onSaveProfileConfirmed(
                        (EditText) firstValue,
                        activity,
                        (AppSettings) secondValue,
                        dialogInterface,
                        which
                );
                break;
            }
        }
    }
}
