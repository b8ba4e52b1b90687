package com.zenvalin.aprsclient.ui.map;

/**
 * Carries one string to a MapBridge method chosen by action, so the call can run later as a
 * Runnable.
 */
public final class MapBridgeTask implements Runnable
{
    public final int action;
    public final MapBridge bridge;
    public final String text;

    public MapBridgeTask(MapBridge bridge, String text, int action)
    {
        this.action = action;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() 
    { 
        // 0 is repeater click, 1 info click, 2 marker click and 3 script. Any other value posts a
        // measure result, so unknown actions are not rejected.
        switch (action) 
        {
            case 0:
                MapBridge.postRepeaterClick(bridge, text); 
                return; 
            case 1:
                MapBridge.postInfoClick(bridge, text); 
                return; 
            case 2:
                MapBridge.postMarkerClick(bridge, text); 
                return; 
            case 3:
                MapBridge.postScript(bridge, text); 
                return; 
            default:
                MapBridge.postMeasureResult(bridge, text); 
                return; 
        }
    }
}
