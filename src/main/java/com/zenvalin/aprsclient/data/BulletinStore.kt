/*
 * Keeps received bulletins in memory, newest first, and saves them to a JSON file in the app's
 * files directory. add drops an entry with the same id and sender, inserts at the front, trims to
 * 200 and runs every listener. loadFromFile appends saved entries in file order without clearing
 * the list. parse maps an inbound message's addressee to a Bulletin or null.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Singleton store for received bulletins.
 * Index 0 = newest. Max 200 messages.
 */
object BulletinStore {
    /** Java bridge (FilterPredicate) for the removeIf test in add. */
    @JvmStatic fun matchesFilter(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)

    /**
     * Copy-on-write, so loops over it see a fixed snapshot while add runs.
     */
    private val bulletins = CopyOnWriteArrayList<Bulletin>()

    /**
     * A copy, so callers cannot change the store through it.
     */
    val all: List<Bulletin> get() = bulletins.toList()

    val unreadCount: Int get() = bulletins.count { !it.isRead }

    /**
     * Run synchronously after add and clear; markAllRead does not call them.
     */
    val listeners = mutableListOf<() -> Unit>()

    /**
     * A resent bulletin replaces its earlier copy and moves to the front.
     */
    fun add(b: Bulletin) {
        // Remove duplicate: same id + fromCall
        bulletins.removeIf { it.id == b.id && it.fromCall == b.fromCall }
        bulletins.add(0, b)
        // Trim to 200
        if (bulletins.size > 200) bulletins.removeAt(bulletins.size - 1)
        listeners.forEach { it() }
    }
    fun saveToFile(ctx: Context) {
        // Any exception is caught and ignored.
        try {
            // Simple JSON serialization
            val sb = StringBuilder("[")
            for ((i, b) in bulletins.withIndex()) {
                if (i > 0) sb.append(",")
                // Backslashes are doubled and double quotes become apostrophes so the value cannot
                // end the JSON string early.
                val text = b.text
                    .replace("\\", "\\\\")
                    .replace("\"", "'")
                    .take(200)
                val from = b.fromCall.replace("\"", "")
                val subj = b.subject.replace("\"", "")
                sb.append("{\"id\":\"${b.id}\",\"from\":\"${from}\","                    + "\"type\":\"${b.type.name}\",\"subj\":\"${subj}\","                    + "\"text\":\"${text}\","                    + "\"time\":${b.time.epochSecond},"                    + "\"read\":${b.isRead}}")
            }
            sb.append("]")
            File(ctx.filesDir, "bulletin_store.json").writeText(sb.toString())
        } catch (_: Exception) {}
    }

    fun loadFromFile(ctx: Context) {
        try {
            val file = File(ctx.filesDir, "bulletin_store.json")
            if (!file.exists()) return
            val json = file.readText()
            // Parse simple JSON array of objects
            val idRx   = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"")
            val fromRx = Regex("\"from\"\\s*:\\s*\"([^\"]+)\"")
            val typeRx = Regex("\"type\"\\s*:\\s*\"([^\"]+)\"")
            val subjRx = Regex("\"subj\"\\s*:\\s*\"([^\"]+)\"")
            val textRx = Regex("\"text\"\\s*:\\s*\"([^\"]+)\"")
            val timeRx = Regex("\"time\"\\s*:\\s*(\\d+)")
            val readRx = Regex("\"read\"\\s*:\\s*(true|false)")
            // Each brace-free object is one entry; no id or sender skips it, a bad type becomes
            // BULLETIN, a missing subject uses the id and a missing time counts as now.
            val objRx  = Regex("\\{[^{}]+\\}")
            val now = Instant.now()
            // Entries older than 48 hours (172800 seconds) are not loaded.
            val cutoff = now.minusSeconds(48 * 3600)
            for (m in objRx.findAll(json)) {
                val bulletinJson = m.value
                val id    = idRx.find(bulletinJson)?.groupValues?.get(1) ?: continue
                val from  = fromRx.find(bulletinJson)?.groupValues?.get(1) ?: continue
                val type  = try { BulletinType.valueOf(typeRx.find(bulletinJson)?.groupValues?.get(1) ?: "") } catch (_: Exception) { BulletinType.BULLETIN }
                val subj  = subjRx.find(bulletinJson)?.groupValues?.get(1) ?: id
                val text  = textRx.find(bulletinJson)?.groupValues?.get(1) ?: ""
                val epoch = timeRx.find(bulletinJson)?.groupValues?.get(1)?.toLongOrNull()
                val time  = if (epoch != null) Instant.ofEpochSecond(epoch) else now
                if (time.isBefore(cutoff)) continue
                val isRead = readRx.find(bulletinJson)?.groupValues?.get(1) == "true"
                bulletins.add(Bulletin(id, from, type, subj, text, time, isRead))
            }
        } catch (_: Exception) {}
    }


    fun clear() { bulletins.clear(); listeners.forEach { it() } }

    fun markAllRead() { bulletins.forEach { it.isRead = true } }

    /** Parse an inbound message text for bulletin/NWS - returns a Bulletin if it matches, else null */
    fun parse(fromCall: String, addressee: String, text: String): Bulletin? {
        // Trimmed and upper-cased, so " bln6" is stored as BLN6.
        val addr = addressee.trim().uppercase()
        return when {
            addr.startsWith("BLN") -> {
                // Distinguish regular bulletin vs announcement
                val type = when {
                    // BLN6 has a digit after BLN and stays BULLETIN; BLNWX has a letter and
                    // becomes ANNOUNCEMENT.
                    addr.length > 3 && addr[3].isLetter() -> BulletinType.ANNOUNCEMENT
                    else -> BulletinType.BULLETIN
                }
                Bulletin(addr, fromCall, type, addr, text)
            }
            addr.startsWith("NWS") -> Bulletin(addr, fromCall, BulletinType.NWS, addr, text)
            else -> null
        }
    }
}
