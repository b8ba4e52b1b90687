/*
 * Click listener that forwards its activity, a string key, a map and the clicked View to one of
 * three chip-click handlers chosen by mode.
 */
package com.zenvalin.aprsclient;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapKeyClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final String key;
    /**
     * Both constructors accept only a LinkedHashMap, so the stored map iterates in insertion order
     * even though the field is typed as Map.
     */
    public final Map map;
    // Selects which callback onClick() dispatches to.
    public final int mode;

    /**
     * Fixes mode 1, the source-chip handler; the four-argument constructor selects the same
     * handler when given 1.
     */
    public MapKeyClickListener(MainActivity activity, String key, LinkedHashMap map) {
        this.mode = 1;
        this.activity = activity;
        this.key = key;
        this.map = map;
    }

    public MapKeyClickListener(LinkedHashMap map, MainActivity activity, String key, int mode) {
        this.mode = mode;
        this.map = map;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity_PacketUIKt.onMapFilterChipClick(activity, key, map, v);
                break;
            case 1:
                MainActivity_PacketUIKt.onSourceChipClick(activity, key, map, v);
                break;
            // Every mode except 0 and 1 reaches the packet-type chip handler.
            default:
                MainActivity_PacketUIKt.onPacketTypeChipClick(activity, key, map, v);
                break;
        }
    }
}
