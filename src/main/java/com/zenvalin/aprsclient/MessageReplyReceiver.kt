/*
 * Handles the reply action from a message notification: it reads the sender callsign and the typed
 * text, rebroadcasts them inside the app under the REPLY_MESSAGE action, then posts a low-priority
 * confirmation. It returns without doing anything if the action differs, the sender extra is
 * missing or no reply text was entered.
 */
package com.zenvalin.aprsclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

class MessageReplyReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != AprsNotifications.ACTION_REPLY) return
        val fromCall = intent.getStringExtra(AprsNotifications.EXTRA_FROM_CALL) ?: return
        val results  = RemoteInput.getResultsFromIntent(intent)
        val text     = results?.getCharSequence(AprsNotifications.KEY_REPLY_TEXT)?.toString() ?: return

        // Broadcast the reply within this app to AprsIsService's reply receiver, which sends it
        val svc = Intent("com.zenvalin.aprsclient.REPLY_MESSAGE").apply {
            putExtra("reply_to", fromCall)
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("aprs_reply_text").build()), this,
                android.os.Bundle().apply { putCharSequence("aprs_reply_text", text) })
            // Setting the package limits delivery to this app's own receivers.
            `package` = ctx.packageName
        }
        ctx.sendBroadcast(svc)

        // Post a sent confirmation under the caller's notification id
        val sent = NotificationCompat.Builder(ctx, AprsNotifications.CHANNEL_MESSAGES).apply {
            setSmallIcon(android.R.drawable.ic_menu_send)
            setContentTitle("Replied to $fromCall")
            setContentText(text)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setAutoCancel(true)
        }.build()
        // The id depends only on the callsign, so this replaces any notification already shown
        // under that callsign's hash.
        NotificationManagerCompat.from(ctx).notify(fromCall.hashCode(), sent)
    }
}
