/*
 * Seven source constants. PacketCache restores any unreadable name as APRS_IS.
 */
package com.zenvalin.aprsclient.data

enum class PacketSource { APRS_IS, KISS, BLUETOOTH, BLE, AGW, AUDIO_TNC, UNKNOWN }
