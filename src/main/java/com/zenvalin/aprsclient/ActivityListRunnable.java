/*
 * Holds a MainActivity and a List, and run() passes both to one of two handlers. The order of the
 * constructor's arguments decides which handler that is, so the same pair of values can be bound
 * to either.
 */
package com.zenvalin.aprsclient;

import java.util.List;

public final class ActivityListRunnable implements Runnable {

    public final MainActivity activity;
    public final List items;
    // Selects which callback run() dispatches to; fixed by the constructor used.
    public final int action;

    public ActivityListRunnable(List items, MainActivity activity) {
        this.action = 1;
        this.items = items;
        this.activity = activity;
    }

    public ActivityListRunnable(MainActivity activity, List items) {
        this.action = 0;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Reached only through the (MainActivity, List) constructor, which sets action to
                // 0.
                PacketListCollector.Companion.emitPacketsToUi(activity, items);
                break;
            // Reached only through the (List, MainActivity) constructor, which sets action to 1.
            default:
                MessageBadgeCollector.Companion.refreshMessageBadge(activity, items);
                break;
        }
    }
}
