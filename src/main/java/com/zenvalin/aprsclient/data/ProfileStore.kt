package com.zenvalin.aprsclient.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

// ── Callsign profiles ──────────────────────────────────────────────────────────

/** Utility for reading/writing callsign profiles to internal storage as JSON. */
object ProfileStore {
    private val gson = Gson()
    private const val FILE = "callsign_profiles.json"

    fun load(ctx: Context): List<CallsignProfile> {
        // Any read or parse failure gives an empty list, so a corrupt file reads as having no
        // profiles and the next save overwrites it.
        return try {
            val file = File(ctx.filesDir, FILE)
            if (!file.exists()) return emptyList()
            val type = object : TypeToken<List<CallsignProfile>>() {}.type
            gson.fromJson(file.readText(), type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    fun save(ctx: Context, profiles: List<CallsignProfile>) {
        try { File(ctx.filesDir, FILE).writeText(gson.toJson(profiles)) }
        catch (_: Exception) {}
    }

    fun add(ctx: Context, profile: CallsignProfile) {
        val current = load(ctx).toMutableList()
        // Names are unique, so adding an existing name replaces that profile and moves it to the
        // end.
        current.removeIf { it.name == profile.name }
        current.add(profile)
        save(ctx, current)
    }

    fun delete(ctx: Context, name: String) {
        save(ctx, load(ctx).filter { it.name != name })
    }
}
