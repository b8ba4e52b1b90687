/*
 * Forwards a row's payload to its screen. Action 0 passes an AprsPacket to the map screen, 1
 * passes a String to the messages screen, and any other value passes an AprsPacket to the stations
 * screen. Screen and payload are cast to match the action, so they must be built together.
 */
package com.zenvalin.aprsclient.car;

import androidx.car.app.Screen;
import androidx.car.app.model.OnClickListener;

import com.zenvalin.aprsclient.data.AprsPacket;

public final class RowClickListener implements OnClickListener
{
    public final int action;
    public final Object payload;
    public final Screen screen;

    public RowClickListener(Screen screen, Object payload, int action)
    {
        this.action = action;
        this.screen = screen;
        this.payload = payload;
    }

    @Override
    public final void onClick() 
    { 
        switch (action) 
        {
            case 0:
                AprsMapScreen.onPacketSelected((AprsMapScreen) screen, (AprsPacket) payload); 
                return; 
            case 1:
                AprsMessagesScreen.onItemSelected((AprsMessagesScreen) screen, (String) payload); 
                return; 
            default:
                AprsStationsScreen.onStationSelected((AprsStationsScreen) screen, (AprsPacket) payload); 
                return; 
        } 
    }
}
