/*
 * One-shot location listener: on the first fix it unregisters itself from the LocationManager,
 * then passes that fix's latitude and longitude with the settings to MainActivity.applyGpsFilter.
 */
package com.zenvalin.aprsclient

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.zenvalin.aprsclient.data.AppSettings

class GpsFilterListener(
    private val lm: LocationManager,
    private val activity: MainActivity,
    private val settings: AppSettings,
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        // A failure to unregister is swallowed, so the filter is still applied.
        try { lm.removeUpdates(this) } catch (_: Exception) {}
        activity.applyGpsFilter(settings, loc.latitude, loc.longitude)
    }
    @Deprecated("Deprecated")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
