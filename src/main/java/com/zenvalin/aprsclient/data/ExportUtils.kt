/*
 * Writes packets that carry a position into a KML or CSV file in app storage, and wraps such a
 * file in a send intent. Each export overwrites the same fixed file name and returns that File, or
 * null if anything throws. The usual flow is to export first, then pass the returned file to share
 * with a matching MIME type.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Utility to export heard APRS stations to KML or CSV files and to share them.
 */
object ExportUtils {

    /**
     * withZone supplies the zone needed to render an instant as device-local wall-clock time.
     */
    private val dtFmt = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault())

    fun exportKml(ctx: Context, packets: List<AprsPacket>): File? {
        return try {
            // Prefer the external files dir, falling back to internal storage
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val f = File(dir, "n0call_stations.kml")

            val sb = StringBuilder()
            sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            sb.appendLine("""<kml xmlns="http://www.opengis.net/kml/2.2">""")
            sb.appendLine("<Document>")
            sb.appendLine("<name>N0CALL APRS Stations</name>")

            // Packets without a position are skipped, so an empty list still yields a valid, empty
            // Document.
            packets.filter { it.position != null }.forEach { pkt ->
                val pos = pkt.position!!
                val desc = buildString {
                    append("From: ${pkt.fromCall}\n")
                    append("Time: ${dtFmt.format(pkt.timestamp)}\n")
                    append("Comment: ${pkt.comment}\n")
                    // A weather line is added only when both the weather block and that field are
                    // non-null.
                    pkt.weather?.tempF?.let { append("Temp: ${it}F\n") }
                    pkt.weather?.windSpeedMph?.let { append("Wind: ${it}mph\n") }
                }
                sb.appendLine("  <Placemark>")
                sb.appendLine("    <name>${pkt.fromCall}</name>")
                // Escape & and < for the KML description text
                val descHtml = desc.replace("&", "&amp;").replace("<", "&lt;")
                sb.appendLine("    <description>$descHtml</description>")
                // KML lists longitude before latitude, and altitude is always written as 0.
                sb.appendLine("    <Point><coordinates>${pos.lon},${pos.lat},0</coordinates></Point>")
                sb.appendLine("  </Placemark>")
            }

            sb.appendLine("</Document></kml>")
            f.writeText(sb.toString())
            f
        } catch (e: Exception) { null }
    }

    fun exportStationsCsv(ctx: Context, packets: List<AprsPacket>): File? {
        return try {
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val f = File(dir, "n0call_stations.csv")
            val sb = StringBuilder()
            sb.appendLine("Callsign,Time,Latitude,Longitude,Distance_km,Comment,Symbol,Weather")
            // Distances are measured from this fixed point, given as latitude then longitude.
            val home = 53.149509 to -0.993953
            packets.filter { it.position != null }.forEach { pkt ->
                val pos = pkt.position!!
                val dist = AprsParser.distanceKm(home.first, home.second, pos.lat, pos.lon)
                val time = dtFmt.format(pkt.timestamp)
                val wx = pkt.weather?.let { "T:${it.tempF}F W:${it.windSpeedMph}mph" } ?: ""
                // Locale.ROOT keeps a dot as the decimal mark, so 12.36 prints as 12.4. Commas in
                // the comment become semicolons so they do not split the row into extra columns. A
                // missing symbol writes a blank.
                sb.appendLine("${pkt.fromCall},$time,${pos.lat},${pos.lon}," +
                    "${"%.1f".format(Locale.ROOT, dist)},${pkt.comment.replace(",",";")},${pkt.symbol?.code ?: ' '},$wx")
            }
            f.writeText(sb.toString())
            f
        } catch (e: Exception) { null }
    }

    fun share(ctx: Context, file: File, mime: String, subject: String): Intent {
        // The authority must match a FileProvider declared as the package name plus .fileprovider.
        val uri = FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", file
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // Without this flag the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
