/*
 * Creates the app's four notification channels and posts message, bulletin, keyword-alert, weather
 * and geo-fence notifications. createChannels needs to run before any notify call, because on
 * Android 8 and later a notification posted to a channel that does not exist is not shown. Each
 * notify function takes its notification ID from a string hash, so a later notification with the
 * same key replaces the earlier one, while different keys stack. A message notification carries an
 * inline Reply action that broadcasts the typed text and the sender callsign to
 * MessageReplyReceiver, and tapping its body opens MainActivity with the callsign under
 * open_message_from.
 */
package com.zenvalin.aprsclient

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

/**
 * Manages all APRS notifications:
 *  - Incoming messages with a "Reply" action button (no need to open the app)
 *  - Bulletins, alerts, weather alerts and geo-fence notifications
 */
object AprsNotifications {

    /**
     * Once a channel exists on a device, the system keeps the user's settings for that ID, so
     * changing the importance given below has no effect there unless the ID changes.
     */
    const val CHANNEL_MESSAGES   = "aprs_messages"
    const val CHANNEL_ALERTS     = "aprs_alerts"
    const val CHANNEL_NWS_ALERT  = "aprs_nws_alert"   // high-priority NWS/emergency bulletins
    const val CHANNEL_WX_ALERT   = "aprs_wx_alert"    // weather threshold alerts
    /**
     * These are the action and extra keys carried by the reply broadcast: the sender under
     * EXTRA_FROM_CALL and the typed text under KEY_REPLY_TEXT.
     */
    const val ACTION_REPLY    = "com.example.aprsclient.REPLY"
    const val EXTRA_FROM_CALL = "from_call"
    const val KEY_REPLY_TEXT  = "reply_text"

    fun createChannels(ctx: Context) {
        // If getSystemService returns null, every create call below is skipped through ?. instead
        // of throwing.
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES, "APRS Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Incoming APRS messages"; enableVibration(true) }
        )
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS, "APRS Alerts",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Bulletins and NWS alerts" }
        )
        // High-priority channel for NWS/server emergency bulletins
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_NWS_ALERT, "APRS Emergency Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "APRS emergency and NWS alerts" }
        )
        // High-priority channel for local weather threshold alerts
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_WX_ALERT, "APRS Weather Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Weather threshold alerts (wind, temperature)"; enableVibration(true); enableLights(true); lightColor = android.graphics.Color.RED }
        )
    }

    /**
     * Show a message notification with inline Reply action.
     */
    fun notifyMessage(ctx: Context, fromCall: String, text: String) {
        // On Android 13 and later without POST_NOTIFICATIONS granted, the method returns before
        // building anything; older versions need no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Reply action — inline text input
        val replyInput = RemoteInput.Builder(KEY_REPLY_TEXT)
            .setLabel("Reply to $fromCall")
            .build()

        val replyIntent = Intent(ctx, MessageReplyReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_FROM_CALL, fromCall)
        }
        // FLAG_MUTABLE lets the system add the RemoteInput result to this intent when the user
        // replies. Using fromCall.hashCode() as the request code gives one PendingIntent per
        // callsign, and FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
        val replyPendingIntent = PendingIntent.getBroadcast(
            ctx, fromCall.hashCode(), replyIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val replyAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "Reply",
            replyPendingIntent
        ).addRemoteInput(replyInput)
         .setAllowGeneratedReplies(true)
         .build()

        // Tap notification body → open the conversation directly
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, which then
            // receives the extra through onNewIntent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_message_from", fromCall)
        }
        // This uses the same request code as the reply intent, but an activity PendingIntent is
        // matched separately from a broadcast one, so the two do not replace each other.
        val openPendingIntent = PendingIntent.getActivity(
            ctx, fromCall.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // BigTextStyle shows the full message when the notification is expanded; the content text
        // alone is cut to a single line.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("APRS Message from $fromCall")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openPendingIntent)
            .addAction(replyAction)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The ID is the sender's hash, so a new message from the same callsign replaces the
        // previous notification; two messages from one station leave one notification with the
        // latest text. cancel() below removes it using the same key.
        NotificationManagerCompat.from(ctx).notify(fromCall.hashCode(), notification)
    }

    /**
     * Show a bulletin notification.
     */
    fun notifyBulletin(ctx: Context, fromCall: String, subject: String, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("APRS Bulletin: $subject")
            .setContentText("$fromCall: $text")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$fromCall: $text"))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        // Keyed by subject, so a newer bulletin with the same subject replaces the older one, even
        // when it comes from a different sender.
        NotificationManagerCompat.from(ctx).notify(subject.hashCode(), notification)
    }

    /**
     * Fire a high-priority alert notification for a matched bulletin keyword.
     * Uses its own high-importance channel, separate from regular bulletins.
     */
    fun notifyBulletinAlert(ctx: Context, fromCall: String, subject: String, text: String, keyword: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

        // Tap notification → open the app
        val openIntent = Intent(ctx, MainActivity::class.java)
        // Request code 0 and an intent with no extras mean every alert shares one PendingIntent
        // that simply opens the app.
        val openPending = PendingIntent.getActivity(
            ctx, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Posted on the emergency channel, so it can still alert at high importance if the user
        // has muted the regular bulletin channel.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_NWS_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("⚠ APRS ALERT: $keyword")
            .setContentText("$fromCall: $text")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$fromCall: $text")
                .setBigContentTitle("⚠ $subject — $keyword detected"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .build()

        // Unique per keyword so alerts for different keywords don't overwrite each other
        NotificationManagerCompat.from(ctx).notify("alert_$keyword".hashCode(), notification)
    }

    /**
     * Hashes the same string that notifyMessage used, so the callsign must match in exact spelling
     * and case to remove that notification.
     */
    fun cancel(ctx: Context, fromCall: String) {
        NotificationManagerCompat.from(ctx).cancel(fromCall.hashCode())
    }

    fun notifyWxAlert(ctx: Context, callsign: String, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val notification = NotificationCompat.Builder(ctx, CHANNEL_WX_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Weather Alert — $callsign")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // One notification per station: a new threshold alert for the same callsign replaces its
        // previous one, and the wx_ prefix keeps its ID apart from that callsign's message
        // notification.
        NotificationManagerCompat.from(ctx).notify("wx_$callsign".hashCode(), notification)
    }

    /** Show a geo-fence enter/exit notification. */
    fun notifyGeoFence(ctx: Context, message: String, fenceName: String) {
        // Posts through the platform NotificationManager rather than NotificationManagerCompat,
        // and returns quietly if the service is unavailable.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        val notification = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES) // reuse messages channel
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("Geo-fence: $fenceName")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // Keyed by fence name, so enter and exit events for the same fence replace each other.
        nm.notify(fenceName.hashCode(), notification)
    }
}
