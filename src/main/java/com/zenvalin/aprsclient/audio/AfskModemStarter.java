package com.zenvalin.aprsclient.audio;

/**
 * Wraps AfskModem.runStart so it can be handed to a thread or executor as a Runnable.
 */
public final class AfskModemStarter implements Runnable
{
    public AfskModemStarter() {}

    @Override
    public final void run() 
    { 
        AfskModem.runStart(); 
    }
}
