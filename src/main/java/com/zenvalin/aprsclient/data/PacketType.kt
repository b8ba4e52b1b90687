/*
 * Nine type constants. PacketCache restores any unreadable name as UNKNOWN.
 */
package com.zenvalin.aprsclient.data

enum class PacketType { POSITION, OBJECT, ITEM, MESSAGE, STATUS, WEATHER, TELEMETRY, QUERY, UNKNOWN }
