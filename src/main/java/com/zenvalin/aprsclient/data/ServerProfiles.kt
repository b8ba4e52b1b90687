/*
 * Keeps server profiles as one Gson JSON string in the "n0call_aprs" shared preferences, and falls
 * back to a built-in list of four regional servers when nothing is stored or the stored text
 * cannot be parsed. add and delete each load the whole list, change it by name and save it all
 * back, so names act as unique keys.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ServerProfiles {
    /** Java bridge (FilterPredicate) for the removeIf test in add. */
    @JvmStatic fun matchesProfile(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)
    /** Java bridge (FilterPredicate) for the removeIf test in delete. */
    @JvmStatic fun matchesEntry(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)

    private const val PREF_KEY = "server_profiles"
    private val gson = Gson()

    // Default profiles
    private val defaultProfiles = listOf(
        ServerProfile("UK/EU (default)", "euro.aprs2.net", 14580, "", 0, "-1", 200, 0.0, 0.0),
        ServerProfile("North America",   "noam.aprs2.net", 14580, "", 0, "-1", 200, 0.0, 0.0),
        ServerProfile("South America",   "soam.aprs2.net", 14580, "", 0, "-1", 200, 0.0, 0.0),
        ServerProfile("Asia/Oceania",    "apan.aprs2.net", 14580, "", 0, "-1", 200, 0.0, 0.0)
    )

    fun load(ctx: Context): List<ServerProfile> {
        val prefs = ctx.getSharedPreferences("n0call_aprs", Context.MODE_PRIVATE)
        // With no stored value the shared default list is returned as is, so callers copy it
        // before changing it.
        val json = prefs.getString(PREF_KEY, null) ?: return defaultProfiles
        return try {
            val type = object : TypeToken<List<ServerProfile>>() {}.type
            // A null parse result and a parse exception both give the defaults.
            gson.fromJson<List<ServerProfile>>(json, type) ?: defaultProfiles
        } catch (e: Exception) {
            defaultProfiles
        }
    }

    fun save(ctx: Context, profiles: List<ServerProfile>) {
        val prefs = ctx.getSharedPreferences("n0call_aprs", Context.MODE_PRIVATE)
        // apply writes to disk in the background, but the next load already sees the new value.
        prefs.edit().putString(PREF_KEY, gson.toJson(profiles)).apply()
    }

    fun add(ctx: Context, profile: ServerProfile) {
        val list = load(ctx).toMutableList()
        // Removing the old entry and then appending moves a replaced profile to the end of the
        // list.
        list.removeIf { it.name == profile.name } // Overwrite if name matches
        list.add(profile)
        save(ctx, list)
    }

    fun delete(ctx: Context, name: String) {
        val list = load(ctx).toMutableList()
        // An unknown name changes nothing, yet the list is still saved, so the defaults get stored
        // if nothing was stored before.
        list.removeIf { it.name == name }
        save(ctx, list)
    }
}
