/*
 * Builds, but does not post, the notification for a heard watchlisted callsign; the caller chooses
 * the ID and posts it on the messages channel that AprsNotifications creates.
 */
package com.zenvalin.aprsclient

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/** Notification shown when a watchlisted callsign is heard. */
fun buildWatchAlert(ctx: Context, callsign: String, label: String, comment: String): Notification {
    // One request code per callsign; the intent has no extras, so a tap only opens MainActivity. A
    // blank comment falls back to the label, so the label "Home" gives "Home heard on APRS".
    val tapIntent = PendingIntent.getActivity(ctx, callsign.hashCode(),
        Intent(ctx, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return NotificationCompat.Builder(ctx, AprsNotifications.CHANNEL_MESSAGES)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("👁 Watchlist: $callsign")
        .setContentText(comment.ifBlank { "$label heard on APRS" })
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(tapIntent)
        .build()
}
