/*
 * After a GPS fix is chosen as the filter centre, the action saves the updated settings through
 * the activity's view model and logs the coordinates. It then shows a toast on the UI thread with
 * the coordinates and their Maidenhead grid square.
 */
package com.zenvalin.aprsclient

import android.widget.Toast

import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.MaidenheadGrid

class ApplyGpsFilterAction(
    private val activity: MainActivity,
    private val updated: AppSettings,
    private val lat: Double, private val lon: Double
) : () -> Unit {
    override fun invoke() {
        activity.vm.saveSettings(updated)
        AppLogger.i("Settings", "Filter centre updated to GPS: $lat,$lon")
        activity.runOnUiThread { showFilterToast(lat, lon, activity) }
    }
}

fun showFilterToast(lat: Double, lon: Double, activity: MainActivity) {
    val grid = MaidenheadGrid.toGrid(lat, lon)
    Toast.makeText(
        activity,
        "Filter centre set to GPS: " +
                "${"%.4f".format(lat)}N ${"%.4f".format(lon)}E [$grid]",
        Toast.LENGTH_LONG
    ).show()
}
