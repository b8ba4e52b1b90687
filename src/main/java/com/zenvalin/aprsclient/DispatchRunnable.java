package com.zenvalin.aprsclient;

import android.widget.ListView;
import java.util.List;

/**
 * Runnable that hands an adapter and its new content to one of three UI-thread refreshes, chosen
 * by kind. The Kotlin collectors post kinds 3 (all comms lines), 4 (one comms line) and 5 (debug
 * log); kinds 0 to 2 are not posted by anything.
 */
public final class DispatchRunnable implements Runnable {

    // Selects which refresh run() dispatches to.
    public final int kind;
    public final Object first;
    public final Object second;

    public DispatchRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                CommsLinesCollector.Companion.refreshAdapter((CommsAdapter) first, (List<String>) second);
                break;
            case 4:
                CommsLineCollector.Companion.appendAdapterLine((CommsAdapter) first, (String) second);
                break;
            default:
                DebugRefreshAction.Companion.refreshAndScrollDebug((DebugLogAdapter) first, (ListView) second);
                break;
        }
    }
}
