package com.zenvalin.aprsclient.data

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.time.Instant

/**
 * Persists APRS messages to a JSON file so they survive app restarts.
 * Only stores messages where isOwn OR forMe is true (no third-party traffic).
 * Stores a maximum of [MAX] messages total.
 */
object MessageStore {

    private const val FILE = "message_store.json"
    private const val MAX  = 500
    // Instants are stored as epoch seconds
    private val gson = GsonBuilder()
        .registerTypeAdapter(Instant::class.java, JsonSerializer<Instant> { src, type, c -> serializeInstant(src, type, c) })
        .registerTypeAdapter(Instant::class.java, JsonDeserializer<Instant> { json, type, c -> deserializeInstant(json, type, c) })
        .create()

    @JvmStatic fun serializeInstant(src: Instant, type: Type, ctx: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.epochSecond)

    @JvmStatic fun deserializeInstant(json: JsonElement, type: Type, ctx: JsonDeserializationContext): Instant =
        Instant.ofEpochSecond(json.asLong)

    fun load(ctx: Context): List<AprsMessage> {
        return try {
            val f = File(ctx.filesDir, FILE)
            // A missing file means no history yet, not an error.
            if (!f.exists()) return emptyList()
            val type: Type = object : TypeToken<List<AprsMessage>>() {}.type
            // Gson returns null for empty file text, which is mapped to an empty list. Any read or
            // parse failure also yields an empty list.
            gson.fromJson<List<AprsMessage>>(f.readText(), type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    fun save(ctx: Context, messages: List<AprsMessage>) {
        try {
            // Only persist messages sent by us (isOwn) or flagged forMe
            val subset = messages
                .filter { it.isOwn || it.forMe }
                .takeLast(MAX)
            // The whole file is rewritten on each save, and errors are ignored.
            File(ctx.filesDir, FILE).writeText(gson.toJson(subset))
        } catch (_: Exception) {}
    }

    /** Wipe the stored file. */
    fun clear(ctx: Context) {
        File(ctx.filesDir, FILE).delete()
    }

    /** Remove a single message by id and re-save. */
    fun deleteMessage(ctx: Context, id: String, messages: List<AprsMessage>): List<AprsMessage> {
        // The returned list still holds any third-party messages the caller had, even though those
        // are not persisted.
        val updated = messages.filter { it.id != id }
        save(ctx, updated)
        return updated
    }

    /** Remove all messages to / from a callsign and re-save. */
    fun deleteThread(ctx: Context, callsign: String, messages: List<AprsMessage>): List<AprsMessage> {
        // Matching ignores case and surrounding whitespace, on both the sender and the recipient.
        val cs = callsign.trim().uppercase()
        val updated = messages.filter {
            it.fromCall.trim().uppercase() != cs && it.toCall.trim().uppercase() != cs
        }
        save(ctx, updated)
        return updated
    }
}
