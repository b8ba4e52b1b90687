/*
 * Car-screen click handler. Action 0 opens the map screen for the given AprsMainScreen, and any
 * other value opens the messages screen.
 */
package com.zenvalin.aprsclient.car;

import androidx.car.app.model.OnClickListener;

public final class MainScreenClickListener implements OnClickListener
{
    public final int action;
    public final AprsMainScreen screen;

    public MainScreenClickListener(AprsMainScreen screen, int action)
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
                AprsMainScreen.openMapScreen(screen); 
                return; 
            default:
                AprsMainScreen.openMessagesScreen(screen); 
                return; 
        } 
    }
}
