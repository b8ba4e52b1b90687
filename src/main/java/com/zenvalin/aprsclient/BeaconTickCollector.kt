/*
 * Handles the periodic beacon ticks. Each positive tick reads the current settings and then takes
 * one of two paths. It either asks the activity for a GPS fix, or it sends the filter centre as a
 * fixed position through the view model. On the fixed path it also records that position and the
 * send time on the activity. showBeaconToast then shows the result as a toast, a widget refresh
 * and an own-beacon marker on the map.
 */
package com.zenvalin.aprsclient

import android.widget.Toast
import com.zenvalin.aprsclient.data.AprsFilter
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

// Send a GPS or fixed QTH beacon when the beacon ticker fires.
class BeaconTickCollector(private val activity: MainActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Ticks of zero or below send nothing, so a tick valued 0 never beacons.
        if (value <= 0) return
        val settings = getSettingsValue(activity)
        if (settings.beaconUseGps) {
            AppLogger.d("Beacon", "Beacon tick — getting GPS fix")
            activity.sendGpsPosition()
        } else {
            AppLogger.d("Beacon", "Beacon tick — sending fixed QTH position")
            val f = settings.filter
            activity.vm.sendPosition(f.centerLat, f.centerLon, settings.beaconComment)
            // These are stored so other parts of the activity can see the last sent position and
            // time, as with a GPS beacon.
            activity.lastKnownLat  = f.centerLat
            activity.lastKnownLon  = f.centerLon
            activity.lastBeaconTime = widgetTimeFmt.format(Instant.now())
            activity.runOnUiThread(AprsFilterActionRunnable(activity, f, 0))
        }
    }

    companion object {
        fun showBeaconToast(activity: MainActivity, f: AprsFilter) {
            Toast.makeText(
                activity,
                "📍 QTH beacon sent: ${"%.5f".format(f.centerLat)}N ${"%.5f".format(f.centerLon)}E",
                Toast.LENGTH_SHORT
            ).show()
            activity.updateWidget(true)
            activity.webView.evaluateJavascript(
                "addOwnBeacon(${f.centerLat},${f.centerLon});", null
            )
        }
    }
}
