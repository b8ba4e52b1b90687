package com.zenvalin.aprsclient.audio;

/**
 * Runs one modem job as a Runnable. The mode selects the job, and the command string is passed
 * through unchanged.
 */
public final class AfskModemTask implements Runnable
{
    public final int mode;
    public final String command;

    public AfskModemTask(String command, int mode)
    {
        this.mode = mode;
        this.command = command;
    }

    @Override
    public final void run() 
    { 
        // Mode 0 transmits. Every other value, not only 1, runs the loopback test.
        switch (mode) 
        {
            case 0:
                AfskModem.runTransmit(command); 
                return; 
            default:
                AfskModem.runLoopbackTest(command); 
                return; 
        } 
    }
}
