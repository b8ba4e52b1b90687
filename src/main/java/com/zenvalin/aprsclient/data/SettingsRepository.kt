/*
 * Turns the app's preferences store into a stream of typed AppSettings objects and writes such
 * objects back. Reading goes through settingsFlow, which maps each stored snapshot to an
 * AppSettings and fills a built-in default for any absent key. Writing goes through saveSettings,
 * which puts each field back under its key in one edit. Both sides share Context.dataStore and the
 * PrefsKeys set, so a key renamed or retyped on one side must change on the other. Each key the
 * flow reads is also written, so saving then reading returns the same values, apart from the
 * coordinate and list cases noted below.
 */
package com.zenvalin.aprsclient.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException

/** The app's preferences DataStore, kept in files/datastore/settings.preferences_pb. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds only the Context. The DataStore comes from the top-level preferencesDataStore delegate,
 * which keeps one store per process for the name "settings", so repositories built from any
 * Context of the app share that store.
 */
class SettingsRepository(private val context: Context) {

    // A cold flow. Each collector first gets the current snapshot, then a fresh AppSettings every
    // time any key in the store changes, even keys unrelated to the fields that collector uses.
    val settingsFlow: Flow<AppSettings> = context.dataStore.data
        // An unreadable store yields defaults; other errors propagate
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs ->
            val buddyRaw = prefs[PrefsKeys.BUDDY_LIST] ?: ""
            // Defaults apply key by key. A store that holds only MY_CALLSIGN still yields a
            // complete object, with every other field at the default written after its elvis
            // operator.
            AppSettings(
                myCallsign = prefs[PrefsKeys.MY_CALLSIGN] ?: "N0CALL",
                ssid = prefs[PrefsKeys.SSID] ?: 0,
                passcode = prefs[PrefsKeys.PASSCODE] ?: "-1",
                server = prefs[PrefsKeys.SERVER] ?: "euro.aprs2.net",
                port = prefs[PrefsKeys.PORT] ?: 14580,
                filter = AprsFilter(
                    rangeKm = prefs[PrefsKeys.RANGE_KM] ?: 200,
                    centerLat = (prefs[PrefsKeys.CENTER_LAT] ?: 53.14951f).toDouble(),
                    centerLon = (prefs[PrefsKeys.CENTER_LON] ?: -0.993953f).toDouble(),
                    callsign = prefs[PrefsKeys.CALLSIGN_FILTER] ?: "",
                    buddyList = if (buddyRaw.isBlank()) emptyList()
                                else buddyRaw.split(",").map { it.trim() }
                ),
                keepPacketCount = prefs[PrefsKeys.KEEP_PACKETS] ?: 500,
                connectOnStart = prefs[PrefsKeys.CONNECT_START] ?: false,
                msgFilterOnly = prefs[PrefsKeys.MSG_FILTER_ONLY] ?: false,
                streamRecording = prefs[PrefsKeys.STREAM_RECORDING] ?: false,
                includeAltitude = prefs[PrefsKeys.INCLUDE_ALTITUDE] ?: false,
                beaconOnConnect = prefs[PrefsKeys.BEACON_ON_CONNECT] ?: false,
                autoClearHours = prefs[PrefsKeys.AUTO_CLEAR_HOURS] ?: 0,
                customFilterExtra = prefs[PrefsKeys.CUSTOM_FILTER_EXTRA] ?: "",
                activeProfile = prefs[PrefsKeys.ACTIVE_PROFILE] ?: "",
                wxAlertWindMph = prefs[PrefsKeys.WX_ALERT_WIND_MPH] ?: 0,
                wxAlertTempLowF = prefs[PrefsKeys.WX_ALERT_TEMP_LOW_F] ?: -999,
                distanceUnit = runCatching {
                    // valueOf throws for a stored name that matches no constant, for example after
                    // a constant is renamed. runCatching turns that into the default instead of
                    // ending the whole flow with an exception, and the same holds for the two enum
                    // lookups below.
                    DistanceUnit.valueOf(prefs[PrefsKeys.DISTANCE_UNIT] ?: "KM")
                }.getOrDefault(DistanceUnit.KM),
                tempUnit = runCatching {
                    TempUnit.valueOf(prefs[PrefsKeys.TEMP_UNIT] ?: "CELSIUS")
                }.getOrDefault(TempUnit.CELSIUS),
                theme = runCatching {
                    AppTheme.valueOf(prefs[PrefsKeys.THEME] ?: "DARK")
                }.getOrDefault(AppTheme.DARK),
                beaconIntervalSecs = prefs[PrefsKeys.BEACON_INTERVAL] ?: 0,
                beaconComment = prefs[PrefsKeys.BEACON_COMMENT] ?: "N0CALL APRS Client",
                beaconSymbol = prefs[PrefsKeys.BEACON_SYMBOL] ?: ">",
                beaconSymbolTable = prefs[PrefsKeys.BEACON_SYM_TBL] ?: "/",
                smartBeaconing = prefs[PrefsKeys.SMART_BEACONING] ?: false,
                statusText = prefs[PrefsKeys.STATUS_TEXT] ?: "",
                followGps = prefs[PrefsKeys.FOLLOW_GPS] ?: false,
                beaconUseGps = prefs[PrefsKeys.BEACON_USE_GPS] ?: true,
                filterUseGps = prefs[PrefsKeys.FILTER_USE_GPS] ?: false,
                nogatePath = prefs[PrefsKeys.NOGATE_PATH] ?: false,
                rfBeaconPath = prefs[PrefsKeys.RF_BEACON_PATH] ?: "WIDE1-1,WIDE2-1",
                igateEnabled = prefs[PrefsKeys.IGATE_ENABLED] ?: false,
                igateCallsign = prefs[PrefsKeys.IGATE_CALLSIGN] ?: "",
                igateMessage = prefs[PrefsKeys.IGATE_MESSAGE] ?: "N0CALL APRS RX iGate",
                includeBatteryInBeacon = prefs[PrefsKeys.BATTERY_BEACON] ?: false,
                autoReconnectOnNetworkChange = prefs[PrefsKeys.AUTO_RECONNECT] ?: true,
                symbolBySsid = prefs[PrefsKeys.SYMBOL_BY_SSID] ?: false,
                bulletinAlertKeywords = prefs[PrefsKeys.BULLETIN_ALERT_WORDS]
                    ?: "SEVERE,TORNADO,FLOOD,HURRICANE,TSUNAMI,EARTHQUAKE,FIRE,EMERGENCY",
                audioAlertOnMessage = prefs[PrefsKeys.AUDIO_ALERT_MSG] ?: false,
                txIgateEnabled = prefs[PrefsKeys.TX_IGATE_ENABLED] ?: false,
                txIgateHeardWindowMins = prefs[PrefsKeys.TX_IGATE_HEARD_MINS] ?: 30,
                txIgateMessages = prefs[PrefsKeys.TX_IGATE_MESSAGES] ?: true,
                txIgatePositions = prefs[PrefsKeys.TX_IGATE_POSITIONS] ?: false,
                autoBeaconOnMessage = prefs[PrefsKeys.AUTO_BEACON_ON_MSG] ?: false,
                kissTncHost = prefs[PrefsKeys.KISS_TNC_HOST] ?: "",
                kissTncPort = prefs[PrefsKeys.KISS_TNC_PORT] ?: 8001,
                btTncMac = prefs[PrefsKeys.BT_TNC_MAC] ?: "",
                btTncKissMode = prefs[PrefsKeys.BT_TNC_KISS] ?: true,
                bleTncMac = prefs[PrefsKeys.BLE_TNC_MAC] ?: "",
                agwHost = prefs[PrefsKeys.AGW_HOST] ?: "",
                agwPort = prefs[PrefsKeys.AGW_PORT] ?: 8000,
            )
        }

    // Must be called from a coroutine. It suspends until the edit is persisted, and settingsFlow
    // then emits the saved values. An IOException from the write reaches the caller, unlike on the
    // read side, where it is replaced by defaults.
    suspend fun saveSettings(s: AppSettings) {
        // The lambda runs as one atomic read-modify-write, so collectors never see a mix of old
        // and new fields. Keys not assigned here keep their stored values.
        context.dataStore.edit { p ->
            p[PrefsKeys.MY_CALLSIGN] = s.myCallsign
            p[PrefsKeys.SSID] = s.ssid
            p[PrefsKeys.PASSCODE] = s.passcode
            p[PrefsKeys.SERVER] = s.server
            p[PrefsKeys.PORT] = s.port
            p[PrefsKeys.RANGE_KM] = s.filter.rangeKm
            // Coordinates are stored as Float. A Double such as 53.149512345 comes back as about
            // 53.14951, roughly seven significant digits. Once a value is representable as a
            // Float, later saves do not change it further.
            p[PrefsKeys.CENTER_LAT] = s.filter.centerLat.toFloat()
            p[PrefsKeys.CENTER_LON] = s.filter.centerLon.toFloat()
            p[PrefsKeys.CALLSIGN_FILTER] = s.filter.callsign
            // Entries are joined with bare commas and read back with split and trim, so ["A", "B"]
            // is stored as "A,B" and read as ["A", "B"]. An empty list stores "" and reads back
            // empty because of the isBlank check. An entry containing a comma reads back as two
            // entries.
            p[PrefsKeys.BUDDY_LIST] = s.filter.buddyList.joinToString(",")
            p[PrefsKeys.KEEP_PACKETS] = s.keepPacketCount
            p[PrefsKeys.CONNECT_START] = s.connectOnStart
            p[PrefsKeys.MSG_FILTER_ONLY] = s.msgFilterOnly
            p[PrefsKeys.STREAM_RECORDING] = s.streamRecording
            p[PrefsKeys.INCLUDE_ALTITUDE] = s.includeAltitude
            p[PrefsKeys.BEACON_ON_CONNECT] = s.beaconOnConnect
            p[PrefsKeys.AUTO_CLEAR_HOURS] = s.autoClearHours
            p[PrefsKeys.CUSTOM_FILTER_EXTRA] = s.customFilterExtra
            // These keys are written in a different order from the one settingsFlow reads them in.
            // The order has no effect, because all assignments land in the same edit.
            p[PrefsKeys.KISS_TNC_HOST] = s.kissTncHost
            p[PrefsKeys.KISS_TNC_PORT] = s.kissTncPort
            p[PrefsKeys.BT_TNC_MAC] = s.btTncMac
            p[PrefsKeys.BT_TNC_KISS] = s.btTncKissMode
            p[PrefsKeys.BLE_TNC_MAC] = s.bleTncMac
            p[PrefsKeys.AGW_HOST] = s.agwHost
            p[PrefsKeys.AGW_PORT] = s.agwPort
            p[PrefsKeys.ACTIVE_PROFILE] = s.activeProfile
            p[PrefsKeys.WX_ALERT_WIND_MPH] = s.wxAlertWindMph
            p[PrefsKeys.WX_ALERT_TEMP_LOW_F] = s.wxAlertTempLowF
            // Enums are stored by name to match the valueOf lookup on the read side. Renaming a
            // constant therefore makes its old stored value fall back to the default.
            p[PrefsKeys.DISTANCE_UNIT] = s.distanceUnit.name
            p[PrefsKeys.TEMP_UNIT] = s.tempUnit.name
            p[PrefsKeys.THEME] = s.theme.name
            p[PrefsKeys.BEACON_INTERVAL] = s.beaconIntervalSecs
            p[PrefsKeys.BEACON_COMMENT] = s.beaconComment
            p[PrefsKeys.BEACON_SYMBOL] = s.beaconSymbol
            p[PrefsKeys.BEACON_SYM_TBL] = s.beaconSymbolTable
            p[PrefsKeys.SMART_BEACONING] = s.smartBeaconing
            p[PrefsKeys.STATUS_TEXT] = s.statusText
            p[PrefsKeys.FOLLOW_GPS] = s.followGps
            p[PrefsKeys.BEACON_USE_GPS] = s.beaconUseGps
            p[PrefsKeys.FILTER_USE_GPS] = s.filterUseGps
            p[PrefsKeys.NOGATE_PATH] = s.nogatePath
            p[PrefsKeys.RF_BEACON_PATH] = s.rfBeaconPath
            p[PrefsKeys.IGATE_ENABLED] = s.igateEnabled
            p[PrefsKeys.IGATE_CALLSIGN] = s.igateCallsign
            p[PrefsKeys.IGATE_MESSAGE] = s.igateMessage
            p[PrefsKeys.BATTERY_BEACON] = s.includeBatteryInBeacon
            p[PrefsKeys.AUTO_RECONNECT] = s.autoReconnectOnNetworkChange
            p[PrefsKeys.SYMBOL_BY_SSID] = s.symbolBySsid
            p[PrefsKeys.BULLETIN_ALERT_WORDS] = s.bulletinAlertKeywords
            p[PrefsKeys.AUDIO_ALERT_MSG] = s.audioAlertOnMessage
            p[PrefsKeys.TX_IGATE_ENABLED] = s.txIgateEnabled
            p[PrefsKeys.TX_IGATE_HEARD_MINS] = s.txIgateHeardWindowMins
            p[PrefsKeys.TX_IGATE_MESSAGES] = s.txIgateMessages
            p[PrefsKeys.TX_IGATE_POSITIONS] = s.txIgatePositions
            p[PrefsKeys.AUTO_BEACON_ON_MSG] = s.autoBeaconOnMessage
        }
    }
}
