/*
 * Routes a click by action: 0 to compose done, 1 to conversation reply, 2 to map beacon, and any
 * other value to send-message on station detail. The screen is cast to the class that matches the
 * action, so a mismatched pair throws ClassCastException on click.
 */
package com.zenvalin.aprsclient.car;

import androidx.car.app.Screen;
import androidx.car.app.model.OnClickListener;

public final class ScreenClickListener implements OnClickListener
{
    public final int action;
    public final Screen screen;

    public ScreenClickListener(Screen screen, int action)
    {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void onClick() 
    { 
        switch (action) 
        {
            case 0:
                AprsComposeScreen.onDoneClicked((AprsComposeScreen) screen); 
                return; 
            case 1:
                AprsConversationScreen.onReplyClicked((AprsConversationScreen) screen); 
                return; 
            case 2:
                AprsMapScreen.onBeaconClicked((AprsMapScreen) screen); 
                return; 
            default:
                AprsStationDetailScreen.onSendMessageClicked((AprsStationDetailScreen) screen); 
                return; 
        } 
    }
}
