package com.zenvalin.aprsclient.data

import android.content.Context
import android.webkit.WebResourceResponse
import com.zenvalin.aprsclient.AppLogger
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Offline tile cache for the Leaflet map WebView.
 *
 * HOW IT WORKS:
 *  - If a tile is already on disk it is served immediately (no network)
 *  - If not, it can be downloaded in a background thread and saved to disk
 *  - Subsequent requests for the same tile are served from disk
 *
 * Cache is stored in [Context.cacheDir]/map_tiles/ so Android can evict it
 * if storage is low. A soft limit of [MAX_MB] is checked before each download.
 *
 * NOTE: This is a simple URL-keyed file cache. Tiles are never deleted
 * until the cache reaches MAX_MB, at which point the oldest tiles are pruned
 * until the cache is at or below 75% of the limit.
 */
object TileCache {

    private const val TAG       = "TileCache"
    private const val MAX_MB    = 50L   // approx cache size limit
    private lateinit var cacheDir: File

    fun init(ctx: Context) {
        cacheDir = File(ctx.cacheDir, "map_tiles").also { it.mkdirs() }
    }

    /** Returns the cache file for a URL, whether or not it exists yet. */
    private fun tileFile(url: String): File {
        val safe = url.replace(Regex("[^a-zA-Z0-9._-]"), "_").trim()
        return File(cacheDir, safe)
    }

    /**
     * Given a tile URL string, return a WebResourceResponse served from disk.
     * Returns null if the tile is not cached or cannot be read.
     */
    fun getIfCached(url: String): WebResourceResponse? {
        // If init has not run, this counts as a cache miss instead of throwing on the lateinit
        // field.
        if (!::cacheDir.isInitialized) return null
        val file = tileFile(url)
        // A zero-length file counts as not cached.
        if (file.exists() && file.length() > 0) {
            return try {
                // The MIME type is guessed from the URL text, and anything unrecognised is served
                // as PNG.
                val mime = when {
                    url.contains(".png")  -> "image/png"
                    url.contains(".jpg") || url.contains(".jpeg") -> "image/jpeg"
                    else -> "image/png"
                }
                // The open stream is handed to the response and is not closed here.
                WebResourceResponse(mime, "UTF-8", FileInputStream(file))
            } catch (e: Exception) {
                AppLogger.w(TAG, "Cache read failed: ${e.message}")
                null
            }
        }
        return null
    }

    /** Download a tile in the background and save to disk. */
    fun cacheInBackground(url: String) {
        if (!::cacheDir.isInitialized) return
        val file = tileFile(url)
        // Only a finished file prevents a repeat. Requests that arrive while a download is still
        // running each start their own thread.
        if (file.exists()) return   // already cached
        val thread = Thread {
            try {
                // Pruning runs before the new tile is written, so the tile being fetched is never
                // among those deleted.
                pruneIfNeeded()
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8_000
                conn.readTimeout    = 10_000
                conn.setRequestProperty("User-Agent", "N0CALL-AprsClient/1.1 (Android)")
                // Only a 200 body is saved. Any other status leaves no file, so a later request
                // will try again.
                if (conn.responseCode == 200) {
                    // A failed read still closes the stream, which releases the connection.
                    val bytes = conn.inputStream.use { it.readBytes() }
                    conn.disconnect()
                    if (bytes.isNotEmpty()) {
                        // Written beside the tile and renamed into place, so getIfCached never
                        // serves a part-written file.
                        File.createTempFile("tile", ".part", cacheDir).apply { writeBytes(bytes); renameTo(file) }
                    }
                } else {
                    conn.disconnect()
                }
            } catch (_: Exception) {}
        }
        // Daemon threads do not keep the process alive while a download is pending.
        thread.isDaemon = true
        thread.start()
    }

    /** Returns true if the URL belongs to one of the known map tile hosts. */
    fun isTileUrl(url: String): Boolean =
        url.contains("tile.openstreetmap.org") ||
        url.contains("basemaps.cartocdn.com")  ||
        url.contains("basemap.nationalmap.gov") ||   // USGS Topo
        url.contains("server.arcgisonline.com") ||
        url.contains("tile.opentopomap.org")    ||
        url.contains("tiles.wmflabs.org")

    /** Total cache size in bytes. */
    fun sizeBytes(): Long {
        if (!::cacheDir.isInitialized) return 0
        return cacheDir.walkTopDown().sumOf { it.length() }
    }

    /** Total cache size in MB. */
    fun sizeMb(): Long {
        // Integer division truncates, so 1.5 MB reports as 1.
        return sizeBytes() / 1024 / 1024
    }

    fun clear() {
        if (::cacheDir.isInitialized) cacheDir.listFiles()?.forEach { it.delete() }
    }

    private fun pruneIfNeeded() {
        // 50 MB is 52,428,800 bytes, and pruning then targets 75% of that, 39,321,600 bytes.
        if (sizeBytes() < MAX_MB * 1024 * 1024) return
        val limit = (MAX_MB * 1024 * 1024 * 0.75).toLong()
        val files = cacheDir.listFiles()?.sortedBy { it.lastModified() }
        if (files != null) {
            // Delete oldest first until the cache is back under the limit
            for (f in files) {
                // The size is recomputed by walking the directory after every deletion.
                if (sizeBytes() <= limit) return
                f.delete()
            }
        }
        AppLogger.d(TAG, "Tile cache pruned to ${sizeMb()}MB")
    }
}
