package com.zenvalin.aprsclient.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fired by AprsIsService's repeating watchdog alarm; ACTION_WATCHDOG pings or reconnects. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        ctx.startForegroundService(
            Intent(ctx, AprsIsService::class.java).setAction(AprsIsService.ACTION_WATCHDOG))
    }
}
