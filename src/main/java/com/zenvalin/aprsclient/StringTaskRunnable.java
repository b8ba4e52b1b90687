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
        // kind 0 shows the text as status. Any other value appends it to the log.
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
