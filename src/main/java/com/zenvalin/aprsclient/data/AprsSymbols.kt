/*
 * Maps an APRS symbol code character to a display record made of an emoji, a short description and
 * a colour, for the primary table's codes from '!' to 'z'. getEmoji and getDescription both go
 * through getInfo, which looks the code up in the private primary map. Any code with no entry gets
 * a grey pin marked "Unknown" instead of an error. The map is built once, when the object is first
 * used, and is read-only afterwards, so every call sees the same entries.
 */
package com.zenvalin.aprsclient.data

import com.zenvalin.aprsclient.symbolPair

/**
 * APRS symbol table — covers the most common primary table ('/') symbols.
 */
object AprsSymbols {

    /**
     * One lookup result. The colour is written as a Long hex literal and narrowed with toInt(),
     * which keeps the low 32 bits, so 0xFF757575 becomes -9079435 with its bit pattern unchanged.
     */
    data class SymbolInfo(val emoji: String, val description: String, val color: Int)

    /**
     * Looks up by symbolCode alone and never reads symbolTable, so '/' and '\\' give the same
     * answer for the same code. A code that has no entry falls back to a new grey "Unknown" pin
     * record rather than null. For example, '5' is missing because the map jumps from '0' to ':'.
     */
    fun getInfo(symbolCode: Char, symbolTable: Char): SymbolInfo =
        primary[symbolCode] ?: SymbolInfo("📍", "Unknown", 0xFF757575.toInt())

    /**
     * The '/' default only fills the parameter, because getInfo ignores the table. The result is
     * the emoji of the matched entry, or the pin from the fallback.
     */
    fun getEmoji(symbolCode: Char, symbolTable: Char = '/'): String =
        getInfo(symbolCode, symbolTable).emoji

    /**
     * Same path as getEmoji. It returns "Unknown" for any code that has no entry.
     */
    fun getDescription(symbolCode: Char, symbolTable: Char = '/'): String =
        getInfo(symbolCode, symbolTable).description

    /**
     * The key type is the nullable Char?, so each symbolPair call must yield a pair that mapOf
     * accepts. mapOf keeps the last value when a key repeats, so adding a code twice silently
     * replaces the earlier row. Some rows share a description, such as "Drizzle" for 'D' and 'Q',
     * but only the code char is the key.
     */
    private val primary: Map<Char?, SymbolInfo> = mapOf(
        // ASCII order of symbol code chars '!' (0x21) … 'z' (0x7A)
        symbolPair("🚓", "Police",          0xFF1565C0.toInt(), '!'),  // 0x21
        symbolPair("📍", "TBD",             0xFF757575.toInt(), '"'),  // 0x22
        symbolPair("📡", "Digi",            0xFF26C6DA.toInt(), '#'),  // 0x23
        symbolPair("📞", "Phone",           0xFF43A047.toInt(), '$'),  // 0x24
        symbolPair("⚡", "Power",           0xFFFFCA28.toInt(), '%'),  // 0x25
        symbolPair("🔷", "Gateway",         0xFF7E57C2.toInt(), '&'),  // 0x26
        symbolPair("✈",  "Plane small",     0xFF1E88E5.toInt(), '\''), // 0x27
        symbolPair("📡", "Mobile Sat",      0xFF26C6DA.toInt(), '('),  // 0x28
        symbolPair("🌩",  "Severe",         0xFFE53935.toInt(), ')'),  // 0x29
        symbolPair("❄",  "Snow",            0xFF80D8FF.toInt(), '*'),  // 0x2A
        symbolPair("✚",  "Cross",           0xFFE53935.toInt(), '+'),  // 0x2B
        symbolPair("📍", "Point",           0xFF757575.toInt(), ','),  // 0x2C
        symbolPair("🏠", "House",           0xFFFFCA28.toInt(), '-'),  // 0x2D
        symbolPair("☁",  "Wx",             0xFF90A4AE.toInt(), '.'),  // 0x2E
        symbolPair("🔵", "Waypoint",        0xFF1E88E5.toInt(), '/'),  // 0x2F
        symbolPair("🔢", "Circle 0",        0xFF757575.toInt(), '0'),  // 0x30
        symbolPair("🔥", "Fire",            0xFFE53935.toInt(), ':'),  // 0x3A
        symbolPair("🎓", "Camp",            0xFF43A047.toInt(), ';'),  // 0x3B
        symbolPair("🏍", "Motorcycle",      0xFFE53935.toInt(), '<'),  // 0x3C
        symbolPair("🚂", "Train",           0xFF757575.toInt(), '='),  // 0x3D
        symbolPair("🚗", "Car",             0xFFFFCA28.toInt(), '>'),  // 0x3E
        symbolPair("ℹ",  "Info",            0xFF1E88E5.toInt(), '?'),  // 0x3F
        symbolPair("🌀", "Hurricane",       0xFF7E57C2.toInt(), '@'),  // 0x40
        symbolPair("✈",  "Aiplane",         0xFF1E88E5.toInt(), 'A'),  // 0x41
        symbolPair("💣", "Blowing",         0xFF757575.toInt(), 'B'),  // 0x42
        symbolPair("🌡", "Coast",           0xFF43A047.toInt(), 'C'),  // 0x43
        symbolPair("🔥", "Drizzle",         0xFF1E88E5.toInt(), 'D'),  // 0x44
        symbolPair("🌫", "Smoke",           0xFF757575.toInt(), 'E'),  // 0x45
        symbolPair("❄",  "Frost",           0xFF80D8FF.toInt(), 'F'),  // 0x46
        symbolPair("⛽", "Snow shower",     0xFF80D8FF.toInt(), 'G'),  // 0x47
        symbolPair("🚁", "Haze",            0xFF757575.toInt(), 'H'),  // 0x48
        symbolPair("🌧", "Rain shower",     0xFF1E88E5.toInt(), 'I'),  // 0x49
        symbolPair("⛈",  "Storm",           0xFFE53935.toInt(), 'J'),  // 0x4A
        symbolPair("⚡", "Lightning",       0xFFFFCA28.toInt(), 'K'),  // 0x4B
        symbolPair("🧊", "Ice",             0xFF80D8FF.toInt(), 'L'),  // 0x4C
        symbolPair("🌊", "Mist",            0xFF90A4AE.toInt(), 'M'),  // 0x4D
        symbolPair("🌫", "Fog",             0xFF757575.toInt(), 'N'),  // 0x4E
        symbolPair("🎈", "Balloon",         0xFFE53935.toInt(), 'O'),  // 0x4F
        symbolPair("⛅", "Partly",          0xFFFFCA28.toInt(), 'P'),  // 0x50
        symbolPair("🌧", "Drizzle",         0xFF1E88E5.toInt(), 'Q'),  // 0x51
        symbolPair("🌧", "Rain",            0xFF1E88E5.toInt(), 'R'),  // 0x52
        symbolPair("❄",  "Snow",            0xFF80D8FF.toInt(), 'S'),  // 0x53
        symbolPair("⛈",  "Thunder",         0xFFE53935.toInt(), 'T'),  // 0x54
        symbolPair("☀",  "Clear",           0xFFFFCA28.toInt(), 'U'),  // 0x55
        symbolPair("💨", "Visibility",      0xFF90A4AE.toInt(), 'V'),  // 0x56
        symbolPair("🌬", "Cloudy",          0xFF90A4AE.toInt(), 'W'),  // 0x57
        symbolPair("🌪", "Funnel",          0xFFE53935.toInt(), 'X'),  // 0x58
        symbolPair("💨", "Blowing",         0xFF90A4AE.toInt(), 'Y'),  // 0x59
        symbolPair("🌁", "Fog",             0xFF757575.toInt(), 'Z'),  // 0x5A
        symbolPair("🚶", "Pedestrian",      0xFF43A047.toInt(), '['),  // 0x5B
        symbolPair("⬛", "Unknown",         0xFF757575.toInt(), '\\'), // 0x5C
        symbolPair("🚐", "Wall",            0xFF757575.toInt(), ']'),  // 0x5D
        symbolPair("✈",  "Aircraft",        0xFF1E88E5.toInt(), '^'),  // 0x5E
        symbolPair("🌤", "Weather Stn",     0xFF26C6DA.toInt(), '_'),  // 0x5F
        symbolPair("🏔", "Rain",            0xFF1E88E5.toInt(), '`'),  // 0x60
        symbolPair("🚑", "Ambulance",       0xFFE53935.toInt(), 'a'),  // 0x61
        symbolPair("🚲", "Bicycle",         0xFF43A047.toInt(), 'b'),  // 0x62
        symbolPair("📡", "Canoe",           0xFF1E88E5.toInt(), 'c'),  // 0x63
        symbolPair("🐕", "Dog",             0xFFFF8F00.toInt(), 'd'),  // 0x64
        symbolPair("⚡", "ARES",            0xFFE53935.toInt(), 'e'),  // 0x65
        symbolPair("🚒", "Fire truck",      0xFFE53935.toInt(), 'f'),  // 0x66
        symbolPair("✈",  "Glider",          0xFF1E88E5.toInt(), 'g'),  // 0x67
        symbolPair("🏥", "Hospital",        0xFFE53935.toInt(), 'h'),  // 0x68
        symbolPair("ℹ",  "IGATE",           0xFF26C6DA.toInt(), 'i'),  // 0x69
        symbolPair("🏍", "Jeep",            0xFFFFCA28.toInt(), 'j'),  // 0x6A
        symbolPair("🚐", "Truck",           0xFF757575.toInt(), 'k'),  // 0x6B
        symbolPair("📡", "Laptop",          0xFF43A047.toInt(), 'l'),  // 0x6C
        symbolPair("🎤", "Mic-E",           0xFFFFCA28.toInt(), 'm'),  // 0x6D
        symbolPair("📡", "Node",            0xFF26C6DA.toInt(), 'n'),  // 0x6E
        symbolPair("🌀", "EOC",             0xFF7E57C2.toInt(), 'o'),  // 0x6F
        symbolPair("📻", "Packet",          0xFF43A047.toInt(), 'p'),  // 0x70
        symbolPair("📡", "Quake",           0xFFE53935.toInt(), 'q'),  // 0x71
        symbolPair("📡", "Repeater",        0xFF26C6DA.toInt(), 'r'),  // 0x72
        symbolPair("🚢", "Ship",            0xFF1E88E5.toInt(), 's'),  // 0x73
        symbolPair("🌡", "Thunderstorm",    0xFFE53935.toInt(), 't'),  // 0x74
        symbolPair("🚌", "Bus",             0xFFFFCA28.toInt(), 'u'),  // 0x75
        symbolPair("🚐", "Van",             0xFF757575.toInt(), 'v'),  // 0x76
        symbolPair("💧", "Water",           0xFF1E88E5.toInt(), 'w'),  // 0x77
        symbolPair("❌", "XYZ",             0xFFE53935.toInt(), 'x'),  // 0x78
        symbolPair("🏠", "Yagi",            0xFF43A047.toInt(), 'y'),  // 0x79
        symbolPair("🏠", "Shelter",         0xFF757575.toInt(), 'z'),  // 0x7A
    )
}
