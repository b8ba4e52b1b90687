/*
 * Drives the home-screen widget. onUpdate attaches only the tap-to-open intent, while push fills
 * every text field and sends the result to all placed instances. Both start from views, which
 * builds a new RemoteViews each time, so push has to supply every value it wants shown.
 */
package com.zenvalin.aprsclient

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** Home-screen widget: connection, callsign, position, last beacon, station count, unread messages, last heard. */
class AprsWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // These views carry only the click intent, so the text fields get their values only from
        // push.
        manager.updateAppWidget(ids, views(context))
    }

    companion object {
        private fun views(context: Context): RemoteViews =
            RemoteViews(context.packageName, AppResources.layout.widget_aprs).apply {
                // A tap anywhere opens the app.
                setOnClickPendingIntent(AppResources.id.widget_root, PendingIntent.getActivity(context, 0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }

        /** Shows the given values on every placed widget. */
        @JvmStatic
        fun push(context: Context, connected: Boolean, callsign: String, gpsLat: Double?, gpsLon: Double?,
                 gridRef: String, lastBeacon: String, stationCount: Int, unreadMsgs: Int,
                 lastHeardCall: String, lastHeardTime: String, lastHeardDist: String) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, AprsWidget::class.java))
            // With no widget placed, push returns before it builds any views.
            if (ids.isEmpty()) return
            val v = views(context)
            v.setTextViewText(AppResources.id.widget_status, if (connected) "● Connected" else "○ Disconnected")
            // These are opaque ARGB colours, one for each state. toInt keeps the bit pattern as a
            // signed Int.
            v.setTextColor(AppResources.id.widget_status, if (connected) 0xFF66BB6A.toInt() else 0xFFEF5350.toInt())
            v.setTextViewText(AppResources.id.widget_callsign, callsign)
            // Coordinates appear only when both are non-null. Example: 51.50735, -0.12776 and
            // "IO91wm" give "51.5074, -0.1278  IO91wm". The format uses the default locale, so the
            // decimal separator can vary.
            v.setTextViewText(AppResources.id.widget_position,
                if (gpsLat != null && gpsLon != null) "%.4f, %.4f  %s".format(gpsLat, gpsLon, gridRef) else gridRef)
            v.setTextViewText(AppResources.id.widget_beacon, "Beacon: ${lastBeacon.ifEmpty { "—" }}")
            v.setTextViewText(AppResources.id.widget_count, "$stationCount stations")
            v.setTextViewText(AppResources.id.widget_msgs, "$unreadMsgs unread")
            v.setTextViewText(AppResources.id.widget_last_heard,
                if (lastHeardCall.isEmpty()) "" else "Last: $lastHeardCall $lastHeardTime $lastHeardDist".trim())
            manager.updateAppWidget(ids, v)
        }
    }
}
