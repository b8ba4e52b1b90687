/*
 * Saves geofences as a JSON list in the app's files directory and reports fences crossed between
 * two positions. Each load rereads the file, and each save overwrites it whole. Because check
 * calls load, it always sees the last save. Read or parse failures give an empty list, and write
 * failures are ignored.
 */
package com.zenvalin.aprsclient

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvalin.aprsclient.data.AprsParser
import java.io.File

object GeoFenceStore {

    private const val FILE = "geofences.json"
    private val gson = Gson()

    fun load(ctx: Context): List<GeoFence> {
        return try {
            val f = File(ctx.filesDir, FILE)
            if (!f.exists()) return emptyList()
            // Gson returns null for empty file text, so the elvis still yields an empty list.
            gson.fromJson(f.readText(), object : TypeToken<List<GeoFence>>() {}.type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    fun save(ctx: Context, fences: List<GeoFence>) {
        try { File(ctx.filesDir, FILE).writeText(gson.toJson(fences)) } catch (_: Exception) {}
    }

    /** Returns a list of triggered events: (fence, isEntry) */
    fun check(ctx: Context, callsign: String, lat: Double, lon: Double, prevLat: Double?, prevLon: Double?): List<Pair<GeoFence, Boolean>> {
        val triggered = mutableListOf<Pair<GeoFence, Boolean>>()
        for (fence in load(ctx)) {
            // This is a substring match, so a fence for "ZENVALIN" also matches "ZENVALIN-9".
            if (fence.callsign.isNotBlank() && !callsign.contains(fence.callsign)) continue
            // Using <= counts a point exactly on the radius as inside.
            val nowIn  = AprsParser.distanceKm(fence.lat, fence.lon, lat,     lon)     <= fence.radiusKm
            val prevIn = if (prevLat != null && prevLon != null)
                AprsParser.distanceKm(fence.lat, fence.lon, prevLat, prevLon) <= fence.radiusKm
            else continue   // no previous position: no transition to report
            // An entry needs outside-then-inside. For example, with radius 5 km, a previous
            // distance of 6.2 and a current distance of 4.8 add (fence, true); 4.8 then 6.2 adds
            // (fence, false) only if alertOnExit.
            if (!prevIn && nowIn && fence.alertOnEnter) triggered.add(fence to true)
            if (prevIn && !nowIn && fence.alertOnExit)  triggered.add(fence to false)
        }
        return triggered
    }
}
