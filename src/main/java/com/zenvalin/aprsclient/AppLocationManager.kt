package com.zenvalin.aprsclient

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * AppLocationManager — centralises all location requests.
 *
 * Priority order:
 *  1. Cached last-known location (returned immediately if less than 60 seconds old)
 *  2. Google Play Location Services FusedLocationProviderClient
 *  3. Android LocationManager GPS/Network fallback (when the Play Services client is unavailable)
 *
 * startPassiveUpdates() — listens for passive location fixes.
 * getLocation()         — one-shot fix, returns cached value immediately if recent enough.
 */
object AppLocationManager {

    private const val TAG = "AppLocation"

    private var fusedClient: FusedLocationProviderClient? = null
    // Keep the active passive callback reference so we can remove it cleanly
    private var passiveCallback: LocationCallback? = null

    // Last known good fix
    @Volatile private var lastFix: Location? = null
    val lastLocation: Location? get() = lastFix

    /**
     * Start passive location updates.
     * Requests a fix every 30 seconds or when moved 5+ metres, at passive priority.
     */
    @SuppressLint("MissingPermission")
    fun startPassiveUpdates(ctx: Context) {
        // Any failure, such as Play Services being unavailable, is logged and passive updates are
        // simply not started.
        try {
            val client = LocationServices.getFusedLocationProviderClient(ctx)
            fusedClient = client

            // Passive priority only delivers fixes computed for other requesters, so the 30 s
            // interval is a target, not a guarantee.
            val request = LocationRequest.Builder(30_000L)
                .setPriority(Priority.PRIORITY_PASSIVE)
                .setMinUpdateDistanceMeters(5f)   // only update if moved 5m
                .build()

            val cb = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // A result without a location leaves lastFix unchanged.
                    val loc = result.lastLocation ?: return
                    lastFix = loc
                    AppLogger.d(TAG, "Passive fix: ${loc.latitude},${loc.longitude} acc=${loc.accuracy}m")
                }
            }
            // Kept so stopPassiveUpdates can unregister exactly this callback.
            passiveCallback = cb
            // Callbacks arrive on the main thread while getLocation reads lastFix from coroutines,
            // hence the @Volatile field.
            client.requestLocationUpdates(request, cb, Looper.getMainLooper())

            // Also grab the last known fix so we have something right away
            client.lastLocation.addOnSuccessListener { loc: Location? ->
                loc?.let {
                    lastFix = it
                    AppLogger.d(TAG, "Initial fix: ${it.latitude},${it.longitude}")
                }
            }

            AppLogger.i(TAG, "Passive location updates started")
        } catch (e: Exception) {
            AppLogger.w(TAG, "FusedLocation unavailable: ${e.message}")
        }
    }

    fun stopPassiveUpdates() {
        try {
            // Errors on removal are ignored; both references are cleared regardless.
            passiveCallback?.let { fusedClient?.removeLocationUpdates(it) }
        } catch (_: Exception) {}
        passiveCallback = null
        fusedClient = null
    }

    /**
     * Returns a Location as soon as possible.
     * Uses cached fix if < 60 seconds old, otherwise waits for a new fix up to [timeoutMs].
     * Returns null if no fix arrives in time.
     */
    @SuppressLint("MissingPermission")
    suspend fun getLocation(ctx: Context, timeoutMs: Long = 10_000): Location? {
        // 1. Return cached fix immediately if fresh enough (< 60s)
        val cached = lastFix
        // Location.time is wall-clock UTC milliseconds, so it is compared with currentTimeMillis;
        // a fix 59_999 ms old is returned, one 60_000 ms old is not.
        if (cached != null && System.currentTimeMillis() - cached.time < 60_000) {
            AppLogger.d(TAG, "Using cached fix (${(System.currentTimeMillis()-cached.time)/1000}s old)")
            return cached
        }

        // 2. Try Google Play Location Services
        val client = fusedClient ?: try {
            LocationServices.getFusedLocationProviderClient(ctx).also { fusedClient = it }
        } catch (_: Exception) { null }

        // Once a fused client exists its result is returned, null on timeout included; the
        // LocationManager path runs only when no client could be obtained.
        if (client != null) {
            return withTimeoutOrNull(timeoutMs) {
                // On timeout withTimeoutOrNull cancels this suspension, which runs
                // invokeOnCancellation and removes the one-shot callback.
                suspendCancellableCoroutine<Location?> { cont ->
                    val request = LocationRequest.Builder(1000L)
                        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                        .setMaxUpdates(1)
                        .build()
                    // Use a one-shot callback (same interface works for one-shot too)
                    val cb = object : LocationCallback() {
                        override fun onLocationResult(result: LocationResult) {
                            val loc = result.lastLocation ?: return
                            lastFix = loc
                            // The callback can fire after timeout or a previous resume, and
                            // resuming twice throws, so only an active continuation is resumed.
                            if (cont.isActive) cont.resume(loc)
                        }
                    }
                    try {
                        client.requestLocationUpdates(request, cb, Looper.getMainLooper())
                        cont.invokeOnCancellation { client.removeLocationUpdates(cb) }
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "FusedLocation request failed: ${e.message}")
                        // Resuming with null ends the wait now instead of after the full timeout.
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }

        // 3. Fall back to Android LocationManager GPS/Network
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Location?> { cont ->
                val lm = ctx.getSystemService(android.location.LocationManager::class.java)
                // GPS is preferred; network is tried only when GPS is disabled.
                val provider = when {
                    lm?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true ->
                        android.location.LocationManager.GPS_PROVIDER
                    lm?.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) == true ->
                        android.location.LocationManager.NETWORK_PROVIDER
                    else -> null
                }
                if (provider == null || lm == null) {
                    // No listener is registered here, so returning straight after resume leaves
                    // nothing to clean up.
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                val listener = object : android.location.LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        lastFix = loc
                        if (cont.isActive) cont.resume(loc)
                    }
                }
                try {
                    @Suppress("DEPRECATION")
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                    // On timeout the single update is still pending: it is removed as on the fused path.
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                } catch (e: Exception) {
                    cont.resume(null)
                }
            }
        }
    }
}
