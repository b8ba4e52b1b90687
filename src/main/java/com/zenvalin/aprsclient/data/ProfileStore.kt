/*
 * Keeps callsign profiles as one JSON array in the app's private files directory and converts
 * between a profile and AppSettings. load and save handle the whole list, and add and delete are
 * read-modify-write steps built on them, so every change rewrites the full file. A profile's name
 * is its key. toProfile snapshots settings under a name, and applyProfile copies a stored profile
 * back over settings, filling in defaults for missing or unrecognised values.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

// ── Callsign profiles ──────────────────────────────────────────────────────────

/** Utility for reading/writing callsign profiles to internal storage as JSON. */
object ProfileStore {
    /** Java bridge (FilterPredicate) for the removeIf test in add. */
    @JvmStatic fun matchesFilter(item: Any?, filter: (Any?) -> Boolean): Boolean = filter(item)

    private val gson = Gson()
    /**
     * Resolved against ctx.filesDir; renaming it hides profiles that were saved earlier from load.
     */
    private const val FILE = "callsign_profiles.json"

    /**
     * Yields an empty list instead of failing when the file is missing, unreadable or malformed,
     * and also when it is empty, since Gson returns null for empty input.
     */
    fun load(ctx: Context): List<CallsignProfile> {
        return try {
            val file = File(ctx.filesDir, FILE)
            if (!file.exists()) return emptyList()
            // The anonymous TypeToken subclass keeps the generic List<CallsignProfile> type, which
            // erasure would drop, so Gson builds CallsignProfile objects.
            val type = object : TypeToken<List<CallsignProfile>>() {}.type
            gson.fromJson(file.readText(), type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** Returns false when the file could not be written (disk full, I/O error). */
    fun save(ctx: Context, profiles: List<CallsignProfile>): Boolean {
        // writeText replaces the whole file; any exception is reported only through the false
        // return.
        try { File(ctx.filesDir, FILE).writeText(gson.toJson(profiles)); return true }
        catch (_: Exception) { return false }
    }

    /**
     * Because load turns an unreadable file into an empty list, adding to a damaged store saves a
     * file holding only this profile.
     */
    fun add(ctx: Context, profile: CallsignProfile): Boolean {
        val current = load(ctx).toMutableList()
        // Same-named entries are dropped before appending, so a replaced profile moves to the end:
        // with [A, B], adding a new A gives [B, A].
        current.removeIf { it.name == profile.name }
        current.add(profile)
        return save(ctx, current)
    }

    fun delete(ctx: Context, name: String) {
        // The save result is discarded, so a failed delete is silent; an unknown name rewrites the
        // list unchanged.
        save(ctx, load(ctx).filter { it.name != name })
    }
}

/** Extension: apply a profile's saved fields on top of current settings */
fun AppSettings.applyProfile(p: CallsignProfile): AppSettings {
    // Only range and center come from the profile; the other filter fields keep their current
    // values.
    val savedFilter = filter.copy(rangeKm = p.filterRangeKm, centerLat = p.filterCenterLat, centerLon = p.filterCenterLon)
    // Null strings fall back to fixed defaults, and a name that valueOf rejects also falls back,
    // e.g. a theme that is no AppTheme constant gives DARK. Fields that toProfile saves but this
    // call does not set, such as followGps, statusText, keepPacketCount, igateCallsign and
    // igateMessage, keep their current values.
    return copy(
        myCallsign              = p.callsign ?: "N0CALL",
        ssid                    = p.ssid,
        passcode                = p.passcode ?: "",
        server                  = p.server ?: "euro.aprs2.net",
        port                    = p.port,
        filter                  = savedFilter,
        connectOnStart          = p.connectOnStart,
        msgFilterOnly           = p.msgFilterOnly,
        beaconIntervalSecs      = p.beaconIntervalSecs,
        beaconSymbol            = p.beaconSymbol ?: ">",
        beaconSymbolTable       = p.beaconSymbolTable ?: "/",
        beaconComment           = p.beaconComment ?: "",
        rfBeaconPath            = p.rfBeaconPath ?: "WIDE1-1,WIDE2-1",
        smartBeaconing          = p.smartBeaconing,
        beaconUseGps            = p.beaconUseGps,
        includeBatteryInBeacon  = p.includeBatteryInBeacon,
        nogatePath              = p.nogatePath,
        filterUseGps            = p.filterUseGps,
        txIgateEnabled          = p.txIgateEnabled,
        txIgateHeardWindowMins  = p.txIgateHeardWindowMins,
        txIgateMessages         = p.txIgateMessages,
        txIgatePositions        = p.txIgatePositions,
        igateEnabled            = p.igateEnabled,
        distanceUnit            = try { DistanceUnit.valueOf(p.distanceUnit) } catch (e: Exception) { DistanceUnit.KM },
        tempUnit                = try { TempUnit.valueOf(p.tempUnit) } catch (e: Exception) { TempUnit.CELSIUS },
        theme                   = try { AppTheme.valueOf(p.theme) } catch (e: Exception) { AppTheme.DARK },
        wxAlertWindMph          = p.wxAlertWindMph,
        wxAlertTempLowF         = p.wxAlertTempLowF,
        bulletinAlertKeywords   = p.bulletinAlertKeywords ?: "SEVERE,TORNADO,FLOOD,HURRICANE,TSUNAMI,EARTHQUAKE,FIRE,EMERGENCY",
        streamRecording         = p.streamRecording,
        includeAltitude         = p.includeAltitude,
        customFilterExtra       = p.customFilterExtra ?: "",
        beaconOnConnect         = p.beaconOnConnect,
        autoClearHours          = p.autoClearHours,
        kissTncHost             = p.kissTncHost ?: "",
        kissTncPort             = p.kissTncPort,
        btTncMac                = p.btTncMac ?: "",
        btTncKissMode           = p.btTncKissMode,
        bleTncMac               = p.bleTncMac ?: "",
        agwHost                 = p.agwHost ?: "",
        agwPort                 = p.agwPort,
    )
}

/** Extension: snapshot current settings as a profile */
fun AppSettings.toProfile(name: String): CallsignProfile = CallsignProfile(
    name = name,
    callsign = myCallsign,
    ssid = ssid,
    passcode = passcode,
    server = server,
    port = port,
    connectOnStart = connectOnStart,
    msgFilterOnly = msgFilterOnly,
    beaconIntervalSecs = beaconIntervalSecs,
    beaconSymbol = beaconSymbol,
    beaconSymbolTable = beaconSymbolTable,
    beaconComment = beaconComment,
    rfBeaconPath = rfBeaconPath,
    smartBeaconing = smartBeaconing,
    beaconUseGps = beaconUseGps,
    includeBatteryInBeacon = includeBatteryInBeacon,
    nogatePath = nogatePath,
    filterRangeKm = filter.rangeKm,
    filterCenterLat = filter.centerLat,
    filterCenterLon = filter.centerLon,
    filterUseGps = filterUseGps,
    txIgateEnabled = txIgateEnabled,
    txIgateHeardWindowMins = txIgateHeardWindowMins,
    txIgateMessages = txIgateMessages,
    txIgatePositions = txIgatePositions,
    igateEnabled = igateEnabled,
    distanceUnit = distanceUnit.name,
    tempUnit = tempUnit.name,
    theme = theme.name,
    wxAlertWindMph = wxAlertWindMph,
    wxAlertTempLowF = wxAlertTempLowF,
    bulletinAlertKeywords = bulletinAlertKeywords,
    streamRecording = streamRecording,
    includeAltitude = includeAltitude,
    customFilterExtra = customFilterExtra,
    beaconOnConnect = beaconOnConnect,
    autoClearHours = autoClearHours,
    followGps = followGps,
    statusText = statusText,
    keepPacketCount = keepPacketCount,
    audioAlertOnMessage = audioAlertOnMessage,
    autoBeaconOnMessage = autoBeaconOnMessage,
    symbolBySsid = symbolBySsid,
    autoReconnectOnNetworkChange = autoReconnectOnNetworkChange,
    igateCallsign = igateCallsign,
    igateMessage = igateMessage,
    kissTncHost = kissTncHost,
    kissTncPort = kissTncPort,
    btTncMac = btTncMac,
    btTncKissMode = btTncKissMode,
    bleTncMac = bleTncMac,
    agwHost = agwHost,
    agwPort = agwPort,
)
