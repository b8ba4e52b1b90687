package com.zenvalin.aprsclient.audio;

/**
 * Wraps AfskModem.runReceive so it can be handed to a thread or executor as a Runnable.
 */
public final class AfskModemReceiveTask implements Runnable
{
    public AfskModemReceiveTask() {}

    @Override
    public final void run() 
    { 
        AfskModem.runReceive(); 
    }
}
