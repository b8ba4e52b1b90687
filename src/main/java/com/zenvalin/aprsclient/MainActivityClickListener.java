/*
 * Forwards a main-activity button click to one of eight handlers chosen by kind. Each handler gets
 * the captured activity and, except the last, the clicked view. Kinds 0 to 6 map one-to-one to the
 * cases below, while 7 or any other value, including negatives, runs saveCurrentAsProfile with
 * only the activity.
 */
package com.zenvalin.aprsclient;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    // Selects which handler this shared listener forwards to.
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                MainActivity.onMenuButtonClick(this.activity, view);
                break;
            }
            case 1: {
                MainActivity.onSendBulletinClick(this.activity, view);
                break;
            }
            case 2: {
                // Kinds 2, 3 and 5 each go to a different share handler in the PacketUI file.
                MainActivity_PacketUIKt.shareDebugLog(this.activity, view);
                break;
            }
            case 3: {
                MainActivity_PacketUIKt.shareCommsLog(this.activity, view);
                break;
            }
            case 4: {
                MainActivity_PacketUIKt.onClearPacketsClick(this.activity, view);
                break;
            }
            case 5: {
                MainActivity_PacketUIKt.shareRawFeed(this.activity, view);
                break;
            }
            case 6: {
                MainActivity_SettingsUIKt.onClearTileCacheClick(this.activity, view);
                break;
            }
            default: {
                MainActivity_ToolsAndExportKt.saveCurrentAsProfile(this.activity);
                break;
            }
        }
    }
}
