/*
 * Holds three untyped arguments and an action code, and run() casts them to the parameter types of
 * one of six handlers. Nothing checks the types at construction, so an action that does not match
 * its arguments shows up as a ClassCastException only when run() executes.
 */
package com.zenvalin.aprsclient;

import android.location.LocationListener;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.zenvalin.aprsclient.email.EmailGateway;

import java.util.List;

public final class MultiArgActionRunnable implements Runnable {

    // Selects which callback run() dispatches to.
    public final int action;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Typed for actions 2 and 3, whose handlers take a String first and a TextView third. For
     * action 2, second must also be a Button; for action 3, a MainActivity.
     */
    public MultiArgActionRunnable(TextView third, String first, KeyEvent.Callback second, int action) {
        this.action = action;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    public MultiArgActionRunnable(Object first, Object second, Object third, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // second must be an array of List, as the cast here requires.
                HeardLogRefreshActionKt.refreshSessionStats((HeardLogAdapter) first, (List[]) second, (TextView) third);
                break;
            case 1:
                WxAlertCallback.Companion.notifyWxAlert((MainActivity) first, (String) second, (String) third);
                break;
            case 2:
                MainActivity_AudioTncKt.updateStatus((TextView) third, (String) first, (Button) second);
                break;
            case 3:
                MainActivity_AudioTncKt.appendPacketToLog((TextView) third, (String) first, (MainActivity) second);
                break;
            case 4:
                // first is passed through as Object without a cast, so this case accepts any value
                // there.
                MainActivity_EmailGatewayKt.reportTestResult(first, (MainActivity) second, (EmailGateway.Config) third);
                break;
            // Any action other than 0 to 4 removes the GPS filter listener and needs a
            // LocationManager, a LocationListener and a MainActivity in that order.
            default:
                MainActivity.removeGpsFilterListener((LocationManager) first, (LocationListener) second, (MainActivity) third);
                break;
        }
    }
}
