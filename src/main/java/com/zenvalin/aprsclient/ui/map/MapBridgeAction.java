package com.zenvalin.aprsclient.ui.map;

/**
 * No-argument counterpart of MapBridgeTask. Action 0 posts ready and any other value posts the
 * home click.
 */
public final class MapBridgeAction implements Runnable
{
    public final int action;
    public final MapBridge bridge;

    public MapBridgeAction(MapBridge bridge, int action)
    {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() 
    { 
        switch (action) 
        {
            case 0:
                MapBridge.postReady(bridge); 
                return; 
            default:
                MapBridge.postHomeClick(bridge); 
                return; 
        } 
    }
}
