package com.zenvalin.aprsclient;

public final class StringTaskRunnable implements Runnable {
    // Selects which handler this shared runnable forwards to.
    public final int kind;
    public final String text;

    public StringTaskRunnable(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final void run() {
        // Both open the conversation with the callsign in text: kind 0 after a notification tap at
        // launch, any other value after one while the app is open.
        switch (kind) {
            default: {
                MainActivity.openConversationWhileOpen(this.text);
                break;
            }
            case 0: {
                MainActivity.openConversationAtLaunch(this.text);
            }
        }
    }
}
