/*
 * Declares the typed DataStore preference keys that hold the app's persisted settings, one key per
 * setting. Each key pairs a stored name string with a value type. Changing either the type or the
 * string of a key makes values saved under the old key unreadable through it. Lists, units,
 * symbols and server details are all kept as plain strings or ints, so any parsing of them happens
 * where the keys are read.
 */
package com.zenvalin.aprsclient.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

// ── Preferences keys ──────────────────────────────────────────────────────────

object PrefsKeys {
    val MY_CALLSIGN       = stringPreferencesKey("my_callsign")
    /**
     * The SSID is an int key, stored apart from the callsign text.
     */
    val SSID              = intPreferencesKey("ssid")
    /**
     * The passcode is a string key, not an int, so the entered text is stored exactly as typed.
     */
    val PASSCODE          = stringPreferencesKey("passcode")
    val SERVER            = stringPreferencesKey("server")
    val PORT              = intPreferencesKey("port")
    val RANGE_KM          = intPreferencesKey("range_km")
    /**
     * Center coordinates use Float keys, so a Double latitude or longitude must be narrowed to
     * Float to be stored, which keeps only about seven significant digits.
     */
    val CENTER_LAT        = floatPreferencesKey("center_lat")
    val CENTER_LON        = floatPreferencesKey("center_lon")
    /**
     * The callsign filter and the buddy list are each a single string, so several callsigns have
     * to share one encoded value.
     */
    val CALLSIGN_FILTER   = stringPreferencesKey("callsign_filter")
    val BUDDY_LIST        = stringPreferencesKey("buddy_list")
    val KEEP_PACKETS      = intPreferencesKey("keep_packets")
    /**
     * Here and in BATTERY_BEACON, AUTO_RECONNECT, BULLETIN_ALERT_WORDS, AUDIO_ALERT_MSG and
     * AUTO_BEACON_ON_MSG, the stored name differs from the property name, so match saved data by
     * the string.
     */
    val CONNECT_START     = booleanPreferencesKey("connect_on_start")
    /**
     * Distance unit, temperature unit and theme are strings; profiles keep the same settings as
     * enum names and fall back to KM, CELSIUS and DARK when a name does not match.
     */
    val DISTANCE_UNIT     = stringPreferencesKey("distance_unit")
    val TEMP_UNIT         = stringPreferencesKey("temp_unit")
    val THEME             = stringPreferencesKey("theme")
    /**
     * Int key; profiles hold the same setting as beaconIntervalSecs.
     */
    val BEACON_INTERVAL   = intPreferencesKey("beacon_interval")
    val BEACON_COMMENT    = stringPreferencesKey("beacon_comment")
    /**
     * Symbol and symbol table are separate strings; profiles default them to ">" and "/" when
     * absent.
     */
    val BEACON_SYMBOL     = stringPreferencesKey("beacon_symbol")
    val BEACON_SYM_TBL    = stringPreferencesKey("beacon_sym_tbl")
    val SMART_BEACONING   = booleanPreferencesKey("smart_beaconing")
    val STATUS_TEXT       = stringPreferencesKey("status_text")
    val FOLLOW_GPS        = booleanPreferencesKey("follow_gps")
    val BEACON_USE_GPS    = booleanPreferencesKey("beacon_use_gps")
    val FILTER_USE_GPS    = booleanPreferencesKey("filter_use_gps")
    val NOGATE_PATH       = booleanPreferencesKey("nogate_path")
    /**
     * The whole digipeater path is one string; profiles default it to "WIDE1-1,WIDE2-1".
     */
    val RF_BEACON_PATH    = stringPreferencesKey("rf_beacon_path")
    val IGATE_ENABLED           = booleanPreferencesKey("igate_enabled")
    val IGATE_CALLSIGN          = stringPreferencesKey("igate_callsign")
    val IGATE_MESSAGE           = stringPreferencesKey("igate_message")
    val BATTERY_BEACON          = booleanPreferencesKey("battery_in_beacon")
    val AUTO_RECONNECT          = booleanPreferencesKey("auto_reconnect_network")
    val SYMBOL_BY_SSID          = booleanPreferencesKey("symbol_by_ssid")
    /**
     * Keywords share one string; the profile default is a comma-separated list such as
     * "SEVERE,TORNADO,FLOOD".
     */
    val BULLETIN_ALERT_WORDS    = stringPreferencesKey("bulletin_alert_keywords")
    val AUDIO_ALERT_MSG         = booleanPreferencesKey("audio_alert_message")
    val TX_IGATE_ENABLED        = booleanPreferencesKey("tx_igate_enabled")
    val TX_IGATE_HEARD_MINS     = intPreferencesKey("tx_igate_heard_mins")
    val TX_IGATE_MESSAGES       = booleanPreferencesKey("tx_igate_messages")
    val TX_IGATE_POSITIONS      = booleanPreferencesKey("tx_igate_positions")
    val AUTO_BEACON_ON_MSG      = booleanPreferencesKey("auto_beacon_on_message")
    val MSG_FILTER_ONLY         = booleanPreferencesKey("msg_filter_only")
    val STREAM_RECORDING        = booleanPreferencesKey("stream_recording")
    val INCLUDE_ALTITUDE        = booleanPreferencesKey("include_altitude")
    val BEACON_ON_CONNECT       = booleanPreferencesKey("beacon_on_connect")
    val AUTO_CLEAR_HOURS        = intPreferencesKey("auto_clear_hours")
    val CUSTOM_FILTER_EXTRA     = stringPreferencesKey("custom_filter_extra")
    /** KISS TNC host name or IP address. */
    val KISS_TNC_HOST       = stringPreferencesKey("kiss_tnc_host")
    /** KISS TNC port. */
    val KISS_TNC_PORT       = intPreferencesKey("kiss_tnc_port")
    /** Classic BT TNC device MAC address. */
    val BT_TNC_MAC          = stringPreferencesKey("bt_tnc_mac")
    /** Whether the Classic BT TNC uses KISS. */
    val BT_TNC_KISS         = booleanPreferencesKey("bt_tnc_kiss")
    /** BLE TNC device MAC address. */
    val BLE_TNC_MAC         = stringPreferencesKey("ble_tnc_mac")
    /** AGWPE TNC host. */
    val AGW_HOST            = stringPreferencesKey("agw_host")
    /** AGWPE TNC port. */
    val AGW_PORT            = intPreferencesKey("agw_port")
    /** Active callsign profile name. */
    val ACTIVE_PROFILE      = stringPreferencesKey("active_profile")
    /** Wind speed alert threshold in mph. */
    val WX_ALERT_WIND_MPH   = intPreferencesKey("wx_alert_wind_mph")
    /** Low temperature alert threshold in °F. */
    val WX_ALERT_TEMP_LOW_F = intPreferencesKey("wx_alert_temp_low_f")
}
