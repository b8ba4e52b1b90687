package com.zenvalin.aprsclient.audio;

/**
 * Runs one modem job as a Runnable. The mode selects the job, and the packet string is passed
 * through unchanged.
 */
public final class AfskModemTask implements Runnable
{
    public final int mode;
    public final String packet;

    public AfskModemTask(String packet, int mode)
    {
        this.mode = mode;
        this.packet = packet;
    }

    @Override
    public final void run() 
    { 
        // Mode 0 transmits. Every other value, not only 1, runs the loopback test.
        switch (mode) 
        {
            case 0:
                AfskModem.runTransmit(packet); 
                return; 
            default:
                AfskModem.runLoopbackTest(packet); 
                return; 
        } 
    }
}
