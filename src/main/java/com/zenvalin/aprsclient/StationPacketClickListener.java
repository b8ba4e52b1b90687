/*
 * A click listener bound to one packet and one station callsign. The constructor's argument order
 * decides whether a click opens the packet details or centres the map on the packet.
 */
package com.zenvalin.aprsclient;

import android.view.View;

import com.zenvalin.aprsclient.data.AprsPacket;

public final class StationPacketClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AprsPacket packet;
    public final int mode;
    public final String callsign;

    /**
     * Mode 0, with the packet first. onClick calls onPacketClick.
     */
    public StationPacketClickListener(AprsPacket aprsPacket, MainActivity mainActivity, String callsign) {
        this.mode = 0;
        this.packet = aprsPacket;
        this.activity = mainActivity;
        this.callsign = callsign;
    }

    /**
     * Mode 1, with the activity first. onClick calls onPacketCentreMapClick, so swapping the first
     * two arguments silently changes what a click does.
     */
    public StationPacketClickListener(MainActivity mainActivity, AprsPacket aprsPacket, String callsign) {
        this.mode = 1;
        this.activity = mainActivity;
        this.packet = aprsPacket;
        this.callsign = callsign;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                MainActivity_StationDetailKt.onPacketClick(this.activity, this.packet, this.callsign, v);
                return;
            default:
                MainActivity_StationDetailKt.onPacketCentreMapClick(this.activity, this.packet, this.callsign, v);
                return;
        }
    }
}
