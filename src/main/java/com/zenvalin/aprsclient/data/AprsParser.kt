/*
 * Turns raw APRS text lines of the form "SRC>DEST,PATH:body" into AprsPacket values, and offers
 * great-circle distance and bearing helpers. parse splits the header from the body at the first
 * colon, parseHeader yields source, destination and path, and parseBody picks a decoder from the
 * body's first character. The position, object and item decoders share the compressed and
 * uncompressed position readers. Those readers peel course/speed, altitude and PHG extensions off
 * the comment. The Mic-E decoder takes latitude from the destination call. The object keeps no
 * state between calls.
 */
package com.zenvalin.aprsclient.data

import com.zenvalin.aprsclient.AppLogger
import kotlin.math.pow

object AprsParser {

    /**
     * A line starting with '#' becomes a STATUS packet holding the whole line. A line with no
     * colon yields a packet carrying only the raw text.
     */
    fun parse(raw: String): AprsPacket {
        if (raw.startsWith("#")) {
            return AprsPacket(raw = raw, type = PacketType.STATUS, status = raw)
        }
        // Only the first colon splits header from body, because bodies may hold more colons. For
        // example, "N0CALL>APRS,WIDE1-1::BLN1 :hi" gives the body "::BLN1 :hi"... more precisely
        // the body ":BLN1 :hi", which is a message.
        val colonIdx = raw.indexOf(':')
        if (colonIdx < 0) return AprsPacket(raw = raw)

        val headerPart = raw.substring(0, colonIdx)
        val body = raw.substring(colonIdx + 1)

        val (fromCall, toCall, via) = parseHeader(headerPart)
        // fromCall is empty when the header has no '>' or nothing precedes it, so such lines keep
        // only the raw text.
        if (fromCall.isEmpty()) return AprsPacket(raw = raw)

        return parseBody(AprsPacket(raw = raw, fromCall = fromCall, toCall = toCall, path = via), body, fromCall, toCall)
    }

    /**
     * Example: "N0CALL>APRS,WIDE1-1,WIDE2-1" gives ("N0CALL", "APRS", "WIDE1-1,WIDE2-1"). A header
     * without '>' gives three empty strings, which parse treats as unparseable.
     */
    private fun parseHeader(header: String): Triple<String, String, String> {
        val gtIdx = header.indexOf('>')
        if (gtIdx < 0) return Triple("", "", "")
        val fromCall = header.substring(0, gtIdx).trim()
        val rest = header.substring(gtIdx + 1)
        val commaIdx = rest.indexOf(',')
        val toCall = if (commaIdx < 0) rest.trim() else rest.substring(0, commaIdx).trim()
        val via = if (commaIdx >= 0) rest.substring(commaIdx + 1).trim() else ""
        return Triple(fromCall, toCall, via)
    }

    /**
     * The first body character selects the decoder. An unrecognised character keeps the whole body
     * as the comment and leaves the type as in base.
     */
    private fun parseBody(base: AprsPacket, body: String, from: String, to: String): AprsPacket {
        if (body.isEmpty()) return base
        return when (body[0]) {
            '!' , '=' -> parsePositionReport(base, body, messaging = body[0] == '=')
            '/' , '@' -> parseTimestampedPosition(base, body)
            '>' -> base.copy(type = PacketType.STATUS, status = body.drop(1))
            ':' -> parseMessage(base, body)
            '`', '\'' -> parseMicE(base, body, to)
            ';' -> parseObject(base, body)
            ')' -> parseItem(base, body)
            '_' -> parseWeatherReport(base, body)
            'T' -> base.copy(type = PacketType.TELEMETRY, comment = body)
            '?' -> base.copy(type = PacketType.QUERY, comment = body)
            else -> base.copy(comment = body)
        }
    }

    /**
     * Compressed decoding goes first because it rejects data starting with a digit, which is how
     * uncompressed latitude starts. If both decoders fail, the text after the type character
     * becomes the comment.
     */
    private fun parsePositionReport(base: AprsPacket, body: String, messaging: Boolean): AprsPacket {
        val data = body.drop(1)
        return tryParseCompressedPosition(base, data)
            ?: tryParseUncompressedPosition(base, data)
            ?: base.copy(type = PacketType.POSITION, comment = data)
    }

    /**
     * drop(8) removes the type character plus the 7-character timestamp. Unlike the untimed form,
     * a failed decode keeps no comment.
     */
    private fun parseTimestampedPosition(base: AprsPacket, body: String): AprsPacket {
        // Skip the type character and the 7-char timestamp
        if (body.length < 8) return base
        val data = body.drop(8)
        return tryParseCompressedPosition(base, data)
            ?: tryParseUncompressedPosition(base, data)
            ?: base.copy(type = PacketType.POSITION)
    }

    /**
     * Layout is ":ADDRESSEE:text{id". The addressee is the fixed 9-character field body[1..9], so
     * the closing colon is searched from index 10. Example: ":N0CALL   :hello{42" gives addressee
     * "N0CALL", text "hello", id "42". Text after the first '}' is dropped, so "hi{12}AB" gives
     * "hi" and "12".
     */
    private fun parseMessage(base: AprsPacket, body: String): AprsPacket {
        if (body.length < 12) return base.copy(type = PacketType.MESSAGE)
        val addressee = body.substring(1, 10).trim()
        val colonIdx = body.indexOf(':', 10)
        if (colonIdx < 0) return base.copy(type = PacketType.MESSAGE)
        val text = body.substring(colonIdx + 1)
        val curlyIdx = text.indexOf('}')
        val msgTextRaw = if (curlyIdx >= 0) text.substring(0, curlyIdx) else text
        val braceOpen = msgTextRaw.lastIndexOf('{')
        if (braceOpen >= 0) {
            val msgText = msgTextRaw.substring(0, braceOpen).trim()
            val id = msgTextRaw.substring(braceOpen + 1).trim()
            return base.copy(type = PacketType.MESSAGE, msgAddressees = addressee,
                msgText = msgText, msgId = id)
        }
        return base.copy(type = PacketType.MESSAGE, msgAddressees = addressee,
            msgText = msgTextRaw.trim(), msgId = "")
    }

    /**
     * Both accept any printable ASCII character except space.
     */
    private fun isValidSymTable(c: Char) = c in '!'..'~'
    private fun isValidSymCode(c: Char) = c in '!'..'~'

    /**
     * Returns null when the data does not fit the compressed layout, so callers can fall back to
     * uncompressed decoding. The three characters after the symbol code are skipped unread, and
     * the comment starts at index 13. The lat/lon bytes are base-91 digits '!'..'{' (values
     * 0..90).
     */
    private fun tryParseCompressedPosition(base: AprsPacket, data: String): AprsPacket? {
        // Compressed: sym table(1) + lat(4) + lon(4) + sym code(1) + 3 more chars = 13 chars minimum
        if (data.length < 13) return null
        val symTable = data[0]
        if (!isValidSymTable(symTable)) return null
        // An uncompressed position starts with latitude digits where the table char stands here
        if (data[0].isDigit()) return null
        val latEnc = data.substring(1, 5)
        val lonEnc = data.substring(5, 9)
        val symCode = data[9]
        if (!isValidSymCode(symCode)) return null
        if (!latEnc.all { it in '!'..'{' } ) return null
        if (!lonEnc.all { it in '!'..'{' } ) return null
        // An encoded value of 0 ("!!!!") gives latitude 90 and longitude -180. Larger values move
        // south and east.
        val lat = 90.0 - decodeBase91(latEnc) / 380926.0
        val lon = -180.0 + decodeBase91(lonEnc) / 190463.0
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null
        val comment = if (data.length > 13) data.substring(13) else ""
        val (altitude, commentAfterAlt) = extractAltitude(comment)
        return base.copy(
            type = PacketType.POSITION,
            position = Position(lat, lon),
            symbol = AprsSymbol(if (symTable == '/') SymbolTable.PRIMARY else SymbolTable.ALTERNATE, symCode),
            comment = commentAfterAlt.trim(),
            altitudeFt = altitude
        )
    }

    /**
     * Big-endian base 91 with '!' as zero. For example, "!!\"!" gives ((0*91+0)*91+1)*91+0 = 91.
     * Four characters stay far below the Long range.
     */
    private fun decodeBase91(s: String): Long {
        var v = 0L
        for (c in s) { v = v * 91 + (c - '!') }
        return v
    }

    /**
     * Layout is 8-char latitude "DDMM.mmN", symbol table, 9-char longitude "DDDMM.mmW", symbol
     * code, comment. Example: "4903.50N/07201.75W-Test" gives lat 49.0583, lon -72.0292, table
     * '/', code '-'. Course/speed is extracted first because it is only recognised at the very
     * start of the comment. Altitude and PHG may appear anywhere.
     */
    private fun tryParseUncompressedPosition(base: AprsPacket, data: String): AprsPacket? {
        if (data.length < 19) return null
        val latStr = data.substring(0, 8)
        val symTable = data[8]
        val lonStr = data.substring(9, 18)
        val symCode = data[18]
        if (!isValidSymTable(symTable) || !isValidSymCode(symCode)) return null

        val lat = parseLatDDMM(latStr) ?: return null
        val lon = parseLonDDMM(lonStr) ?: return null

        val comment = if (data.length > 19) data.substring(19) else ""
        val (course, commentAfterCSE) = extractCourseSpeed(comment)
        val (altitude, commentAfterAlt) = extractAltitude(commentAfterCSE)
        val (phg, commentFinal) = extractPhg(commentAfterAlt)

        val result = base.copy(
            type = PacketType.POSITION,
            position = Position(lat, lon),
            symbol = AprsSymbol(if (symTable == '/') SymbolTable.PRIMARY else SymbolTable.ALTERNATE, symCode),
            comment = commentFinal.trim(),
            courseSpeed = course,
            altitudeFt = altitude,
            phgPower = phg?.first,
            phgHeight = phg?.second,
            phgGain = phg?.third
        )

        // The '_' symbol code turns a position into a weather report parsed from the comment. Its
        // DDD/SSS extension is the wind direction and speed (mph), not a course and speed.
        if (symCode == '_') {
            // When the extension is present, its direction and speed override any 'c' and 's'
            // fields found in the comment text.
            val wx = parseWeatherString(commentFinal.trim())
            return result.copy(
                type = PacketType.WEATHER,
                courseSpeed = null,
                weather = if (course == null) wx else wx.copy(windDirDeg = course.courseDeg, windSpeedMph = course.speedKnots.toInt())
            )
        }
        return result
    }

    /**
     * Any hemisphere letter other than 'S' (in either case) counts as north. Example: "4903.50N"
     * gives 49 + 3.50/60 = 49.0583.
     */
    private fun parseLatDDMM(s: String): Double? {
        if (s.length < 8) return null
        val deg = s.substring(0, 2).toDoubleOrNull() ?: return null
        val min = s.substring(2, 7).toDoubleOrNull() ?: return null
        val ns = s[7].uppercaseChar()
        val lat = deg + min / 60.0
        return if (ns == 'S') -lat else lat
    }

    /**
     * Any hemisphere letter other than 'W' (in either case) counts as east. Example: "07201.75W"
     * gives -(72 + 1.75/60) = -72.0292.
     */
    private fun parseLonDDMM(s: String): Double? {
        if (s.length < 9) return null
        val deg = s.substring(0, 3).toDoubleOrNull() ?: return null
        val min = s.substring(3, 8).toDoubleOrNull() ?: return null
        val ew = s[8].uppercaseChar()
        val lon = deg + min / 60.0
        return if (ew == 'W') -lon else lon
    }

    /**
     * Matches only at the comment start. Example: "088/036 text" gives CourseSpeed(88, 36.0) and
     * the remainder " text".
     */
    private fun extractCourseSpeed(comment: String): Pair<CourseSpeed?, String> {
        val regex = Regex("^(\\d{3})/(\\d{3})")
        val match = regex.find(comment) ?: return null to comment
        val course = match.groupValues[1].toIntOrNull() ?: return null to comment
        val speed = match.groupValues[2].toDoubleOrNull() ?: return null to comment
        return CourseSpeed(course, speed) to comment.substring(match.value.length)
    }

    /**
     * Example: "hi /A=001234" gives 1234.0 and "hi ". replace removes every copy of the matched
     * text, not only the first.
     */
    private fun extractAltitude(comment: String): Pair<Double?, String> {
        val regex = Regex("/A=(-?\\d{6})")
        val match = regex.find(comment) ?: return null to comment
        val alt = match.groupValues[1].toDoubleOrNull() ?: return null to comment
        return alt to comment.replace(match.value, "")
    }

    /**
     * Example: "PHG5132" gives power 5*5 = 25, height 10 shl 1 = 20, gain 3. The fourth digit is
     * matched and removed but not returned.
     */
    private fun extractPhg(comment: String): Pair<Triple<Int, Int, Int>?, String> {
        val regex = Regex("PHG(\\d)(\\d)(\\d)(\\d)")
        val match = regex.find(comment) ?: return null to comment
        val p = match.groupValues[1].toIntOrNull() ?: return null to comment
        val h = match.groupValues[2].toIntOrNull() ?: return null to comment
        val g = match.groupValues[3].toIntOrNull() ?: return null to comment
        val power = p * p
        val height = 10 shl h
        return Triple(power, height, g) to comment.replace(match.value, "")
    }

    /**
     * Layout is ")NAME!pos" or ")NAME_pos". The name ends at whichever delimiter comes first after
     * index 1. Example: ")AID #2!4903.50N/07201.75WA" gives the name "AID #2". Here uncompressed
     * decoding is tried before compressed. If neither decodes, the packet keeps just the name.
     */
    private fun parseItem(base: AprsPacket, body: String): AprsPacket {
        val bangIdx = body.indexOf('!', 1)
        val underscoreIdx = body.indexOf('_', 1)
        val delimIdx = when {
            bangIdx > 0 && underscoreIdx > 0 -> minOf(bangIdx, underscoreIdx)
            bangIdx > 0 -> bangIdx
            underscoreIdx > 0 -> underscoreIdx
            else -> return base.copy(type = PacketType.ITEM)
        }
        val name = body.substring(1, delimIdx).trim()
        val posPart = body.substring(delimIdx + 1)
        val result = tryParseUncompressedPosition(base, posPart)
            ?: tryParseCompressedPosition(base, posPart)
            ?: base
        return result.copy(type = PacketType.ITEM, objectName = name)
    }

    /**
     * body[10] and the 7-character timestamp body[11..17] are skipped unread. The minimum of 31 is
     * 18 plus the 13-character compressed minimum. The uncompressed attempt rejects anything under
     * 19 characters itself.
     */
    private fun parseObject(base: AprsPacket, body: String): AprsPacket {
        // Name occupies body[1..9]; the position data starts at body[18]
        if (body.length < 31) return base.copy(type = PacketType.OBJECT)
        val name = body.substring(1, 10).trim()
        val posPart = body.substring(18)
        val result = tryParseUncompressedPosition(base, posPart)
            ?: tryParseCompressedPosition(base, posPart)
            ?: base
        return result.copy(type = PacketType.OBJECT, objectName = name)
    }

    /**
     * The whole body, including the '_' and timestamp, is scanned for weather letters.
     */
    private fun parseWeatherReport(base: AprsPacket, body: String): AprsPacket {
        val weather = parseWeatherString(body)
        return base.copy(type = PacketType.WEATHER, weather = weather)
    }

    /**
     * Each field is found at the first occurrence of its letter anywhere in s and read with a
     * fixed width. A field containing '.' or ' ' (no sensor) yields null. Example:
     * "c220s004g005t077r025h50b09900" gives wind 220°, 4 mph, gust 5, temp 77, rain 0.25, humidity
     * 50, pressure 990.0.
     */
    fun parseWeatherString(s: String): WeatherData {
        fun extract(prefix: Char, width: Int = 3): Int? {
            val idx = s.indexOf(prefix)
            if (idx < 0 || idx + 1 + width > s.length) return null
            val sub = s.substring(idx + 1, idx + 1 + width)
            if (sub.any { it == '.' || it == ' ' }) return null
            return sub.toIntOrNull()
        }
        fun extractDouble(prefix: Char, divisor: Double, width: Int = 3): Double? =
            extract(prefix, width)?.let { it.toDouble() / divisor }

        fun extractSigned(prefix: Char, width: Int = 3): Int? {
            val idx = s.indexOf(prefix)
            if (idx < 0 || idx + 1 + width > s.length) return null
            // A field of dots only ("...", no sensor) is absent. Otherwise dots become zeros here,
            // so a signed value like "-05" parses as -5.
            return s.substring(idx + 1, idx + 1 + width).takeIf { it.any { c -> c != '.' } }
                ?.replace(".", "0")?.toIntOrNull()
        }

        // Humidity "00" stands for 100. Pressure is read in tenths, so "09900" gives 990.0 mbar.
        // Rain is the raw value divided by 100.
        return WeatherData(
            windDirDeg = extract('c'),
            windSpeedMph = extract('s'),
            windGustMph = extract('g'),
            tempF = extractSigned('t'),
            rainfallLastHour = extractDouble('r', 100.0),
            humidity = extract('h', 2)?.let { if (it == 0) 100 else it },
            baroPressureMbar = extract('b', 5)?.let { it / 10.0 }
        )
    }

    /**
     * Haversine formula on a sphere of radius 6371 km. One degree of latitude at the same
     * longitude gives about 111.19 km.
     */
    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).pow(2.0) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2).pow(2.0)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return r * c
    }

    /**
     * Initial great-circle bearing, clockwise from north, normalised to [0, 360). From (0,0) to
     * (0,1) y is sin(1°) and x is 0, giving 90.
     */
    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2 - lon1)
        val lat1r = Math.toRadians(lat1)
        val lat2r = Math.toRadians(lat2)
        val y = Math.sin(dLon) * Math.cos(lat2r)
        val x = Math.cos(lat1r) * Math.sin(lat2r) -
                Math.sin(lat1r) * Math.cos(lat2r) * Math.cos(dLon)
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    // Latitude digit encoded in a single Mic-E destination character
    private fun micEDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'J' -> c - 'A'
        'K', 'L', 'Z' -> 0
        in 'P'..'Y' -> c - 'P'
        else -> 0
    }

    /**
     * The six destination characters carry latitude digits plus north/south, longitude-offset and
     * west flags. Example: "S32U6T" gives digits 3,3,2,5,6,4, so lat = 33 + 25.64/60 = 33.4273
     * north. '6' means no offset, and 'T' means west. Any exception while decoding yields a
     * POSITION packet without coordinates.
     */
    private fun parseMicE(base: AprsPacket, body: String, toCall: String): AprsPacket {
        if (body.length < 9 || toCall.length < 6) return base.copy(type = PacketType.POSITION)
        return try {
            val d0 = micEDigit(toCall[0]); val d1 = micEDigit(toCall[1])
            val d2 = micEDigit(toCall[2]); val d3 = micEDigit(toCall[3])
            val d4 = micEDigit(toCall[4]); val d5 = micEDigit(toCall[5])

            var lat = d0 * 10.0 + d1 + (d2 * 10.0 + d3 + (d4 * 10.0 + d5) / 100.0) / 60.0
            // Only 'P'..'Z' in the fourth character means north. Digits and letters 'A'..'L' give
            // south.
            val latSouth = toCall[3] !in 'P'..'Z'
            if (latSouth) lat = -lat

            // Degrees are the char less 28, plus 100 with the offset flag; 180..199 fold back below.
            var lonDeg = body[1].code - 28
            // Minutes at 60 or more and hundredths at 100 or more wrap down. For example, body[1]
            // = 'p' (code 112) gives 84 degrees.
            val lonMin = body[2].code - 28
            val lonHunMin = body[3].code - 28
            val lonFinal = if (lonMin >= 60) lonMin - 60 else lonMin
            val lonFinalHun = if (lonHunMin >= 100) lonHunMin - 100 else lonHunMin
            val lonOffset = toCall[4] in 'P'..'Y'
            val lonWest = toCall[5] in 'P'..'Z'
            if (lonOffset) lonDeg += 100
            if (lonDeg >= 190) lonDeg -= 190 else if (lonDeg >= 180) lonDeg -= 80
            var lon = lonDeg + (lonFinal + lonFinalHun / 100.0) / 60.0
            if (lonWest) lon = -lon

            AppLogger.d("MicE", "RAW=${base.raw}")
            val bodyCodes = body.take(9).map { it.code }
            AppLogger.d("MicE", "from=${base.fromCall} to=${toCall} body[0..8]=$bodyCodes lonDeg=$lonDeg lonOffset=$lonOffset lonWest=$lonWest lat=$lat lon=$lon")

            // Speed is tens from body[4] plus the tens of body[5]. Course is the units of body[5]
            // in hundreds plus body[6]. Example: values 8, 23 and 50 give speed 82 and course 350.
            val spdByte = body[4].code - 28
            val crsByte = body[5].code - 28
            val speed = (spdByte * 10 + crsByte / 10) % 800
            val course = (crsByte % 10 * 100 + body[6].code - 28) % 400

            val symCode = body[7]
            val symTableChar = body[8]
            val symTable = if (symTableChar == '/') SymbolTable.PRIMARY else SymbolTable.ALTERNATE

            // The message type comes from how many leading destination characters lie in 'P'..'Z'.
            // For "S32U6T" only the first does, so the type is "Returning".
            val status = when {
                toCall[0] in 'P'..'Z' && toCall[1] in 'P'..'Z' && toCall[2] in 'P'..'Z' -> "En Route"
                toCall[0] in 'P'..'Z' && toCall[1] in 'P'..'Z' -> "In Service"
                toCall[0] in 'P'..'Z' -> "Returning"
                else -> ""
            }

            val commentRaw = if (body.length > 9) body.substring(9) else ""
            // Leading characters from space through '/' are stripped. The status text replaces the
            // comment only when nothing else remains.
            val cleanComment = commentRaw.trimStart { it in ' '..'/' }.trim()
            val finalComment = if (status.isNotEmpty() && cleanComment.isBlank()) status else cleanComment

            base.copy(
                type = PacketType.POSITION,
                position = Position(lat, lon),
                symbol = AprsSymbol(symTable, symCode),
                comment = finalComment,
                courseSpeed = if (speed > 0 || course > 0) CourseSpeed(course, speed.toDouble()) else null
            )
        } catch (_: Exception) {
            base.copy(type = PacketType.POSITION)
        }
    }
}
